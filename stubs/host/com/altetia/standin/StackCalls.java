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
        User user = users.get(calls.get(vpcall).remote);
        return user != null ? user.fullName() : "";
    }

    public String ntvpGetCallRemoteName(int vpcall) {
        return calls.get(vpcall).remote;
    }

    public int ntvpGetCallStatus(int vpcall) {
        return 0;
    }

    public String ntvpGetCallText(int vpcall) {
        return calls.get(vpcall).text;
    }

    public int ntvpGetCallTime(int vpcall) {
        return (int) calls.get(vpcall).time;
    }

    public int ntvpHangupCall(int vpcall) {
        return 0;
    }

    public int ntvpHoldCall(int vpcall) {
        return 0;
    }

    public boolean ntvpIsCallOffline(int vpcall) {
        return calls.get(vpcall).offline;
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
