package com.altetia.standin;

import com.altetia.NativeLib;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the VPHONE stack (libvp) and the VPHO server behind it, core part: the users (the directory of
 * stubs/data/directory.txt and the accounts the registration stand-in creates), the call objects, login, and the
 * thread the app is called back from. Callbacks never come from inside the call that caused them.
 * The area parts (StackContacts, StackChat, StackCalls, StackProfile) extend this class; StackServer is the whole.
 */
public class StackCore {
    /** The 18 columns of the contact-list files (contacts.txt and the directory data). */
    public static final String HEADER = "Vname\tVnumber\tFirst Name\tLast Name\tE-Mail address\tCountry\tState\tCity"
            + "\tBirthday\tGender\tHome Phone\tOffice Phone\tMobile Phone\tPicture time\tFlags\tFacebook id\tTwitter id\tGmail id";

    /** A user of the service. */
    public static class User {
        /** The 18 columns, in the order of HEADER; column 14 (flags) is the user's own hide-me flag. */
        public final String[] columns = new String[18];
        public String password = "";
        public volatile boolean online;
        /** The user's contact list: vname to flags (0 friends, 1 later, 2 waiting for ack, 3 blocked). */
        public final Map<String, Integer> contacts = new LinkedHashMap<>();

        public String vname() {
            return columns[0];
        }

        public String vnumber() {
            return columns[1];
        }

        public String fullName() {
            return (columns[2] + " " + columns[3]).trim();
        }

        /** The user's row as the contact-list files carry it, with the given flags. */
        public String row(int flags) {
            String[] row = columns.clone();
            row[14] = String.valueOf(flags);
            return String.join("\t", row);
        }
    }

    /** A call object: a voice or video call, or a message (bearer 3) the server delivered. */
    public static class Call {
        public final int id;
        public final String remote;
        public final int bearer;
        public volatile int status;
        public String text = "";
        public int smsType;
        public long smsId;
        /** When the call object was made, epoch seconds (a message's time). */
        public final long time = System.currentTimeMillis() / 1000;
        /** A message held on the server because its recipient is offline. */
        public volatile boolean offline;

        Call(int id, String remote, int bearer) {
            this.id = id;
            this.remote = remote;
            this.bearer = bearer;
        }
    }

