package com.altetia.standin;

import com.altetia.NativeLib;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the VPHONE stack (libvp) and the VPHO server, contact part: each user's contact list with its flags
 * (User.contacts: 0 friends, 1 later, 2 asked, waiting for an answer, 3 blocked; a user's own column 14 is 16 when
 * hidden from search), the directory search, the contact-list downloads (op 6: contacts.txt, friends_contacts.txt), partial
 * updates (op 18), contact requests and their answers (SMS types 3, 4, 5, delivered as message calls, bearer 3),
 * photos (op 9, the directory's pictures in stubs/data/photos), prices per minute by number prefix
 * (stubs/data/callrates.txt, answered with msg 208), and phone-book and Facebook uploads (ops 13, 14) matched against
 * the directory, with SMS type 8 when a match makes new contacts. The directory's users answer a request, or ask to
 * be added, only when the host or a test tells them to (answerRequest, askToAdd).
 */
public class StackContacts extends StackCore {
    /** The texts of the contact messages, as the app sends them. */
    public static final String ADDED = "I have added you to my contacts.";
    public static final String ACCEPTED = "I have accepted your invitation and added you to my contacts.";
    public static final String DECLINED = "I have declined your invitation.";

    /** The users' pictures (JPEG), by vname. */
    protected final Map<String, byte[]> photos = new ConcurrentHashMap<>();
    /** Photo downloads waiting while the host holds them (a slow network), or null when they go at once. */
    private List<Runnable> heldPhotos;

    protected StackContacts() {
        try {
            for (User user : users.values()) {
                File photo = new File("stubs/data/photos/" + user.vname() + ".jpeg");
                if (photo.exists()) {
                    photos.put(user.vname(), Files.readAllBytes(photo.toPath()));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("the stack stand-in's photos can't be read", e);
        }
    }

    // ---- the directory's users, as the host or a test makes them act ----

    /** The directory user answers the logged-on user's contact request: accepted (SMS 4) or declined (SMS 5). */
    public void answerRequest(String vname, boolean accept) {
        User user = users.get(vname);
        User mine = me;
        Integer asked = mine == null ? null : flags(mine, vname);
        if (user == null || asked == null || asked != 2) {
            throw new IllegalStateException(vname + " has no request of the logged-on user to answer");
        }
        later(() -> {
            synchronized (user) {
                user.contacts.put(mine.vname(), accept ? 0 : 3);
            }
            deliver(vname, accept ? 4 : 5, accept ? ACCEPTED : DECLINED);
        });
    }

    /** The directory user asks the logged-on user to be added to their contacts (SMS 3). */
    public void askToAdd(String vname) {
        User user = users.get(vname);
        User mine = me;
        later(() -> {
            synchronized (user) {
                user.contacts.put(mine.vname(), 2);
            }
            deliver(vname, 3, ADDED);
        });
    }

    private static Integer flags(User user, String vname) {
        synchronized (user) {
            return user.contacts.get(vname);
        }
    }

    /** Holds the photo downloads (op 9), as a slow network would, until released; releasing sends those waiting. */
    public synchronized void holdPhotos(boolean hold) {
        if (!hold && heldPhotos != null) {
            heldPhotos.forEach(this::later);
        }
        heldPhotos = hold ? new ArrayList<>() : null;
    }

    /** Sends a message from a user to the logged-on user's app: a message call (bearer 3) and msg 18 for it. */
    protected void deliver(String from, int smsType, String text) {
        Call call = newCall(from, 3);
        call.smsType = smsType;
        call.text = text;
        notifyApp(18, call.id, 0);
    }

    /**
     * A contact message (SMS 3, 4, 5) the logged-on user sends: the directory user it goes to takes it as that user's
     * app would (a request from a friend is accepted at once; an answer to that user's own request makes them friends
     * or drops the request). Returns false for the other types, which are not contact messages.
     */
    protected boolean contactMessage(String to, int smsType, String text) {
        if (smsType < 3 || smsType > 5) {
            return false;
        }
        User user = users.get(to);
        User mine = me;
        if (mine == null || user == null) {
            return true;
        }
        synchronized (user) {
            Integer flags = user.contacts.get(mine.vname());
            if (smsType == 3 && flags != null && (flags == 0 || flags == 32)) {
                deliver(to, 4, ACCEPTED);
            } else if (smsType == 4 && flags != null && flags == 2) {
                user.contacts.put(mine.vname(), 0);
            } else if (smsType == 5 && flags != null && flags == 2) {
                user.contacts.remove(mine.vname());
            }
        }
        return true;
    }

    // ---- server transfers ----

    @Override
    protected int transfer(int op, String path, String vname) {
        switch (op) {
        case 6:
            if (vname.isEmpty()) {
                // RXCONTACTS of the own list: contacts.txt, then msg 4 / pcall 6 (param 0 = done), always answered
                User user = me;
                notifyApp(4, 6, user != null && writeContactList(user, path) ? 0 : 1);
            } else {
                notifyApp(4, 6, writeFriends(vname, path) ? 0 : 1);
            }
            return 0;
        case 9:
            Runnable download = () -> notifyApp(4, 9, writePhoto(vname, path) ? 0 : 1);
            synchronized (this) {
                if (heldPhotos != null) {
                    heldPhotos.add(download);
                    return 0;
                }
            }
            download.run();
            return 0;
        case 13:
        case 14:
            notifyApp(4, op, match(path, op == 13 ? 12 : 15) ? 0 : 1);
            return 0;
        case 18:
            boolean updated = update(vname, path);
            roundTrip();
            notifyApp(4, 18, updated ? 0 : 1);
            return 0;
        default:
            return super.transfer(op, path, vname);
        }
    }

    /** The time the server's answer takes to come back over the network. */
    private static void roundTrip() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Writes the user's contact list as the server sends it (UTF-8, CRLF): the header, the user's own row, then one
     * row per contact with the flags the user's list gives it.
     */
    public boolean writeContactList(User user, String path) {
        StringBuilder text = new StringBuilder(HEADER).append("\r\n");
        synchronized (user) {
            text.append(String.join("\t", user.columns)).append("\r\n");
            rows(user, text);
        }
        return write(path, text.toString());
    }

    /** friends_contacts.txt: another user's contacts, given only to a user that one has as a friend. */
    private boolean writeFriends(String vname, String path) {
        User friend = users.get(vname);
        User mine = me;
        Integer flags = friend == null || mine == null ? null : flags(friend, mine.vname());
        if (flags == null || (flags != 0 && flags != 32)) {
            return false;
        }
        StringBuilder text = new StringBuilder(HEADER).append("\r\n");
        synchronized (friend) {
            rows(friend, text);
        }
        return write(path, text.toString());
    }

    private void rows(User owner, StringBuilder text) {
        for (Map.Entry<String, Integer> contact : owner.contacts.entrySet()) {
            User user = users.get(contact.getKey());
            if (user != null) {
                text.append(user.row(contact.getValue())).append("\r\n");
            }
        }
    }

    private boolean writePhoto(String vname, String path) {
        byte[] photo = photos.get(vname);
        if (photo == null) {
            return false;
        }
        try {
            File file = new File(path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), photo);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean write(String path, String text) {
        try {
            File file = new File(path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Op 18: "Vname\tVnumber\tFlags" then a line per contact, its new flags or "Delete"; the user's own vname with
     * flags sets the user's own flag (16: hidden from search).
     */
    private boolean update(String ownerVname, String command) {
        User owner = users.get(ownerVname);
        if (owner == null) {
            return false;
        }
        String[] lines = command.split("\r\n");
        synchronized (owner) {
            for (int i = 1; i < lines.length; i++) {
                String[] fields = lines[i].split("\t");
                if (fields[2].equals("Delete")) {
                    owner.contacts.remove(fields[0]);
                } else if (fields[0].equals(ownerVname)) {
                    owner.columns[14] = fields[2];
                } else {
                    owner.contacts.put(fields[0], Integer.valueOf(fields[2]));
                }
            }
        }
        return true;
    }

    /**
     * Ops 13 and 14: the uploaded phone numbers (matched against the users' mobile numbers, column 12) or Facebook ids
     * (column 15). A user found who is not yet a contact becomes a friend of the logged-on user, both ways, and the
     * app is told its contacts changed (SMS 8).
     */
    private boolean match(String path, int column) {
        List<String> keys = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    keys.add(line.trim());
                }
            }
        } catch (IOException e) {
            return false;
        }
        User mine = me;
        if (mine == null) {
            return false;
        }
        String added = null;
        for (User user : users.values()) {
            if (user == mine || flags(mine, user.vname()) != null || user.columns[column].isEmpty()) {
                continue;
            }
            for (String key : keys) {
                if (column == 12 ? sameNumber(key, user.columns[12]) : key.equals(user.columns[15])) {
                    synchronized (mine) {
                        mine.contacts.put(user.vname(), 0);
                    }
                    synchronized (user) {
                        user.contacts.put(mine.vname(), 0);
                    }
                    added = user.vname();
                }
            }
        }
        if (added != null) {
            deliver(added, 8, "");
        }
        return true;
    }

    /** Two phone numbers are the same when the shorter one's digits (at least 7, leading zeros dropped) end the other. */
    private static boolean sameNumber(String a, String b) {
        String x = a.replaceAll("\\D", "").replaceFirst("^0+", "");
        String y = b.replaceAll("\\D", "").replaceFirst("^0+", "");
        String shorter = x.length() < y.length() ? x : y;
        return shorter.length() >= 7 && (x.endsWith(y) || y.endsWith(x));
    }

    // ---- libvp ----

    public byte[] ntvpGetPhoto(String vname) {
        return null;
    }

    /** Answers with msg 208 for the number as given: its price per minute by the longest prefix known, or reason 1. */
    public int ntvpGetPrice(String number) {
        later(() -> {
            String rate = PriceBackend.rate(number);
            NativeLib.svpSyncNotifyRoutine(208, rate == null ? 0 : Math.round(Double.parseDouble(rate) * 10000), rate == null ? 1 : 0, number);
        });
        return 0;
    }

    public int ntvpNotifyAddedContact(String name, String message) {
        return 0;
    }

    public int ntvpUserSearch(String name, String country, int flags, int param) {
        return 0;
    }

    /**
     * The directory's users whose full name or vname contains the name (any case), in the country given (its ISO
     * prefix, or "" for any), hidden users (own flag 16) left out: the header line, then a line per user, each ending
     * with a newline.
     */
    public byte[] ntvpUserSearch2(String name, String country, int flags, int param) {
        String wanted = name.toLowerCase();
        TreeMap<String, String> found = new TreeMap<>();
        for (User user : users.values()) {
            boolean named = user.fullName().toLowerCase().contains(wanted) || user.vname().toLowerCase().contains(wanted);
            boolean there = country == null || country.isEmpty() || country.equalsIgnoreCase(user.columns[5]);
            if (named && there && !"16".equals(user.columns[14])) {
                found.put(user.fullName() + user.vname(), String.join("\t", user.columns));
            }
        }
        StringBuilder text = new StringBuilder(HEADER).append('\n');
        for (String line : found.values()) {
            text.append(line).append('\n');
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }
}
