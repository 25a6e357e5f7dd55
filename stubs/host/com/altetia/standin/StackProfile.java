package com.altetia.standin;

/**
 * The stack stand-in's part for credit, call forwarding, the own profile.
 */
public class StackProfile extends StackCalls {

    public int ntvpCallForwardingRequest(int op, String number) {
        return 0;
    }

    public int ntvpGetCallCredit() {
        return 0;
    }

    public String ntvpGetCallForwardingNumber() {
        return null;
    }

    public int ntvpGetCallForwardingStatus() {
        return 0;
    }

    public int ntvpGetSMSCredit() {
        return 0;
    }

    public int ntvpQueryAccountInfo() {
        return 0;
    }
}
