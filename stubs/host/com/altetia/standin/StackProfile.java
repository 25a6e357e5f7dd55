package com.altetia.standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stack stand-in's part for the account: its credit (stubs/data/credit.txt, in 1/10000 $, answered with msg 48
 * after svpQueryAccountInfo), call forwarding (status and number, kept by the server per user, asked and set with
 * svpCallForwardingRequest), the own profile (op 17 partialcontacts.txt applied to the user's columns) and the own
 * photo (op 10, kept with the users' photos that op 9 serves; its stamp is the user's picture time). The hide-me
 * flag (op 18 naming the user itself) is StackContacts'.
 */
public class StackProfile extends StackCalls {
    /** Forwarding statuses as the server answers them (VPHOConstant.OPERATION_*). */
    static final int FORWARD_ASK = 0, FORWARD_OFF = 1, FORWARD_ON = 2;

    /** The server's accounts: credit in 1/10000 $, by vname (accounts not listed have none). */
    private final Map<String, Integer> credit = new ConcurrentHashMap<>();
    /** The server's forwarding per vname: status and target number. */
    private final Map<String, Integer> forwardStatus = new ConcurrentHashMap<>();
    private final Map<String, String> forwardNumber = new ConcurrentHashMap<>();

    /** What the stack last heard from the server for the account logged on (0 and "" until it answered). */
    private volatile int knownCredit;
    private volatile int knownForwardStatus = FORWARD_ASK;
    private volatile String knownForwardNumber = "";

    protected StackProfile() {
        for (String[] fields : rows("stubs/data/credit.txt")) {
            credit.put(fields[0], Integer.parseInt(fields[1]));
        }
    }

    // ---- the server's side, for the host and the tests ----

    /** The account's credit on the server, in 1/10000 $. */
    public int credit(String vname) {
        return credit.getOrDefault(vname, 0);
    }

    /** Sets the account's credit on the server, in 1/10000 $ (as the operator's back office does). */
    public void setCredit(String vname, int amount) {
        credit.put(vname, amount);
    }

    /** The photo the server keeps for the user, or null. */
    public byte[] photo(String vname) {
        return photos.get(vname);
    }

    /** The server's forwarding target of the user, or "" when forwarding is off. */
    public String forwarding(String vname) {
        return forwardStatus.getOrDefault(vname, FORWARD_OFF) == FORWARD_ON ? forwardNumber.get(vname) : "";
    }

    // ---- transfers: own profile (17), own photo (10) ----

    @Override
    protected int transfer(int op, String path, String vname) {
        User user = me;
        if (op == 17 && user != null) {
            notifyApp(4, op, applyProfile(user, path));
            return 0;
        }
        if (op == 10 && user != null) {
            notifyApp(4, op, storePhoto(user, path));
            return 0;
        }
        return super.transfer(op, path, vname);
    }

    /** Takes the columns a user may change about himself from the owner line of partialcontacts.txt. */
    private int applyProfile(User user, String path) {
        try {
            String[] records = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).split("\r\n");
            String[] fields = records[1].split("\t", -1);
            if (!fields[0].equals(user.vname()) || fields.length != 18) {
                return 1;
            }
            synchronized (user) {
                for (int column : new int[] {2, 3, 4, 6, 7, 8, 9, 15}) {
                    user.columns[column] = "null".equals(fields[column]) ? "" : fields[column];
                }
            }
            return 0;
        } catch (IOException | RuntimeException e) {
            return 1;
        }
    }

    /** Keeps the uploaded JPEG (named "<vname>_<yyyyMMddkkmmss>.jpeg") as the user's photo; an empty path removes it. */
    private int storePhoto(User user, String path) {
        if (path.isEmpty()) {
            photos.remove(user.vname());
            synchronized (user) {
                user.columns[13] = "";
            }
            return 0;
        }
        try {
            String name = new File(path).getName();
            String stamp = name.substring(name.lastIndexOf('_') + 1, name.lastIndexOf('.'));
            photos.put(user.vname(), Files.readAllBytes(new File(path).toPath()));
            synchronized (user) {
                user.columns[13] = stamp;
            }
            return 0;
        } catch (IOException | RuntimeException e) {
            return 1;
        }
    }

    // ---- libvp ----

    /** Asks or sets the account's forwarding; the server answers (msg 3) once the account is logged on. */
    public int ntvpCallForwardingRequest(int op, String number) {
        later(() -> {
            User user = me;
            if (user == null) {
                return;
            }
            if (op == FORWARD_OFF) {
                forwardStatus.put(user.vname(), FORWARD_OFF);
                forwardNumber.remove(user.vname());
            } else if (op == FORWARD_ON && number != null && !number.isEmpty()) {
                forwardStatus.put(user.vname(), FORWARD_ON);
                forwardNumber.put(user.vname(), number);
            }
            knownForwardStatus = forwardStatus.getOrDefault(user.vname(), FORWARD_OFF);
            knownForwardNumber = forwardNumber.getOrDefault(user.vname(), "");
            notifyApp(3, knownForwardStatus, 0);
        });
        return 0;
    }

    public int ntvpGetCallCredit() {
        return knownCredit;
    }

    public String ntvpGetCallForwardingNumber() {
        return knownForwardNumber;
    }

    public int ntvpGetCallForwardingStatus() {
        return knownForwardStatus;
    }

    public int ntvpGetSMSCredit() {
        return 0;
    }

    /** Asks for the account's credit; the server answers (msg 48) once the account is logged on. */
    public int ntvpQueryAccountInfo() {
        later(() -> {
            User user = me;
            if (user == null) {
                return;
            }
            knownCredit = credit(user.vname());
            notifyApp(48, 0, 0);
        });
        return 0;
    }
}
