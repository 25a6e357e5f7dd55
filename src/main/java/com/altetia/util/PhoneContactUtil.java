/*
 * Reads the device contacts provider and turns phone rows into maps or PhoneBookContact lists.
 * getLookUpKeyByNumber resolves a number to a contact lookup key, or to the sentinel
 * "CONTACT_ID_NOT_ASSOCIATED". getPhoneNumberByLookUpKey takes that key back and returns an empty
 * map for the sentinel. The two list builders query the Phone table by contact id, using the
 * application-wide VPHOData.getMe() as context. They pass each number through cleanNumber, with a
 * default code derived from the owner's country.
 */
package com.altetia.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.altetia.VPHOData;
import com.altetia.bean.Country;
import com.altetia.bean.PhoneBookContact;
import com.altetia.manager.VPHOContactManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public class PhoneContactUtil {

	private static final String LOG_TAG = "VPHO:PhoneContactUtil";

	/**
	 * 
	 * @param lookupKey
	 *            lookup key returned from getLookUpKeyByNumber()
	 * @param context
	 *            a context
	 * @return HashMap of phone numbers associated to phone numberType of the
	 *         phone contact. HashMap key is phone numberType and HashMap value
	 *         is actual phone number
	 */

	public static HashMap<String, String> getPhoneNumberByLookUpKey(
			String lookupKey, Context context) {

		HashMap<String, String> phoneNumbers = new HashMap<String, String>();

		// The sentinel is what getLookUpKeyByNumber returns when nothing matched, so no provider
		// query is made for it.
		if (lookupKey.equals("CONTACT_ID_NOT_ASSOCIATED")) {
			return phoneNumbers;
		}

		Uri lookupUri = Uri.withAppendedPath(
				ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
		Uri mPhoneLookupUri = null;
		String[] projection = new String[] { "_id" };
		Cursor cursor1 = null;// Call number from Contact
		String id = "";
		Cursor mContactsCursor = null;
		int phoneType = -1;
		String phoneNbr = "";

		// lookupContact resolves the lookup URI to a current contact URI; null means the key no
		// longer resolves, and the map stays empty.
		mPhoneLookupUri = ContactsContract.Contacts.lookupContact(
				context.getContentResolver(), lookupUri);

		if (mPhoneLookupUri != null) {
			mContactsCursor = context.getContentResolver().query(
					mPhoneLookupUri, projection, null, null, null);

			if (mContactsCursor != null) {
				// Only the first row is read, because a lookup key names one contact; its _ID then
				// filters the Phone table.
				if (mContactsCursor.moveToNext()) {
					id = mContactsCursor
							.getString(mContactsCursor
									.getColumnIndex(ContactsContract.Contacts._ID));

					String selectWhere = ContactsContract.CommonDataKinds.Phone.CONTACT_ID
							+ " = " + id;

					cursor1 = context.getContentResolver().query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null, selectWhere, null, null);

					if (cursor1 != null) {
						while (cursor1.moveToNext()) {
							phoneType = Integer
									.valueOf(cursor1
											.getInt(cursor1
													.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));

							// getTypeLabel turns the numeric TYPE into a localized label;
							// custom-typed numbers all get the label "Custom" passed here.
							String phoneTypeLabel = ContactsContract.CommonDataKinds.Phone
									.getTypeLabel(context.getResources(),
											phoneType, "Custom").toString();
							phoneNbr = cursor1
									.getString(cursor1
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							// Keys are labels, so a second number of the same type is dropped: of
							// two "Mobile" rows only the first one returned is kept.
							if (!phoneNumbers.containsKey(phoneTypeLabel)) {
								phoneNumbers.put(phoneTypeLabel, phoneNbr);
							}
						}
					}

					cursor1.close();

				}

				mContactsCursor.close();
			}
		}

		return phoneNumbers;

	}

	/**
	 * PhoneLookup's filter URI matches the encoded number against stored numbers. When several
	 * contacts match, each row overwrites contactId, so the last row's key wins. Null, empty or
	 * unmatched input yields the sentinel.
	 */
	public static String getLookUpKeyByNumber(Context context, String number) {

		String contactId = "CONTACT_ID_NOT_ASSOCIATED";

		if (number != null && number.length() >= 1) {
			ContentResolver contentResolver = context.getContentResolver();
			Uri uri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(number));
			String[] projection = new String[] {
					ContactsContract.PhoneLookup.DISPLAY_NAME,
					ContactsContract.PhoneLookup.LOOKUP_KEY, };
			Cursor cursor = null;
			cursor = contentResolver
					.query(uri, projection, null, null, null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					
					String contactMatch = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
					
					contactId = cursor.getString(
							cursor.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));
					
					Log.d(LOG_TAG, "contactMatch name: " + contactMatch);
					Log.d(LOG_TAG, "contactMatch id: " + contactId);
					
				}
				cursor.close();
			}

		}
		
		return contactId;
	}

	public static Vector<PhoneBookContact> getAllPhoneBookContacts() {
		Vector<PhoneBookContact> phonenumbers = new Vector<PhoneBookContact>();
		Cursor phones = VPHOData
				.getMe()
				.getContentResolver()
				.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

		if (phones != null) {

			while (phones.moveToNext()) {
				String id = phones.getString(phones
						.getColumnIndex(ContactsContract.Contacts._ID));

				String hasPhone = phones
						.getString(phones
								.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

				String name = phones
						.getString(phones
								.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

				// Contacts without a phone number or without a display name are skipped before any
				// per-contact query.
				if (hasPhone.equals("1") && name != null) {
					Cursor phones2 = VPHOData
							.getMe()
							.getContentResolver()
							.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID
											+ " = " + id, null, null);

					int cntr = 0;
					// Deduplication happens after cleaning. With a default code of "+33", "0612
					// 345" and "+33612345" both become "+33612345" and give one entry.
					HashSet<String> phoneSet = new HashSet<String>();
					while (phones2.moveToNext()) {
						String phoneNumber = phones2
								.getString(phones2
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

						String phoneType = ContactsContract.CommonDataKinds.Phone.getTypeLabel(VPHOData.getMe().getResources(), phones2.getInt(phones2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)), "Custom").toString();
						phoneNumber = cleanNumber(phoneNumber,Country.getPhoneCodeByCountyPrefix(VPHOContactManager.getInstance().getOwnerCountry()));
						if (!phoneSet.contains(phoneNumber)) {
							phoneSet.add(phoneNumber);
							// The fifth argument is true only for the first distinct number of the
							// contact; cntr grows only when a number is kept, so a skipped
							// duplicate never takes it.
							PhoneBookContact phContact = new PhoneBookContact(
									id, phoneNumber, phoneType, false,
									(cntr == 0), name, null, true,
									null);
							phonenumbers.add(phContact);
							cntr++;
						}
					}
					phones2.close();
				}
			}
			phones.close();
		}

		return phonenumbers;
	}

	/**
	 * Same per-contact query as the bulk loader, but numbers are not deduplicated and the name
	 * comes from each Phone row's DISPLAY_NAME. An id with no phone rows yields an empty vector.
	 */
	public static Vector<PhoneBookContact> getPhoneBookContact(String id) {
		Vector<PhoneBookContact> phonenumbers = new Vector<PhoneBookContact>();

		Cursor phones = VPHOData
				.getMe()
				.getContentResolver()
				.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID
								+ " = " + id, null, null);
		int cntr = 0;
		while (phones.moveToNext()) {
			String phoneNumber = phones
					.getString(phones
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

			String phoneType = ContactsContract.CommonDataKinds.Phone
					.getTypeLabel(
							VPHOData.getMe().getResources(),
							phones.getInt(phones
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)),
							"Custom").toString();
			String name = phones
					.getString(phones
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            phoneNumber = cleanNumber(phoneNumber,Country.getPhoneCodeByCountyPrefix(VPHOContactManager.getInstance().getOwnerCountry()));
			PhoneBookContact phContact = new PhoneBookContact(id, phoneNumber,
					phoneType, false, (cntr == 0), name, null, true, null);
			phonenumbers.add(phContact);
			cntr++;
		}
		phones.close();

		return phonenumbers;
	}
	
	/**
	 *  Fully Sanititize the phone Number 
	 * @param phoneNumber
	 * @param defCountryCode
	 */
	public static  String cleanNumber(String phoneNumber, String defCountryCode) {
		// First strips spaces, dashes, slashes and parentheses. Then "00" becomes "+", a single
		// leading "0" is replaced by defCountryCode, and text before an embedded "+" is dropped.
		// Anything still lacking "+" gets defCountryCode prepended. With "+44", "(020) 7946-0000"
		// becomes "02079460000" and then "+442079460000", and "12345" becomes "+4412345".
		String tgtNumber = phoneNumber.replace(" ", "").replace("-", "").replace("/", "").replace("(", "").replace(")", "").trim();
		
		// Any '#' or '*' makes the whole result empty; getAllPhoneBookContacts then keeps at most
		// one such empty entry per contact through its set.
		if (tgtNumber.contains("#")||tgtNumber.contains("*")) {
			return "";
		}
		
		if (tgtNumber.length() > 0) {
			if (tgtNumber.startsWith("00")) {
				tgtNumber = "+" + tgtNumber.substring(2);
			} else if (tgtNumber.charAt(0) == '0') {
				tgtNumber = defCountryCode + tgtNumber.substring(1);
			}
				
			if (!tgtNumber.startsWith("+")) {
				// indexOf finds the first '+', so "tel+331234" becomes "+331234".
				int pos = tgtNumber.indexOf("+");
				if (pos > 0) {
					tgtNumber = tgtNumber.subSequence(pos, tgtNumber.length()).toString();
				}
			}
			
			
			if ((tgtNumber.length() > 0) && tgtNumber.charAt(0) != '+') {
				tgtNumber = defCountryCode + tgtNumber;
			}
		}

		return tgtNumber;
	}
}
