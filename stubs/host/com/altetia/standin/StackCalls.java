package com.altetia.standin;

/**
 * The stack stand-in's part for calls, conferences, hold, mute, speaker, video buffers.
 */
public class StackCalls extends StackChat {

    public int ntvpAcceptConference(int vpcall, boolean accept) {
        return 0;
    }

    public int ntvpAddToConference(int vpcall) {
        return 0;
    }

    public int ntvpAnswerCall(int vpcall) {
        return 0;
    }

    public int ntvpCallHasBeenAnswered(int vpcall) {
        return 0;
    }

    public int ntvpConferenceAll() {
        return 0;
    }

    public int ntvpConferenceCalls(int[] vpcalls, int ncalls, boolean detach) {
        return 0;
    }

    public int ntvpConferenceTwoCalls(int vpcall1, int vpcall2, boolean detach) {
        return 0;
    }

    public int ntvpDisconnectCall(int vpcall) {
        return 0;
    }

    public int ntvpDisconnectCallWithReason(int vpcall, int reason) {
        return 0;
    }

    public int ntvpDropMultipleCalls() {
        return 0;
    }

    /** Releases a call object (the app frees each incoming message call once handled). */
    public void ntvpFreeCall(int vpcall) {
        calls.remove(vpcall);
    }

    public int ntvpGetCallBearer(int vpcall) {
        Call call = calls.get(vpcall);
        return call == null ? 0 : call.bearer;
    }

    public String ntvpGetCallFilePath(int vpcall) {
        return null;
    }

    /** The full name of the call's other user, or the vname when the server knows no name. */
    public String ntvpGetCallRemoteFullName(int vpcall) {
        Call call = calls.get(vpcall);
        User user = call == null ? null : users.get(call.remote);
        return user == null || user.fullName().isEmpty() ? (call == null ? null : call.remote) : user.fullName();
    }

    public String ntvpGetCallRemoteName(int vpcall) {
        Call call = calls.get(vpcall);
        return call == null ? null : call.remote;
    }

    public int ntvpGetCallStatus(int vpcall) {
        return 0;
    }

    public String ntvpGetCallText(int vpcall) {
        Call call = calls.get(vpcall);
        return call == null ? null : call.text;
    }

    /** The time of a message call, in epoch seconds: the server delivers each message as it is sent. */
    public int ntvpGetCallTime(int vpcall) {
        return calls.containsKey(vpcall) ? (int) (System.currentTimeMillis() / 1000) : 0;
    }

    public int ntvpHangupCall(int vpcall) {
        return 0;
    }

    public int ntvpHoldCall(int vpcall) {
        return 0;
    }

    public boolean ntvpIsCallOffline(int vpcall) {
        return false;
    }

    public int ntvpIsHeldCall(int vpcall) {
        return 0;
    }

    public int ntvpIsMute() {
        return 0;
    }

    public int ntvpIsSpeaker() {
        return 0;
    }

    public int ntvpMakeCall(String vnumber, int bearer) {
        return 0;
    }

    public int ntvpMute(int on) {
        return 0;
    }

    public int ntvpRecordToFile(String path) {
        return 0;
    }

    public int ntvpRemoveFromConference(int vpcall) {
        return 0;
    }

    public int ntvpResumeCall(int vpcall) {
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
        return 0;
    }

    public int ntvpSpeaker(int on) {
        return 0;
    }

    public int ntvpStopConference() {
        return 0;
    }

    public int ntvpStopRecordToFile() {
        return 0;
    }

    public int ntvpfreeVideoBuffer(int vpcall) {
        return 0;
    }

    public int ntvpfreeVideoBuffers(int idx) {
        return 0;
    }

    public int ntvpgetAddressType(String addr) {
        return 0;
    }

    public int ntvpgetVideoBuffer(int vpcall) {
        return 0;
    }
}
