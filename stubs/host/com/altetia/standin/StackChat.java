package com.altetia.standin;

import com.altetia.NativeLib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the message side of libvp and the VPHO server: a message sent with its id is stored for its recipient
 * and answered with msg 17 (delivered to an online user, held on the server for an offline one, failed for a user
 * who does not exist); held messages reach their recipient when that user comes online, and the sender then gets
 * the delivery report (SMS type 2). A directory user's message or file reaches the logged-on user as msg 18 /
 * bearer 3 (SMS type 0 or 6) when the host or a test sends it. Files are kept in the server's folder: op 12 uploads
 * (the recipient gets SMS type 6 with the server file name), op 11 downloads, each with msg 51 progress and msg 4 at
 * the end. Presence answers svpAskOnlineSingle with msg 206. Recording a voice note writes a WAV file of silence as
 * long as the recording lasted (the microphone is a device).
 */
public class StackChat extends StackContacts {

    /** A message the server received: sender, recipient, SMS type, text and the sender's id for it. */
    public static class Message {
        public final String from;
        public final String to;
        public final int type;
        public final String text;
        public final long id;

        Message(String from, String to, int type, String text, long id) {
            this.from = from;
            this.to = to;
            this.type = type;
            this.text = text;
            this.id = id;
        }
    }

    /** Messages delivered to their recipients, in order. */
    private final List<Message> delivered = new CopyOnWriteArrayList<>();
    /** Messages held on the server until their recipient comes online. */
    private final List<Message> held = new CopyOnWriteArrayList<>();
    /** When each user went offline, epoch seconds. */
    private final Map<String, Long> lastSeen = new ConcurrentHashMap<>();
    private final AtomicLong nextMessage = new AtomicLong(1);
    /** The server's file folder. */
    private final File folder;
    private File recording;
    private long recordingStarted;

    protected StackChat() {
        try {
            folder = Files.createTempDirectory("vpho-server-files").toFile();
        } catch (IOException e) {
            throw new IllegalStateException("the stack stand-in's file folder can't be made", e);
        }
    }

    // ---- the server's side, for the host and the tests ----

    /** The messages delivered to a user so far. */
    public List<Message> messagesTo(String vname) {
        List<Message> result = new ArrayList<>();
        for (Message message : delivered) {
            if (message.to.equals(vname)) {
                result.add(message);
            }
        }
        return result;
    }

    /** The server's copy of a file it keeps. */
    public File serverFile(String name) {
        return new File(folder, name);
    }

    /** A directory user comes online (the messages held for it are delivered) or goes offline. */
    public void setOnline(String vname, boolean online) {
        later(() -> {
            User user = chatUser(vname);
            user.online = online;
            if (!online) {
                lastSeen.put(user.vname(), System.currentTimeMillis() / 1000);
                return;
            }
            for (Message message : held) {
                if (message.to.equals(user.vname())) {
                    held.remove(message);
                    handOver(message);
                    if (message.type == 0 && me != null && message.from.equals(me.vname())) {
                        handOver(new Message(message.to, message.from, 2, "", message.id));
                    }
                }
            }
        });
    }

    /** A directory user sends the logged-on user a text (msg 18, bearer 3, SMS type 0). */
    public void sendMessage(String fromVname, String text) {
        later(() -> handOver(new Message(fromVname, me.vname(), 0, text, nextMessage.getAndIncrement())));
    }

