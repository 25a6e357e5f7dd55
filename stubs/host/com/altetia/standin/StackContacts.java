package com.altetia.standin;

/**
 * The stack stand-in's part for contact lists, the user directory and its search, photos, prices.
 */
public class StackContacts extends StackCore {

    public byte[] ntvpGetPhoto(String vname) {
        return null;
    }

    public int ntvpGetPrice(String number) {
        return 0;
    }

    public int ntvpNotifyAddedContact(String name, String message) {
        return 0;
    }

    public int ntvpUserSearch(String name, String country, int flags, int param) {
        return 0;
    }

    public byte[] ntvpUserSearch2(String name, String country, int flags, int param) {
        return null;
    }
}
