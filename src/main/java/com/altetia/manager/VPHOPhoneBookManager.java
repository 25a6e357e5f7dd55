/*
 * Keeps a local SQLite table, phonebookcontact, that mirrors the device phone book with one row
 * per number, and lays VPHO contact data (vname, vpho, main, active, picturetime) over the rows
 * whose number matches a VPHO contact. Each query or write takes the database from
 * NativeLib.svpGetDB() and, when it is null, does nothing and returns an empty result, false or 0.
 * insertVPHOPhoneBookFirstTime fills an empty table from PhoneContactUtil and then applies
 * updatePhoneBookContact to every VPHO contact. checkVPHOPhoneBookConsistency later repeats that
 * pass when the counts differ, then compares the device phone book with the table by phonebookid,
 * rebuilding changed ids and inserting new ones. Device data is matched on phonebookid, VPHO data
 * on number, and renames and deletions on vname.
 */
package com.altetia.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.altetia.NativeLib;
import com.altetia.bean.Contact;
import com.altetia.bean.PhoneBookContact;
import com.altetia.util.Log;
import com.altetia.util.PhoneContactUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class VPHOPhoneBookManager {

	/**
	 * Created lazily on the first getInstance call and reused after that.
	 */
	private static VPHOPhoneBookManager vphoPhoneBookManager = null;
	private static final String LOG_TAG="VPHO:VPHOPhoneBookManager";

	public static VPHOPhoneBookManager getInstance() {
		if (vphoPhoneBookManager == null)
			vphoPhoneBookManager = new VPHOPhoneBookManager();
		return vphoPhoneBookManager;

	}

	/**
	 * Retrieves all Phone book contacts from the Sqlite interface
	 */
	public Vector<PhoneBookContact> getPhoneBookContacts(boolean onlyFirstIdentity) {
		SQLiteDatabase db = NativeLib.svpGetDB();
		Cursor c;
		String columns[];
		Vector<PhoneBookContact> allPhoneBookContact = new Vector<PhoneBookContact>();
		
		// The column order fixes the cursor indexes read below: 3 is vpho, 4 is vname, 5 is main,
		// and 8 is active.
		if (db != null) {
			columns = new String[] { "phonebookid", "number", "numbertype",
					"vpho", "vname", "main","firstname","lastname","active","picturetime" };
			
			String selection = null;
			String selectionParameter[] = null;
			String orderBy = "firstname COLLATE NOCASE, lastname COLLATE NOCASE";

			// With the flag set, only rows flagged both main and active are returned. Without it,
			// every row is returned, sorted case-insensitively by first name and then last name.
			if (onlyFirstIdentity == true){
				selection = "main=? AND active=?";
				selectionParameter = new String[] { "1","1" };
			}
			
			c = db.query("phonebookcontact", columns, selection, selectionParameter, null, null,orderBy);
			if (c != null && c.getCount() > 0) {
				while (c.moveToNext()) {
					// The constructor takes its arguments in a different order from the columns:
					// vname (index 4) goes after lastname, and each 0/1 integer column becomes a
					// boolean that is true only for 1.
					PhoneBookContact phonecontact = new PhoneBookContact(
							c.getString(0), 
							c.getString(1), c.getString(2), 
							c.getInt(3) == 1, 
							c.getInt(5) == 1, 
							c.getString(6),
							c.getString(7), 
							c.getString(4),
							c.getInt(8)==1,
							c.getString(9));
					allPhoneBookContact.add(phonecontact);
				}
			}
			if (c != null)
				c.close();
		}
		return allPhoneBookContact;
	}

	/**
	 * Each row is inserted on its own and the per-row result is discarded, so this returns true
	 * even if some inserts fail.
	 */
	public boolean insertPhoneBookContact(Vector<PhoneBookContact> phoneBookContacts){
		for (int index=0;index<phoneBookContacts.size();index++){
			insertPhoneBookContact(phoneBookContacts.get(index));
		}
		return true;
	}
	
	
	/**
	 * Booleans are stored as 1 or 0, matching the ==1 checks on the read side.
	 * SQLiteDatabase.insert returns -1 on failure, so any positive row id means success.
	 */
	public boolean insertPhoneBookContact(PhoneBookContact phoneBookContact) {
		SQLiteDatabase db = NativeLib.svpGetDB();
		if (db != null) {
			ContentValues values = new ContentValues();
			values.put("phonebookid", phoneBookContact.getPhoneBookId());
			values.put("number", phoneBookContact.getNumber());
			values.put("numbertype", phoneBookContact.getNumberType());
			values.put("vpho", phoneBookContact.isVphoContact() ? 1 : 0);
			values.put("vname", phoneBookContact.getvName());
			values.put("main", phoneBookContact.isMain() ? 1 : 0);
			values.put("firstname", phoneBookContact.getFirstName());
			values.put("lastname", phoneBookContact.getLastName());
			values.put("active", phoneBookContact.isActive()?1:0);
			values.put("picturetime",phoneBookContact.getLastPicture());
			long rowid = db.insert("phonebookcontact", null, values);
			if (rowid > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Renames every row that carries this vname and leaves all other rows as they are. The number
	 * of rows changed is discarded.
	 */
	public void updatePhoneBookContactName(String firstname,String lastname,String vname){
		SQLiteDatabase db = NativeLib.svpGetDB();
		if (db != null) {
			ContentValues values = new ContentValues();
			values.put("firstname", firstname);
			values.put("lastname", lastname);
			String table = "phonebookcontact";
			String whereClause = "vname=?";
			String[] whereArgs = { vname };
			db.update(table, values, whereClause, whereArgs);
		}
	}
	
	/**
	 * Get the SQLiteDatabase id of the corresponding number.
	 */
	public ArrayList<Integer> getId(String mobile){
		// Returns the internal id column, not phonebookid, in ascending order, so the first
		// element is the row with the smallest id for that number.
		SQLiteDatabase db = NativeLib.svpGetDB();
		ArrayList<Integer> ids = new ArrayList<Integer>();
		if (db != null) {
			String selectQuery = "SELECT id FROM phonebookcontact WHERE number=? ORDER BY id";
			Cursor cursor = db.rawQuery(selectQuery,new String[]{mobile});
			if (cursor != null	&& cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					ids.add(cursor.getInt(0));
				}
			}
			if (cursor != null)
				cursor.close();
		}
		return ids;
	}
	

	/**
	 * Updates the corresponding contact in the VPHO PhoneBook Table.
	 * Only one entry in the PhoneBook should be part of the vname, that is the main entry.
	 */
	public void updatePhoneBookContact(Contact vphoContact){
		// Without a mobile number there is no row to match, so nothing is changed.
		if (vphoContact==null||TextUtils.isEmpty(vphoContact.getMobilePhone()))
			return;
		
		SQLiteDatabase db = NativeLib.svpGetDB();
		if (db != null) {
			String mobilePhone=vphoContact.getMobilePhone();
			// Clears main on every row that shares a phonebookid with this number. If entry 42
			// holds numbers A and B, updating the contact for A clears main on both rows of 42.
			Vector<String> ids = getPhoneBookId(mobilePhone);
			
			for (int index=0;index<ids.size();index++){
				ContentValues values = new ContentValues();
				values.put("main", 0);
				String table = "phonebookcontact";
				String whereClause = "phonebookid=?";
				String[] whereArgs = { ids.get(index) };
				db.update(table, values, whereClause, whereArgs);
			}
			
			
			//First get the current id which is associated to the mobile phone
			ArrayList<Integer> currentFound=getId(mobilePhone);
			
			//Then update the mobile phone for mains
			ContentValues values = new ContentValues();
			values.put("vname", vphoContact.getVname());
			values.put("vpho", 1);
			values.put("firstname", vphoContact.getFirstName());
			values.put("lastname", vphoContact.getLastName());
			values.put("active",vphoContact.isRegularSymmetric()?1:0);
			values.put("picturetime", vphoContact.getLastPicture());
			
			String[] whereArgs = new String[1];
			long result=-1;
			// The same ContentValues is reused, so only main differs between rows: the row with
			// the smallest id gets main=1 and the rest get 0. result keeps only the count from the
			// last update.
			if (currentFound.size()>0){
				for (int index=0;index<currentFound.size();index++){
					if (index==0){
						values.put("main", 1);
					}
					else{
						values.put("main", 0);
					}
					String whereClause = "id=?";
					whereArgs[0]=""+String.valueOf(currentFound.get(index));
					result=db.update("phonebookcontact", values, whereClause, whereArgs);
				}
			}
			else{
				// getId found no row with this number, so this update normally matches nothing,
				// result stays 0, and the insert below adds the row.
				values.put("main", 1);
				String whereClause = "number=?";
				whereArgs[0] = mobilePhone;
				result=db.update("phonebookcontact", values, whereClause, whereArgs);
			}
			// The new row has a null phonebookid and type "Main". getPhoneBookId skips it, and
			// getNameAndNumbers groups it under the null key.
			if (result<=0){
				insertPhoneBookContact(new PhoneBookContact(null, vphoContact.getMobilePhone(), "Main", true, true, vphoContact.getFullName(), vphoContact.getVname(),vphoContact.isRegularSymmetric(),vphoContact.getLastPicture()));
			}
		}
	}
	
	
	/**
	 * Retrieves the Phone Book Id associated to a phone number.
	 * Note that there might be several, same number associated to several Phone Book entries.
	 */
	public Vector<String> getPhoneBookId(String phoneNumber){

		// Returns one element per matching row whose phonebookid is not empty. If the same id
		// appears on several matching rows, it is repeated.
		SQLiteDatabase db = NativeLib.svpGetDB();
		Cursor c;
		String columns[];
		Vector<String> phoneBookIds = new Vector<String>();

		if (db != null) {
			columns = new String[] { "phonebookid" };
			String selection = "number=?";
			String selectionParameter[] = {phoneNumber};
			String orderBy = null;

			c = db.query("phonebookcontact", columns, selection, selectionParameter, null, null,orderBy);
			if (c != null && c.getCount() > 0) {
				while (c.moveToNext()) {
					if (!TextUtils.isEmpty(c.getString(0)))
						phoneBookIds.add(c.getString(0));
				}
			}
			if (c != null)
				c.close();
		}
		return phoneBookIds;
	}
	
	public Vector<String> getPhoneBookIds(){

		// Same as getPhoneBookId but for the whole table, so an id holding several numbers appears
		// once per number.
		SQLiteDatabase db = NativeLib.svpGetDB();
		Cursor c;
		String columns[];
		Vector<String> phoneBookIds = new Vector<String>();

		if (db != null) {
			columns = new String[] { "phonebookid" };
			String selection = null;
			String selectionParameter[] = null;
			String orderBy = null;

			c = db.query("phonebookcontact", columns, selection, selectionParameter, null, null,orderBy);
			if (c != null && c.getCount() > 0) {
				while (c.moveToNext()) {
					if (!TextUtils.isEmpty(c.getString(0)))
						phoneBookIds.add(c.getString(0));
				}
			}
			if (c != null)
				c.close();
		}
		return phoneBookIds;
	}

	

	public void clearPhoneBookContact(){
		SQLiteDatabase db = NativeLib.svpGetDB();
		if (db!=null){
			// Removes every row. insertVPHOPhoneBookFirstTime will refill the table on its next
			// call, because the count is then 0.
			db.delete("phonebookcontact", null, null);
		}
	}
	
	public int getPhoneBookCount(){
		SQLiteDatabase db = NativeLib.svpGetDB();
		Cursor cursor;
		if (db != null) {
			// Counts the rows by loading a cursor over the full table rather than running a COUNT
			// query.
			cursor=db.query("phonebookcontact", null, null, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				int count=cursor.getCount();
				cursor.close();
				return count;
			}
			if (cursor != null)
				cursor.close();
		}
		return 0;
	}
	
	/**
	 * Runs only while the table is empty and returns true when it did. The logged time is
	 * nanoseconds divided by 1,000,000; for example 250,000,000 ns is logged as 250 ms.
	 */
	public boolean insertVPHOPhoneBookFirstTime(){
		long startTime=System.nanoTime();
		if (getPhoneBookCount()<1){
			// The device rows must be in place before the VPHO pass, because
			// updatePhoneBookContact matches rows by number and inserts a separate row when it
			// finds none.
			insertPhoneBookContact(PhoneContactUtil.getAllPhoneBookContacts());
			if (VPHOContactManager.getInstance().getContactListSize(null)>0){
				ArrayList<Contact> allVPHOContact=VPHOContactManager.getInstance().getContacts((short)0);
				for (int index=0;index<allVPHOContact.size();index++){
					updatePhoneBookContact(allVPHOContact.get(index));
				}
			}
			long endTime=System.nanoTime();
			Log.d(LOG_TAG,"insertFirstTime took:"+(endTime-startTime)/1000000);
			return true;
		}
		return false;
	}
	
	/**
	 * Groups rows by phonebookid, one key per phone book entry and one PhoneBookContact per
	 * number. Within each vector, rows keep the name sort order.
	 */
	public HashMap<String,Vector<PhoneBookContact>> getNameAndNumbers(){
		SQLiteDatabase db = NativeLib.svpGetDB();
		Cursor c;
		String columns[];
		HashMap<String,Vector<PhoneBookContact>> idToPhoneBookContact=new HashMap<String, Vector<PhoneBookContact>>();

		if (db != null) {
			columns = new String[] { "phonebookid", "number", "numbertype",
					"vpho", "vname", "main","firstname","lastname","active","picturetime" };
			String selection = null;
			String selectionParameter[] = null;
			String orderBy = "firstname COLLATE NOCASE, lastname COLLATE NOCASE";

			c = db.query("phonebookcontact", columns, selection, selectionParameter, null, null,orderBy);
			if (c != null && c.getCount() > 0) {
				while (c.moveToNext()) {
					PhoneBookContact phonecontact = new PhoneBookContact(
							c.getString(0), 
							c.getString(1), c.getString(2), 
							c.getInt(3) == 1, 
							c.getInt(5) == 1, 
							c.getString(6),
							c.getString(7), 
							c.getString(4),
							c.getInt(8)==1,
							c.getString(9));
					if (idToPhoneBookContact.containsKey(c.getString(0))){
						idToPhoneBookContact.get(c.getString(0)).add(phonecontact);
					}
					else{
						Vector<PhoneBookContact> allIdentities=new Vector<PhoneBookContact>();
						allIdentities.add(phonecontact);
						idToPhoneBookContact.put(c.getString(0), allIdentities);
					}
				}
			}
			if (c != null)
				c.close();
		}
		return idToPhoneBookContact;
	}
	
	/**
	 * Counts VPHO rows with a non-null vname. It returns -1 when the database is null or no cursor
	 * is returned, so that result only matches a list size of -1.
	 */
	private int getVPHOContactSizeFromPhoneBook(){
		SQLiteDatabase db = NativeLib.svpGetDB();
		
		if (db != null) {
			Cursor c=db.rawQuery("SELECT COUNT(vname) FROM phonebookcontact WHERE vpho=1",null);
			int vphoContactSize=-1;
			if (c != null) {
				if (c.moveToNext()) {
					vphoContactSize=c.getInt(0);
				}
				c.close();
			}
			return vphoContactSize;
		}
		return -1;
	}


	public void checkVPHOPhoneBookConsistency(){
		//Extract VPHO contacts Phone Book and check if size equals VPHO Contact in Folks.
		long startTime=System.nanoTime();
		int vphoContactSize=getVPHOContactSizeFromPhoneBook();
		
		// A differing count triggers a full VPHO pass over every contact, not only the missing
		// ones.
		if (vphoContactSize!=VPHOContactManager.getInstance().getContactListSize(null)){
			if (VPHOContactManager.getInstance().getContactListSize(null)>0){
				ArrayList<Contact> allVPHOContact=VPHOContactManager.getInstance().getContacts((short)0);
				for (int index=0;index<allVPHOContact.size();index++){
					updatePhoneBookContact(allVPHOContact.get(index));
				}
			}
		}
		
		Vector<PhoneBookContact> currentPhoneBookContact=PhoneContactUtil.getAllPhoneBookContacts();
		HashMap<String,Vector<PhoneBookContact>> idToVPHOPhoneBook=getNameAndNumbers();
		
		// For an id already in the table, the entry is unchanged if it equals any stored row for
		// that id. For example, device entry 7 with number A, against stored rows A and B for id
		// 7, is unchanged. Rows whose id is gone from the device book are left in place by this
		// loop.
		for (int index=0;index<currentPhoneBookContact.size();index++){
			PhoneBookContact buffer=currentPhoneBookContact.get(index);
			if (idToVPHOPhoneBook.containsKey(buffer.getPhoneBookId())){
				//PhoneBookId exists ; check if changed
				Vector<PhoneBookContact> availableEntries=idToVPHOPhoneBook.get(buffer.getPhoneBookId());
				boolean isChanged=true;
				for (int bufferIndex=0;bufferIndex<availableEntries.size();bufferIndex++){
					PhoneBookContact currentEntry=availableEntries.get(bufferIndex);
					//currentEntry might have the same phoneBookId but another number
					if (buffer.equals(currentEntry))
						isChanged=false;
				}
				if (isChanged){
					Log.d(LOG_TAG,"checkVPHOPhoneBookConsistency found changes in contact! id:"+buffer.getPhoneBookId()+" name:"+buffer.getFullName()+" numbeR:"+buffer.getNumber());
					updateVPHOPhoneBookConsistency(buffer);
				}
				
			}
			else{
				//It is a new contact. Insert it into phonebook manager.
				Log.d(LOG_TAG,"checkVPHOPhoneBookConsistency found new contacts to be added! id:"+buffer.getPhoneBookId()+" name:"+buffer.getFullName()+" numbeR:"+buffer.getNumber());
				insertPhoneBookContact(buffer);
			}
		}
		long endTime=System.nanoTime();
		Log.d(LOG_TAG,"checkVPHOPhoneBookConsistency took:"+(endTime-startTime)/1000000);
	}
	
	/**
	 * Rebuilds one phone book entry: it reads every number for the id from the device, deletes the
	 * old rows before inserting the new ones so none are doubled, and then reapplies VPHO data for
	 * each number that has a VPHO contact. That last step must come after the insert, since
	 * updatePhoneBookContact looks the rows up by number.
	 */
	private void updateVPHOPhoneBookConsistency(PhoneBookContact phoneBookContact){
		SQLiteDatabase db = NativeLib.svpGetDB();
		if (db!=null){
			Vector<PhoneBookContact> currentPhoneBookEntries=PhoneContactUtil.getPhoneBookContact(phoneBookContact.getPhoneBookId());
			db.delete("phonebookcontact", "phonebookid=?", new String[]{phoneBookContact.getPhoneBookId()});
			insertPhoneBookContact(currentPhoneBookEntries);
			
			for (int index=0;index<currentPhoneBookEntries.size();index++){
				PhoneBookContact buffer=currentPhoneBookEntries.get(index);
				Contact associatedVPHOContact=VPHOContactManager.getInstance().getContactByPhoneNumber(buffer.getNumber());
				if (associatedVPHOContact!=null){
					updatePhoneBookContact(associatedVPHOContact);
				}
			}
		}
	}
	
	public void deleteVPHOContactFromPhoneBook(String vname){
		SQLiteDatabase db = NativeLib.svpGetDB();
		if (db!=null){
			// Removes every row carrying this vname, including the device phone book numbers those
			// rows hold.
			db.delete("phonebookcontact", "vname=?", new String[]{vname});
		}
	}
}