    /** A directory user sends the logged-on user a file: the server keeps it and tells the user (SMS type 6). */
    public void sendFile(String fromVname, File file) {
        later(() -> {
            File kept = keep(file.getName());
            try {
                Files.copy(file.toPath(), kept.toPath());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            handOver(new Message(fromVname, me.vname(), 6, kept.getName(), nextMessage.getAndIncrement()));
        });
    }

    private User chatUser(String vnameOrNumber) {
        User user = users.get(vnameOrNumber);
        if (user == null) {
            for (User each : users.values()) {
                if (each.vnumber().equals(vnameOrNumber)) {
                    user = each;
                }
            }
        }
        return user;
    }

    /** Hands a message to its recipient: the logged-on user gets it as msg 18. */
    private void handOver(Message message) {
        delivered.add(message);
        if (me != null && message.to.equals(me.vname())) {
            Call call = newCall(message.from, 3);
            call.smsType = message.type;
            call.smsId = message.id;
            call.text = message.text;
            notifyApp(18, call.id, 0);
        }
    }

    /** A name for a new file in the server's folder: the file's own name, numbered when it is taken. */
    private File keep(String name) {
        File file = new File(folder, name);
        for (int n = 1; file.exists(); n++) {
            file = new File(folder, n + "_" + name);
        }
        return file;
    }

    @Override
    protected int transfer(int op, String path, String vname) {
        if (op == 12) {
            upload(new File(path), chatUser(vname));
            return 0;
        }
        if (op == 11) {
            File source = new File(folder, vname);
            boolean ok = source.isFile() && source.getParentFile().equals(folder) && copy(source, new File(path), 11);
            notifyApp(4, 11, ok ? 0 : 1);
            return 0;
        }
        return super.transfer(op, path, vname);
    }

    private void upload(File source, User to) {
        File kept = keep(source.getName());
        if (me == null || to == null || !source.isFile() || !copy(source, kept, 12)) {
            notifyApp(4, 12, 1);
            return;
        }
        notifyApp(4, 12, 0);
        Message message = new Message(me.vname(), to.vname(), 6, kept.getName(), nextMessage.getAndIncrement());
        if (to.online) {
            handOver(message);
        } else {
            held.add(message);
        }
    }

    /** Copies a file in four steps, telling the app the percentage done after each (msg 51). */
    private boolean copy(File from, File to, int op) {
        try {
            byte[] data = Files.readAllBytes(from.toPath());
            to.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(to)) {
                int step = Math.max(1, (data.length + 3) / 4);
                for (int done = 0; done < data.length; ) {
                    int n = Math.min(step, data.length - done);
                    out.write(data, done, n);
                    done += n;
                    notifyApp(51, op, done * 100L / data.length);
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes a 16-bit mono 8 kHz PCM WAV file of silence lasting the given milliseconds. */
    private static void writeWav(File file, long millis) {
        int samples = (int) Math.min(millis * 8, Integer.MAX_VALUE / 4);
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes()).putInt(samples * 2);
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), wav.array());
        } catch (IOException e) {
            throw new IllegalStateException("the voice note " + file + " can't be written", e);
        }
    }

    // ---- libvp ----

    public int ntvpAcceptFile(int vpcall) {
        return 0;
    }

    public int ntvpAskOnline(String[] vnumbers) {
        return 0;
    }

    public int ntvpAskOnlineSingle(String vnumber, String userdata) {
        later(() -> {
            User user = chatUser(vnumber);
            if (user != null && user.online) {
                NativeLib.svpSyncNotifyRoutine(0, 206, 2, 0);
            } else if (user != null) {
                NativeLib.svpSyncNotifyRoutine(0, 206, 1, lastSeen.getOrDefault(user.vname(), 0L));
            }
        });
        return 0;
    }

    public String[] ntvpGetAskOnlineResult() {
        return null;
    }

    public String ntvpGetChatMessage(int vpcall) {
        return calls.get(vpcall).text;
    }

    public int ntvpGetMissedCallsData(int vpcall) {
        return 0;
    }

    public int ntvpGetSMSId(int vpcall) {
        Call call = calls.get(vpcall);
        return call == null ? 0 : (int) call.smsId;
    }

    public int ntvpGetSMSType(int vpcall) {
        Call call = calls.get(vpcall);
        return call == null ? 0 : call.smsType;
    }

    public int ntvpRecordWAVFile(String filename, int codec) {
        recording = new File(filename);
        recordingStarted = System.currentTimeMillis();
        writeWav(recording, 0);
        return 0;
    }

    public int ntvpRejectFile(int vpcall) {
        return 0;
    }

    public int ntvpSendChatMsg(int vpcall, String message) {
        return 0;
    }

    public int ntvpSendFile(int vpcall, String path) {
        return 0;
    }

    public int ntvpSendMissedCallSMS(String vName, int bc) {
        return 0;
    }

    public int ntvpSendSMSMessage(String vname, int smstype, String message) {
        return ntvpSendSMSMessageId(vname, smstype, message, 0);
    }

    /** The message is answered with msg 17 on its call: delivered, held for an offline user, or failed. */
    public int ntvpSendSMSMessageId(String vname, int smstype, String message, long smsId) {
        // the contact messages (types 3, 4, 5) also act on the contact lists: that is the contact part's
        contactMessage(vname, smstype, message);
        User from = me;
        Call call = newCall(vname, 3);
        call.smsType = smstype;
        call.smsId = smsId;
        call.text = message;
        later(() -> {
            User to = chatUser(vname);
            if (from == null || to == null) {
                notifyApp(17, call.id, 1);
                return;
            }
            Message sent = new Message(from.vname(), to.vname(), smstype, message, smsId);
            call.offline = !to.online;
            if (to.online) {
                handOver(sent);
            } else {
                held.add(sent);
            }
            notifyApp(17, call.id, 0);
        });
        return 0;
    }

    public int ntvpSetMissedCallBC(int vpcall, int bc) {
        return 0;
    }

    public int ntvpStopWAVRecord() {
        if (recording != null) {
            writeWav(recording, System.currentTimeMillis() - recordingStarted);
            recording = null;
        }
        return 0;
    }
}