    protected final Map<String, User> users = new ConcurrentHashMap<>();
    protected final Map<Integer, Call> calls = new ConcurrentHashMap<>();
    private final AtomicInteger nextCall = new AtomicInteger(1);
    private final ExecutorService callbacks = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "libvp stand-in");
        thread.setDaemon(true);
        return thread;
    });

    /** Msg 2's reasons (pcall): logged on, logged on elsewhere, wrong password, no such account. */
    static final int REASON_LOGGEDON = 1000;
    static final int REASON_DOUBLELOGIN = 9;
    static final int REASON_AUTHERROR = 10;
    static final int REASON_NOTFOUND = 11;

    /** The account logged on, or null. */
    protected volatile User me;
    protected volatile boolean tryingLogon;

    protected StackCore() {
        loadDirectory(new File("stubs/data/directory.txt"));
    }

    private void loadDirectory(File file) {
        for (String[] fields : rows(file.getPath())) {
            User user = new User();
            System.arraycopy(fields, 0, user.columns, 0, 18);
            user.online = "online".equals(fields[18]);
            users.put(user.vname(), user);
        }
    }

    /** The rows of a tab-separated table in stubs/data, its header line and empty lines left out. */
    static List<String[]> rows(String path) {
        try {
            List<String[]> rows = new ArrayList<>();
            List<String> lines = Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
            for (String line : lines.subList(1, lines.size())) {
                if (!line.isEmpty()) {
                    rows.add(line.split("\t", -1));
                }
            }
            return rows;
        } catch (IOException e) {
            throw new IllegalStateException("the stand-ins' table " + path + " can't be read", e);
        }
    }

    // ---- the server's side, for the registration stand-in, the host and the tests ----

    /** Creates (or finds) the account of a phone number "+NN…": its vname is "VN" and the digits. */
    public synchronized User account(String number, String country) {
        String vname = "VN" + number.replace("+", "");
        User user = users.get(vname);
        if (user == null) {
            user = new User();
            java.util.Arrays.fill(user.columns, "");
            user.columns[0] = vname;
            user.columns[1] = vname;
            user.columns[5] = country == null ? "" : country.toLowerCase();
            user.columns[14] = "0";
            user.password = Long.toHexString(Double.doubleToLongBits(Math.random()));
            users.put(vname, user);
        }
        return user;
    }

    public User user(String vname) {
        return users.get(vname);
    }

    public List<User> users() {
        return new ArrayList<>(users.values());
    }

    public User me() {
        return me;
    }

    /** The device's network went away or came back: without it the stack loses its session with the server. */
    public void network(boolean up) {
        User user = me;
        if (!up && user != null) {
            user.online = false;
            me = null;
        }
    }

    /** Waits until every callback sent so far has been delivered. */
    public void drain() {
        try {
            callbacks.submit(() -> { }).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void shutdown() {
        callbacks.shutdownNow();
    }

    /** Calls NativeLib.svpNotifyRoutine(0, msg, pcall, param) later, from the stand-in's thread. */
    protected void notifyApp(long msg, long pcall, long param) {
        callbacks.execute(() -> NativeLib.svpNotifyRoutine(0, msg, pcall, param));
    }

    /** Runs a piece of the server's work later, on the stand-in's thread. */
    protected void later(Runnable work) {
        callbacks.execute(work);
    }

    protected Call newCall(String remote, int bearer) {
        Call call = new Call(nextCall.getAndIncrement(), remote, bearer);
        calls.put(call.id, call);
        return call;
    }

    /** Server transfers (files up and down), by op; each area part handles its own ops and hands on the rest. */
    protected int transfer(int op, String path, String vname) {
        return 0;
    }

    /** The same account logs on elsewhere: the server drops this session and tells the app (msg 2, pcall 9). */
    public void loginElsewhere() {
        later(() -> {
            me = null;
            NativeLib.svpNotifyRoutine(0, 2, REASON_DOUBLELOGIN, 0);
        });
    }

    // ---- libvp ----

    /**
     * Logs on the account whose vname is the login, later: msg 2 with pcall 1000 (logged on), 10 (wrong password)
     * or 11 (no such account).
     */
    public int ntvpAsyncLogin(String login, String password, boolean updateRegistrationKey) {
        tryingLogon = true;
        later(() -> {
            User user = login == null ? null : users.get(login);
            int reason;
            if (user == null) {
                reason = REASON_NOTFOUND;
            } else if (!user.password.equals(password)) {
                reason = REASON_AUTHERROR;
            } else {
                user.online = true;
                me = user;
                reason = REASON_LOGGEDON;
            }
            tryingLogon = false;
            NativeLib.svpNotifyRoutine(0, 2, reason, 0);
        });
        return 0;
    }

    public int ntvpAsyncPlayRec(int enable) {
        return 0;
    }

    public int ntvpAutomaticAsyncLogin(String login, String password, boolean updateRegistrationKey) {
        return ntvpAsyncLogin(login, password, updateRegistrationKey);
    }

    public String[] ntvpGetLogOnData() {
        User user = me;
        return user != null ? new String[] {user.vname(), user.password} : null;
    }

    public int ntvpGetNetworkQuality() {
        return 0;
    }

    public int ntvpGetUserStatus() {
        return 0;
    }

    public int ntvpInit() {
        return 0;
    }

    public int ntvpIsLoggedOn() {
        return me != null ? 1 : 0;
    }

    public int ntvpIsTryingLogon() {
        return tryingLogon ? 1 : 0;
    }

    public int ntvpLogin(String login, String password, boolean updateRegistrationKey) {
        return 0;
    }

    public int ntvpLogoff() {
        User user = me;
        if (user != null) {
            user.online = false;
        }
        me = null;
        return 0;
    }

    public String ntvpLogonName() {
        return me != null ? me.vname() : null;
    }

    public String ntvpLogonNumber() {
        return me != null ? me.vnumber() : null;
    }

    public int ntvpServerTransfer(int op, String path, boolean amactive, String vname) {
        later(() -> transfer(op, path, vname));
        return 0;
    }

    public int ntvpSyncServerTransfer(int op, String path, boolean amactive, String vname) {
        return transfer(op, path, vname);
    }

    public void ntvpSetAcousticEchoCancellation(int mode) {
    }

    public void ntvpSetAcousticEchoSuppression(int mode) {
    }

    public int ntvpSetDefaultLocalFullName(String name) {
        return 0;
    }

    public void ntvpSetDefaultVideoParameters(long fourcc, long width, long height, long framerate, long quality) {
    }

    public int ntvpSetTOS() {
        return 0;
    }

    public int ntvpSetUserLocation(double latitude, double longitude) {
        return 0;
    }

    public void ntvpSetUserStatus(int userstatus) {
    }

    public int ntvpSetVersion(int osVersion, int version) {
        return 0;
    }

    public void ntvpSetVpstackLogPath(String path) {
    }

    public void ntvpSetVpstackLogType(int logtype) {
    }
}
