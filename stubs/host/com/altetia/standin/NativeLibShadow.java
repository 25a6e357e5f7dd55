package com.altetia.standin;

import com.altetia.NativeLib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for libvp's side of NativeLib: every native method is answered by the in-process StackServer.
 * Registering this shadow makes Robolectric instrument NativeLib, so System.loadLibrary("vp") is a no-op and
 * NativeLib.isLibraryReady stays true.
 */
@Implements(NativeLib.class)
public class NativeLibShadow {

    /**
     * Robolectric runs this resetter between tests. Backend.stop() stops the HTTP server at once,
     * ends its threads and clears the singleton, so the next Backend.start() listens on a new free
     * port and points VPHOConstant's URLs at it again; while no backend has been started, stop
     * does nothing.
     */
    @Resetter
    public static void reset() {
        StackServer.reset();
        Backend.stop();
    }

    @Implementation
    protected int ntvpAcceptConference(int vpcall, boolean accept) {
        return StackServer.get().ntvpAcceptConference(vpcall, accept);
    }

    @Implementation
    protected int ntvpAcceptFile(int vpcall) {
        return StackServer.get().ntvpAcceptFile(vpcall);
    }

    @Implementation
    protected int ntvpAddToConference(int vpcall) {
        return StackServer.get().ntvpAddToConference(vpcall);
    }

    @Implementation
    protected int ntvpAnswerCall(int vpcall) {
        return StackServer.get().ntvpAnswerCall(vpcall);
    }

    @Implementation
    protected int ntvpAskOnline(String[] vnumbers) {
        return StackServer.get().ntvpAskOnline(vnumbers);
    }

    @Implementation
    protected int ntvpAskOnlineSingle(String vnumber, String userdata) {
        return StackServer.get().ntvpAskOnlineSingle(vnumber, userdata);
    }

    @Implementation
    protected int ntvpAsyncLogin(String login, String password, boolean updateRegistrationKey) {
        return StackServer.get().ntvpAsyncLogin(login, password, updateRegistrationKey);
    }

    @Implementation
    protected int ntvpAsyncPlayRec(int enable) {
        return StackServer.get().ntvpAsyncPlayRec(enable);
    }

    @Implementation
    protected int ntvpAutomaticAsyncLogin(String login, String password, boolean updateRegistrationKey) {
        return StackServer.get().ntvpAutomaticAsyncLogin(login, password, updateRegistrationKey);
    }

    @Implementation
    protected int ntvpCallForwardingRequest(int op, String number) {
        return StackServer.get().ntvpCallForwardingRequest(op, number);
    }

    @Implementation
    protected int ntvpCallHasBeenAnswered(int vpcall) {
        return StackServer.get().ntvpCallHasBeenAnswered(vpcall);
    }

    @Implementation
    protected int ntvpConferenceAll() {
        return StackServer.get().ntvpConferenceAll();
    }

    @Implementation
    protected int ntvpConferenceCalls(int[] vpcalls, int ncalls, boolean detach) {
        return StackServer.get().ntvpConferenceCalls(vpcalls, ncalls, detach);
    }

    @Implementation
    protected int ntvpConferenceTwoCalls(int vpcall1, int vpcall2, boolean detach) {
        return StackServer.get().ntvpConferenceTwoCalls(vpcall1, vpcall2, detach);
    }

    @Implementation
    protected int ntvpDisconnectCall(int vpcall) {
        return StackServer.get().ntvpDisconnectCall(vpcall);
    }

    @Implementation
    protected int ntvpDisconnectCallWithReason(int vpcall, int reason) {
        return StackServer.get().ntvpDisconnectCallWithReason(vpcall, reason);
    }

    @Implementation
    protected int ntvpDropMultipleCalls() {
        return StackServer.get().ntvpDropMultipleCalls();
    }

    @Implementation
    protected void ntvpFreeCall(int vpcall) {
        StackServer.get().ntvpFreeCall(vpcall);
    }

    @Implementation
    protected String[] ntvpGetAskOnlineResult() {
        return StackServer.get().ntvpGetAskOnlineResult();
    }

    @Implementation
    protected int ntvpGetCallBearer(int vpcall) {
        return StackServer.get().ntvpGetCallBearer(vpcall);
    }

    @Implementation
    protected int ntvpGetCallCredit() {
        return StackServer.get().ntvpGetCallCredit();
    }

    @Implementation
    protected String ntvpGetCallFilePath(int vpcall) {
        return StackServer.get().ntvpGetCallFilePath(vpcall);
    }

    @Implementation
    protected String ntvpGetCallForwardingNumber() {
        return StackServer.get().ntvpGetCallForwardingNumber();
    }

    @Implementation
    protected int ntvpGetCallForwardingStatus() {
        return StackServer.get().ntvpGetCallForwardingStatus();
    }

    @Implementation
    protected String ntvpGetCallRemoteFullName(int vpcall) {
        return StackServer.get().ntvpGetCallRemoteFullName(vpcall);
    }

    @Implementation
    protected String ntvpGetCallRemoteName(int vpcall) {
        return StackServer.get().ntvpGetCallRemoteName(vpcall);
    }

