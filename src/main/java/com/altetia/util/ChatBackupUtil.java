package com.altetia.util;

import com.altetia.bean.ChatMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Writes chat history as a UTF-8 text file, replacing any file already at the path.
 */
public class ChatBackupUtil {
    /**
     * write all SMS to sms text file. this will clean old file
     * 
     * @param vNameToUserName
     * @throws UnsupportedEncodingException
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static void writeSmsToFile(HashMap<String, String> vNameToUserName,
            HashMap<String, ArrayList<ChatMessage>> allSms, String strFilePath) throws FileNotFoundException, UnsupportedEncodingException, IOException {
        // HashMap key order is unspecified, so the order of conversations in the file can differ
        // between runs.
        Iterator<String> keySetIterator = allSms.keySet().iterator();
        // Starts empty so the first message normally opens a "Chat with:" header; after that a
        // header appears only when the receiver changes from the previous message, even across map
        // keys.
        String previousName = "";

        File file = new File(strFilePath);
        if (file.exists()) {
            file.delete();
        }

        // UTF-8 keeps non-ASCII message text intact.
        Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(strFilePath), "UTF-8"));
        try {
        out.write("--VPHO CHAT--\n\n");
        while (keySetIterator.hasNext()) {
            String string = keySetIterator.next();
            ArrayList<ChatMessage> bufferSms = allSms.get(string);
            for (int i = 0; i < allSms.get(string).size(); i++) {
                if (!previousName.equals(bufferSms.get(i).getvNameReceiver())) {
                    previousName = bufferSms.get(i).getvNameReceiver();
                    out.write("====================================================================\n");
                    out.write("\nChat with: "
                            + (vNameToUserName.get(previousName) != null ? vNameToUserName.get(previousName) : StringUtil.removeVN(previousName))
                            + " \n");
                }
                // Type 0 lines are labelled with the receiver's name as shown in the header, every
                // other type with "you:".
                out.write(bufferSms.get(i).getTimestamp() + "\t "
                        + (bufferSms.get(i).getType() == 0 ? (vNameToUserName.get(previousName) != null ? vNameToUserName.get(previousName) : StringUtil.removeVN(previousName)) + ": " : "you: "));
                out.write(bufferSms.get(i).getMessage() + "\n");
            }
        }
        } finally {
        // Closing flushes the buffered writer; without it the tail of the file can be lost.
        out.close();
        }
    }

    /**
     * write all SMS to sms text file. this will clean old file
     * 
     * @throws UnsupportedEncodingException
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static void writeSmsToFile(ArrayList<ChatMessage> allSms, String strFilePath, String userName) throws FileNotFoundException,
            UnsupportedEncodingException, IOException {

        File file = new File(strFilePath);
        if (file.exists()) {
            file.delete();
        }

        Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(strFilePath), "UTF-8"));
        try {
        out.write("--VPHO CHAT--\n\n");
        for (int i = 0; i < allSms.size(); i++) {

            // Single-conversation form: received lines (status 0, 1 or 2) take the given userName,
            // others "you:".
            out.write(allSms.get(i).getTimestamp() + " "
                    + (allSms.get(i).getType() <= 2 ? userName + ": " : "you: "));
            out.write(allSms.get(i).getMessage() + "\n");
        }
        } finally {
        out.close();
        }
    }

}
