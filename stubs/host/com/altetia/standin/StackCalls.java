package com.altetia.standin;

import com.altetia.constant.VPHOConstant;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The stack stand-in's part for calls (libvp's call side and the VPHO server's routing of them): placing a call to a
 * directory user (it rings, then the user answers when online; an offline or busy user refuses with msg 9, then 17),
 * a call out to a phone number (the line answers), hang-up on either side (17), hold and resume, a directory user
 * calling the logged-on user (msg 18, 17 when the caller gives up), conferences (27/28), mute, speaker, the address
 * type and the video buffers whose frames the video screens' natives (VideoShadows) hand back. The directory's users
 * act only when the host or a test calls the public methods at the bottom.
 */
public class StackCalls extends StackChat {
    /** libvp's call states (VPHOConstant.VPCS_*) as this stand-in uses them. */
    static final int CONNECTING = 1, ALERTED = 3, INALERTED = 5, HELD = 7, CONNECTED = 8, TERMINATED = 10;
    /** The video buffers the stack has, ids 0 to VIDEO_BUFFERS - 1. */
    static final int VIDEO_BUFFERS = 4;

    /** How long a called user's phone rings before the user answers, in ms. */
    public volatile long ringMillis = 500;
    /** How long a directory user calling the logged-on user lets it ring before giving up, in ms. */
    public volatile long giveUpMillis = 15000;
    /** What libvp measures of the network during a call (below 3 low, 3 medium, above 3 high). */
    public volatile int networkQuality = 4;
    /** Directory users (vnames) and phone numbers that are in another call: a call to them is refused as busy. */
    public final Set<String> busy = ConcurrentHashMap.newKeySet();