    @Implementation
    protected int ntvpGetCallStatus(int vpcall) {
        return StackServer.get().ntvpGetCallStatus(vpcall);
    }

    @Implementation
    protected String ntvpGetCallText(int vpcall) {
        return StackServer.get().ntvpGetCallText(vpcall);
    }

    @Implementation
    protected int ntvpGetCallTime(int vpcall) {
        return StackServer.get().ntvpGetCallTime(vpcall);
    }

    @Implementation
    protected String ntvpGetChatMessage(int vpcall) {
        return StackServer.get().ntvpGetChatMessage(vpcall);
    }

    @Implementation
    protected String[] ntvpGetLogOnData() {
        return StackServer.get().ntvpGetLogOnData();
    }

    @Implementation
    protected int ntvpGetMissedCallsData(int vpcall) {
        return StackServer.get().ntvpGetMissedCallsData(vpcall);
    }

    @Implementation
    protected int ntvpGetNetworkQuality() {
        return StackServer.get().ntvpGetNetworkQuality();
    }

    @Implementation
    protected byte[] ntvpGetPhoto(String vname) {
        return StackServer.get().ntvpGetPhoto(vname);
    }

    @Implementation
    protected int ntvpGetPrice(String number) {
        return StackServer.get().ntvpGetPrice(number);
    }

    @Implementation
    protected int ntvpGetSMSCredit() {
        return StackServer.get().ntvpGetSMSCredit();
    }

    @Implementation
    protected int ntvpGetSMSId(int vpcall) {
        return StackServer.get().ntvpGetSMSId(vpcall);
    }

    @Implementation
    protected int ntvpGetSMSType(int vpcall) {
        return StackServer.get().ntvpGetSMSType(vpcall);
    }

    @Implementation
    protected int ntvpGetUserStatus() {
        return StackServer.get().ntvpGetUserStatus();
    }

    @Implementation
    protected int ntvpHangupCall(int vpcall) {
        return StackServer.get().ntvpHangupCall(vpcall);
    }

    @Implementation
    protected int ntvpHoldCall(int vpcall) {
        return StackServer.get().ntvpHoldCall(vpcall);
    }

    @Implementation
    protected int ntvpInit() {
        return StackServer.get().ntvpInit();
    }

    @Implementation
    protected boolean ntvpIsCallOffline(int vpcall) {
        return StackServer.get().ntvpIsCallOffline(vpcall);
    }

    @Implementation
    protected int ntvpIsHeldCall(int vpcall) {
        return StackServer.get().ntvpIsHeldCall(vpcall);
    }

    @Implementation
    protected int ntvpIsLoggedOn() {
        return StackServer.get().ntvpIsLoggedOn();
    }

    @Implementation
    protected int ntvpIsMute() {
        return StackServer.get().ntvpIsMute();
    }

    @Implementation
    protected int ntvpIsSpeaker() {
        return StackServer.get().ntvpIsSpeaker();
    }

    @Implementation
    protected int ntvpIsTryingLogon() {
        return StackServer.get().ntvpIsTryingLogon();
    }

    @Implementation
    protected int ntvpLogin(String login, String password, boolean updateRegistrationKey) {
        return StackServer.get().ntvpLogin(login, password, updateRegistrationKey);
    }

    @Implementation
    protected int ntvpLogoff() {
        return StackServer.get().ntvpLogoff();
    }

    @Implementation
    protected String ntvpLogonName() {
        return StackServer.get().ntvpLogonName();
    }

    @Implementation
    protected String ntvpLogonNumber() {
        return StackServer.get().ntvpLogonNumber();
    }

    @Implementation
    protected int ntvpMakeCall(String vnumber, int bearer) {
        return StackServer.get().ntvpMakeCall(vnumber, bearer);
    }

    @Implementation
    protected int ntvpMute(int on) {
        return StackServer.get().ntvpMute(on);
    }

    @Implementation
    protected int ntvpNotifyAddedContact(String name, String message) {
        return StackServer.get().ntvpNotifyAddedContact(name, message);
    }

    @Implementation
    protected int ntvpQueryAccountInfo() {
        return StackServer.get().ntvpQueryAccountInfo();
    }

    @Implementation
    protected int ntvpRecordToFile(String path) {
        return StackServer.get().ntvpRecordToFile(path);
    }

    @Implementation
    protected int ntvpRecordWAVFile(String filename, int codec) {
        return StackServer.get().ntvpRecordWAVFile(filename, codec);
    }

    @Implementation
    protected int ntvpRejectFile(int vpcall) {
        return StackServer.get().ntvpRejectFile(vpcall);
    }

    @Implementation
    protected int ntvpRemoveFromConference(int vpcall) {
        return StackServer.get().ntvpRemoveFromConference(vpcall);
    }

    @Implementation
    protected int ntvpResumeCall(int vpcall) {
        return StackServer.get().ntvpResumeCall(vpcall);
    }

    @Implementation
    protected int ntvpSendChatMsg(int vpcall, String message) {
        return StackServer.get().ntvpSendChatMsg(vpcall, message);
    }

