package com.altetia.standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * The stack stand-in's part for contact lists, the user directory and its search, photos, prices.
 */
public class StackContacts extends StackCore {

    @Override
    protected int transfer(int op, String path, String vname) {
        if (op == 6 && vname.isEmpty()) {
            // RXCONTACTS of the own list: contacts.txt, then msg 4 / pcall 6 (param 0 = done), always answered
            User user = me;
            notifyApp(4, 6, user != null && writeContactList(user, path) ? 0 : 1);
            return 0;
        }
        return super.transfer(op, path, vname);
    }

    /**
     * Writes the user's contact list as the server sends it (UTF-8, CRLF): the header, the user's own row, then one
     * row per contact with the flags the user's list gives it.
     */
    public boolean writeContactList(User user, String path) {
        StringBuilder text = new StringBuilder(HEADER).append("\r\n");
        synchronized (user) {
            text.append(String.join("\t", user.columns)).append("\r\n");
            for (Map.Entry<String, Integer> contact : user.contacts.entrySet()) {
                User other = users.get(contact.getKey());
                if (other != null) {
                    text.append(other.row(contact.getValue())).append("\r\n");
                }
            }
        }
        try {
            Files.write(new File(path).toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public byte[] ntvpGetPhoto(String vname) {
        return null;
    }

    public int ntvpGetPrice(String number) {
        return 0;
    }

    public int ntvpNotifyAddedContact(String name, String message) {
        return 0;
    }

    public int ntvpUserSearch(String name, String country, int flags, int param) {
        return 0;
    }

    public byte[] ntvpUserSearch2(String name, String country, int flags, int param) {
        return null;
    }
}