    private final Set<Integer> incoming = ConcurrentHashMap.newKeySet();
    private final Set<Integer> held = ConcurrentHashMap.newKeySet();
    private final Set<Integer> remotelyHeld = ConcurrentHashMap.newKeySet();
    private final Set<Integer> conference = ConcurrentHashMap.newKeySet();
    /** Video buffer id by call. */
    private final Map<Integer, Integer> videoBuffers = new ConcurrentHashMap<>();
    /** A far side that asked for a conference: its call, and the user it brings in. */
    private final Map<Integer, String> conferenceRequests = new ConcurrentHashMap<>();
    private volatile boolean muted;
    private volatile boolean speaker;
    private volatile int cameraRotation;
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "libvp stand-in timers");
        thread.setDaemon(true);
        return thread;
    });

    /** Runs the work on the stand-in's thread after the delay. */
    private void after(long millis, Runnable work) {
        timers.schedule(() -> later(work), millis, TimeUnit.MILLISECONDS);
    }

    @Override
    void shutdown() {
        timers.shutdownNow();
        super.shutdown();
    }

    /** The user of the service an address names: a vname or a vnumber; null for a phone number. */
    private User appUser(String address) {
        User user = users.get(address);
        for (User candidate : users.values()) {
            if (user == null && address.equals(candidate.vnumber())) {
                user = candidate;
            }
        }
        return user;
    }

    /** The user an address names: as appUser, or the user whose mobile phone number it is. */
    private User target(String address) {
        User user = appUser(address);
        for (User candidate : users.values()) {
            if (user == null && address.equals(candidate.columns[12])) {
                user = candidate;
            }
        }
        return user;
    }

    private static boolean isPhoneNumber(String address) {
        return address.matches("\\+?\\d{5,}");
    }

    private boolean live(Call call) {
        return call != null && call.status != TERMINATED && call.status != 0;
    }

    /** Ends a call: its state goes, the app gets msg 17. */
    private void end(Call call) {
        call.status = TERMINATED;
        held.remove(call.id);
        remotelyHeld.remove(call.id);
        conference.remove(call.id);
        conferenceRequests.remove(call.id);
        notifyApp(17, call.id, 0);
    }

    /** The far side's answer to a call the app placed: a user of the service, or a phone line that rings. */
    private void ring(Call call) {
        User user = appUser(call.remote);
        if (user != null && !user.online) {
            later(() -> refuse(call, 0));
        } else if (busy.contains(call.remote) || user != null && busy.contains(user.vname())) {
            later(() -> refuse(call, 6));
        } else {
            later(() -> {
                if (call.status == CONNECTING) {
                    call.status = ALERTED;
                }
            });
            after(ringMillis, () -> {
                if (call.status == ALERTED) {
                    call.status = CONNECTED;
                    notifyApp(10, call.id, 0);
                }
            });
        }
    }

    private void refuse(Call call, int reason) {
        if (live(call)) {
            notifyApp(9, call.id, reason);
            end(call);
        }
    }

    // ---- libvp ----

    public int ntvpAcceptConference(int vpcall, boolean accept) {
        String with = conferenceRequests.remove(vpcall);
        if (with == null || !live(calls.get(vpcall))) {
            return -1;
        }
        if (accept) {
            Call leg = newCall(with, calls.get(vpcall).bearer);
            leg.status = CONNECTED;
            conference.add(vpcall);
            conference.add(leg.id);
            notifyApp(28, leg.id, 0);
        }
        return 0;
    }

    public int ntvpAddToConference(int vpcall) {
        return live(calls.get(vpcall)) && conference.add(vpcall) ? 0 : -1;
    }

    public int ntvpAnswerCall(int vpcall) {
        Call call = calls.get(vpcall);
        if (!incoming.contains(vpcall) || call.status != INALERTED) {
            return -1;
        }
        call.status = CONNECTED;
        notifyApp(13, vpcall, 0);
        return 0;
    }

    public int ntvpCallHasBeenAnswered(int vpcall) {
        return ntvpGetCallStatus(vpcall) == CONNECTED ? 1 : 0;
    }

    /** Joins every call in progress into one conference. */
    public int ntvpConferenceAll() {
        for (Call call : calls.values()) {
            if (live(call) && call.bearer != 3) {
                conference.add(call.id);
            }
        }
        return 0;
    }

    public int ntvpConferenceCalls(int[] vpcalls, int ncalls, boolean detach) {
        for (int i = 0; i < ncalls; i++) {
            ntvpAddToConference(vpcalls[i]);
        }
        return 0;
    }

    public int ntvpConferenceTwoCalls(int vpcall1, int vpcall2, boolean detach) {
        return ntvpConferenceCalls(new int[] {vpcall1, vpcall2}, 2, detach);
    }

    /** Hangs up; a call that has ended already is accepted and left as it is. */
    public int ntvpDisconnectCall(int vpcall) {
        Call call = calls.get(vpcall);
        if (call == null) {
            return -1;
        }
        if (live(call)) {
            end(call);
        }
        return 0;
    }

    public int ntvpDisconnectCallWithReason(int vpcall, int reason) {
        return ntvpDisconnectCall(vpcall);
    }

    /** A newer call with the same user replaces the older ones (a voice call switched to video): they go silently. */
    public int ntvpDropMultipleCalls() {
        for (Call call : calls.values()) {
            for (Call newer : calls.values()) {
                if (newer.id > call.id && live(call) && newer.status == CONNECTED && call.bearer != 3 && newer.bearer != 3
                        && sameUser(call.remote, newer.remote)) {
                    call.status = TERMINATED;
                    held.remove(call.id);
                    conference.remove(call.id);
                }
            }
        }
        return 0;
    }

    private boolean sameUser(String a, String b) {
        User userA = target(a);
        return a.equals(b) || userA != null && userA == target(b);
    }

    public void ntvpFreeCall(int vpcall) {
        calls.remove(vpcall);
    }

    public int ntvpGetCallBearer(int vpcall) {
        return calls.get(vpcall).bearer;
    }

    public String ntvpGetCallFilePath(int vpcall) {
        return null;
    }

    public String ntvpGetCallRemoteFullName(int vpcall) {
        User user = target(calls.get(vpcall).remote);
        return user != null && !user.fullName().isEmpty() ? user.fullName() : calls.get(vpcall).remote;
    }

    public String ntvpGetCallRemoteName(int vpcall) {
        return calls.get(vpcall).remote;
    }

    public int ntvpGetCallStatus(int vpcall) {
        Call call = calls.get(vpcall);
        return call == null ? 0 : call.status;
    }

    public String ntvpGetCallText(int vpcall) {
        return calls.get(vpcall).text;
    }

    public int ntvpGetCallTime(int vpcall) {
        return (int) calls.get(vpcall).time;
    }

    @Override
    public int ntvpGetNetworkQuality() {
        return networkQuality;
    }

    public int ntvpHangupCall(int vpcall) {
        return ntvpDisconnectCall(vpcall);
    }

    public int ntvpHoldCall(int vpcall) {
        Call call = calls.get(vpcall);
        if (call == null || call.status != CONNECTED) {
            return -1;
        }
        call.status = HELD;
        held.add(vpcall);
        return 0;
    }

    public boolean ntvpIsCallOffline(int vpcall) {
        return calls.get(vpcall).offline;
    }

    public int ntvpIsHeldCall(int vpcall) {
        return held.contains(vpcall) ? 1 : 0;
    }

    public int ntvpIsMute() {
        return muted ? 1 : 0;
    }

    public int ntvpIsSpeaker() {
        return speaker ? 1 : 0;
    }

    /** Places a call; the answer comes later (10, or 9 and 17). A handle above 0, or -1 when it can't be placed. */
    public int ntvpMakeCall(String vnumber, int bearer) {
        if (me == null || vnumber == null || appUser(vnumber) == null && !isPhoneNumber(vnumber)) {
            return -1;
        }
        Call call = newCall(vnumber, bearer);
        call.status = CONNECTING;
        ring(call);
        return call.id;
    }

    public int ntvpMute(int on) {
        muted = on != 0;
        return 0;
    }

    public int ntvpRecordToFile(String path) {
        return 0;
    }

    public int ntvpRemoveFromConference(int vpcall) {
        return conference.remove(vpcall) ? 0 : -1;
    }

    public int ntvpResumeCall(int vpcall) {
        Call call = calls.get(vpcall);
        if (call == null || !held.remove(vpcall)) {
            return -1;
        }
        call.status = CONNECTED;
        return 0;
    }

    public int ntvpSetCallDisconnectMessage(int vpcall, String message) {
        return 0;
    }

    public int ntvpSetCallFilePath(int vpcall, String path) {
        return 0;
    }

    public int ntvpSetCallText(int vpcall, String message) {
        return 0;
    }

    public int ntvpSetCameraRotation(int mode) {
        cameraRotation = mode;
        return 0;
    }

    public int ntvpSpeaker(int on) {
        speaker = on != 0;
        return 0;
    }

    public int ntvpStopConference() {
        conference.clear();
        return 0;
    }

    public int ntvpStopRecordToFile() {
        return 0;
    }

    public int ntvpfreeVideoBuffer(int vpcall) {
        return videoBuffers.remove(vpcall) != null ? 0 : -1;
    }

    public int ntvpfreeVideoBuffers(int idx) {
        videoBuffers.clear();
        return 0;
    }

    /** 1 for a user of the service (vname or vnumber), 2 for a phone number (a call out), 0 for anything else. */
    public int ntvpgetAddressType(String addr) {
        if (addr != null && appUser(addr) != null) {
            return 1;
        }
        return addr != null && isPhoneNumber(addr) ? 2 : 0;
    }

    /** The video buffer of a video call in progress (the same one each time it is asked), or -1. */
    public synchronized int ntvpgetVideoBuffer(int vpcall) {
        Call call = calls.get(vpcall);
        if (!live(call) || call.bearer != 1 && call.bearer != 5) {
            return -1;
        }
        Integer buffer = videoBuffers.get(vpcall);
        for (int id = 0; buffer == null && id < VIDEO_BUFFERS; id++) {
            if (!videoBuffers.containsValue(id)) {
                buffer = id;
                videoBuffers.put(vpcall, id);
            }
        }
        return buffer == null ? -1 : buffer;
    }

    // ---- the video a buffer carries (for VideoShadows) ----

    /** Camera and codec are a device: the far side of a connected video call sends plain frames of its colour. */
    public static int videoColour(String vname) {
        int[] palette = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00, 0xFF00FFFF, 0xFFFF00FF};
        return palette[Math.floorMod(vname.hashCode(), palette.length)];
    }

    /** The far side's latest frame on a video buffer, RGB_565 of VPHOVideo's default size; null while there is none. */
    public byte[] videoFrame(int buffer) {
        for (Map.Entry<Integer, Integer> entry : videoBuffers.entrySet()) {
            Call call = calls.get(entry.getKey());
            if (entry.getValue() == buffer && call != null && (call.status == CONNECTED || call.status == HELD)) {
                User user = target(call.remote);
                return frame(VPHOConstant.DEFAULT_VIDEOWIDTH * VPHOConstant.DEFAULT_VIDEOHEIGHT,
                        videoColour(user != null ? user.vname() : call.remote));
            }
        }
        return null;
    }

    /** A frame of the given pixels, all of one ARGB colour, as RGB_565 in the platform's (little-endian) order. */
    static byte[] frame(int pixels, int argb) {
        int rgb565 = ((argb >> 8) & 0xF800) | ((argb >> 5) & 0x07E0) | ((argb >> 3) & 0x001F);
        byte[] frame = new byte[pixels * 2];
        for (int i = 0; i < frame.length; i += 2) {
            frame[i] = (byte) rgb565;
            frame[i + 1] = (byte) (rgb565 >> 8);
        }
        return frame;
    }

    // ---- the loop-back test of the video codec (VideoTestActivity's natives, through VideoShadows) ----

    private volatile boolean videoTest;
    private volatile int videoTestRotation;

    public void initVideoTest() {
        videoTest = true;
    }

    public void stopVideoTest() {
        videoTest = false;
    }

    public void rotateVideoTest(int rotation) {
        videoTestRotation = rotation;
    }

    public int videoTestRotation() {
        return videoTestRotation;
    }

    /** An NV21 camera frame back as RGB_565 grey of its brightness (the codec's round trip); null before initVideoTest. */
    public byte[] loopback(byte[] nv21, int size) {
        if (!videoTest) {
            return null;
        }
        int pixels = size * 2 / 3;
        byte[] frame = new byte[pixels * 2];
        for (int i = 0; i < pixels; i++) {
            int y = nv21[i] & 0xFF;
            int rgb565 = ((y >> 3) << 11) | ((y >> 2) << 5) | (y >> 3);
            frame[2 * i] = (byte) rgb565;
            frame[2 * i + 1] = (byte) (rgb565 >> 8);
        }
        return frame;
    }

    // ---- the far sides, for the host and the tests ----

    /** The newest call with the user (by vname, vnumber or phone number) that has not ended, or null. */
    public Call activeCall(String address) {
        Call found = null;
        for (Call call : calls.values()) {
            if (live(call) && call.bearer != 3 && sameUser(address, call.remote) && (found == null || call.id > found.id)) {
                found = call;
            }
        }
        return found;
    }

    /** The directory user calls the logged-on user (bearer 0 voice, 1 video) and gives up after giveUpMillis. */
    public int incomingCall(String fromVname, int bearer) {
        if (me == null || users.get(fromVname) == null) {
            return -1;
        }
        Call call = newCall(fromVname, bearer);
        call.status = INALERTED;
        incoming.add(call.id);
        notifyApp(18, call.id, 0);
        after(giveUpMillis, () -> {
            if (call.status == INALERTED) {
                end(call);
            }
        });
        return call.id;
    }

    /** The user hangs up its call with the logged-on user. */
    public void hangUp(String vname) {
        Call call = activeCall(vname);
        if (call != null) {
            later(() -> end(call));
        }
    }

    /** The user puts its call on hold (msg 23) or resumes it (msg 24). */
    public void hold(String vname, boolean hold) {
        Call call = activeCall(vname);
        if (call != null && (hold ? remotelyHeld.add(call.id) : remotelyHeld.remove(call.id))) {
            notifyApp(hold ? 23 : 24, call.id, 0);
        }
    }

    /** The user, in a video call with the logged-on user, brings another user in (msg 27; 28 once accepted). */
    public void conference(String vname, String withVname) {
        Call call = activeCall(vname);
        if (call != null && users.get(withVname) != null) {
            conferenceRequests.put(call.id, withVname);
            notifyApp(27, call.id, 0);
        }
    }

    public boolean isHeld(int vpcall) {
        return held.contains(vpcall);
    }

    public boolean inConference(int vpcall) {
        return conference.contains(vpcall);
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isSpeaker() {
        return speaker;
    }

    public int cameraRotation() {
        return cameraRotation;
    }
}