    @Implementation
    protected int ntvpSendFile(int vpcall, String path) {
        return StackServer.get().ntvpSendFile(vpcall, path);
    }

    @Implementation
    protected int ntvpSendMissedCallSMS(String vName, int bc) {
        return StackServer.get().ntvpSendMissedCallSMS(vName, bc);
    }

    @Implementation
    protected int ntvpSendSMSMessage(String vname, int smstype, String message) {
        return StackServer.get().ntvpSendSMSMessage(vname, smstype, message);
    }

    @Implementation
    protected int ntvpSendSMSMessageId(String vname, int smstype, String message, long smsId) {
        return StackServer.get().ntvpSendSMSMessageId(vname, smstype, message, smsId);
    }

    @Implementation
    protected int ntvpServerTransfer(int op, String path, boolean amactive, String vname) {
        return StackServer.get().ntvpServerTransfer(op, path, amactive, vname);
    }

    @Implementation
    protected void ntvpSetAcousticEchoCancellation(int mode) {
        StackServer.get().ntvpSetAcousticEchoCancellation(mode);
    }

    @Implementation
    protected void ntvpSetAcousticEchoSuppression(int mode) {
        StackServer.get().ntvpSetAcousticEchoSuppression(mode);
    }

    @Implementation
    protected int ntvpSetCallDisconnectMessage(int vpcall, String message) {
        return StackServer.get().ntvpSetCallDisconnectMessage(vpcall, message);
    }

    @Implementation
    protected int ntvpSetCallFilePath(int vpcall, String path) {
        return StackServer.get().ntvpSetCallFilePath(vpcall, path);
    }

    @Implementation
    protected int ntvpSetCallText(int vpcall, String message) {
        return StackServer.get().ntvpSetCallText(vpcall, message);
    }

    @Implementation
    protected int ntvpSetCameraRotation(int mode) {
        return StackServer.get().ntvpSetCameraRotation(mode);
    }

    @Implementation
    protected int ntvpSetDefaultLocalFullName(String name) {
        return StackServer.get().ntvpSetDefaultLocalFullName(name);
    }

    @Implementation
    protected void ntvpSetDefaultVideoParameters(long fourcc, long width, long height, long framerate, long quality) {
        StackServer.get().ntvpSetDefaultVideoParameters(fourcc, width, height, framerate, quality);
    }

    @Implementation
    protected int ntvpSetMissedCallBC(int vpcall, int bc) {
        return StackServer.get().ntvpSetMissedCallBC(vpcall, bc);
    }

    @Implementation
    protected int ntvpSetTOS() {
        return StackServer.get().ntvpSetTOS();
    }

    @Implementation
    protected int ntvpSetUserLocation(double latitude, double longitude) {
        return StackServer.get().ntvpSetUserLocation(latitude, longitude);
    }

    @Implementation
    protected void ntvpSetUserStatus(int userstatus) {
        StackServer.get().ntvpSetUserStatus(userstatus);
    }

    @Implementation
    protected int ntvpSetVersion(int osVersion, int version) {
        return StackServer.get().ntvpSetVersion(osVersion, version);
    }

    @Implementation
    protected void ntvpSetVpstackLogPath(String path) {
        StackServer.get().ntvpSetVpstackLogPath(path);
    }

    @Implementation
    protected void ntvpSetVpstackLogType(int logtype) {
        StackServer.get().ntvpSetVpstackLogType(logtype);
    }

    @Implementation
    protected int ntvpSpeaker(int on) {
        return StackServer.get().ntvpSpeaker(on);
    }

    @Implementation
    protected int ntvpStopConference() {
        return StackServer.get().ntvpStopConference();
    }

    @Implementation
    protected int ntvpStopRecordToFile() {
        return StackServer.get().ntvpStopRecordToFile();
    }

    @Implementation
    protected int ntvpStopWAVRecord() {
        return StackServer.get().ntvpStopWAVRecord();
    }

    @Implementation
    protected int ntvpSyncServerTransfer(int op, String path, boolean amactive, String vname) {
        return StackServer.get().ntvpSyncServerTransfer(op, path, amactive, vname);
    }

    @Implementation
    protected int ntvpUserSearch(String name, String country, int flags, int param) {
        return StackServer.get().ntvpUserSearch(name, country, flags, param);
    }

    @Implementation
    protected byte[] ntvpUserSearch2(String name, String country, int flags, int param) {
        return StackServer.get().ntvpUserSearch2(name, country, flags, param);
    }

    @Implementation
    protected int ntvpfreeVideoBuffer(int vpcall) {
        return StackServer.get().ntvpfreeVideoBuffer(vpcall);
    }

    @Implementation
    protected int ntvpfreeVideoBuffers(int idx) {
        return StackServer.get().ntvpfreeVideoBuffers(idx);
    }

    @Implementation
    protected int ntvpgetAddressType(String addr) {
        return StackServer.get().ntvpgetAddressType(addr);
    }

    @Implementation
    protected int ntvpgetVideoBuffer(int vpcall) {
        return StackServer.get().ntvpgetVideoBuffer(vpcall);
    }
}
