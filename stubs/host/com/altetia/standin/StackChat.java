package com.altetia.standin;

/**
 * The stack stand-in's part for messages, delivery reports, presence, voice notes.
 */
public class StackChat extends StackContacts {

    public int ntvpAcceptFile(int vpcall) {
        return 0;
    }

    public int ntvpAskOnline(String[] vnumbers) {
        return 0;
    }

    public int ntvpAskOnlineSingle(String vnumber, String userdata) {
        return 0;
    }

    public String[] ntvpGetAskOnlineResult() {
        return null;
    }

    public String ntvpGetChatMessage(int vpcall) {
        return null;
    }

    public int ntvpGetMissedCallsData(int vpcall) {
        return 0;
    }

    public int ntvpGetSMSId(int vpcall) {
        return (int) calls.get(vpcall).smsId;
    }

    public int ntvpGetSMSType(int vpcall) {
        return calls.get(vpcall).smsType;
    }

    public int ntvpRecordWAVFile(String filename, int codec) {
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
        return 0;
    }

    public int ntvpSendSMSMessageId(String vname, int smstype, String message, long smsId) {
        // the contact messages (types 3, 4, 5) are the contact part's: contactMessage says whether it took one
        contactMessage(vname, smstype, message);
        return 0;
    }

    public int ntvpSetMissedCallBC(int vpcall, int bc) {
        return 0;
    }

    public int ntvpStopWAVRecord() {
        return 0;
    }
}
