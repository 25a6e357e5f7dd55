/*
 * Keeps the app's contact list in the SQLite table vphocontact, which it gets from
 * NativeLib.svpGetDB, and copies each change to the native layer, the phone book manager and the
 * config store. Contact state is an integer flags column: 0 after an accept, 3 when blocked, 1 or
 * 2 while pending, and 0 or 32 for a regular contact, with 16 or 0 set on the owner row for
 * hidden. The owner's own profile is the row with owner=1. It is cached in a static field, its
 * name, number, country and full name are also kept in config preferences, and when there is no
 * row it falls back to a tab-separated contacts.txt file in the private directory. The export
 * methods write that file's layout (a header line, then the owner, then one line per contact) and
 * the file import methods read it back. Phone-book numbers and Facebook friend ids are synced on a
 * background thread by comparing them against files of ids already sent.
 */
package com.altetia.manager;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.altetia.NativeLib;
import com.altetia.VPHOData;
import com.altetia.bean.Contact;
import com.altetia.constant.VPHOConstant;
import com.altetia.util.BitmapUtil;
import com.altetia.util.FacebookUtil;
import com.altetia.util.StringUtil;
import com.altetia.util.VPHOUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class VPHOContactManager
{
    private static final String LOG_TAG = "VPHO:VPHOContactManager";
    /**
     * Singleton created on the first getInstance call. clearMe resets it, but candidateToAdd and
     * ownerProfile are static and keep their values across a reset.
     */
    private static VPHOContactManager manager;
    /**
     * Filters for getContacts. Each one selects only non-owner rows, narrowed by flags, except
     * CONTACT_ALL, which takes every non-owner row whatever its flags.
     */
    public static final short CONTACT_ALL        = 0;
    public static final short CONTACT_AUTHORIZED = 1;
    public static final short CONTACT_BLOCKED    = 2;
    public static final short CONTACT_UNBLOCKED    = 3;
    public static final short CONTACT_PENDING  = 4;
    /**
     * Lookup modes for getContact. BY_VNAME and BY_PHONE_NUMBER both match the vname column; the
     * latter first passes the input through StringUtil.addVN.
     */
    public static final short BY_VNAME           = 0;
    public static final short BY_VNUMBER         = 1;
    public static final short BY_VNAME_OR_VNUMBER = 2;
    public static final short BY_PHONE_NUMBER 	 = 3;
    /**
     * Config keys that setOwnerProfileToPreferences writes. The getOwner* readers fall back to
     * contacts.txt whenever a key holds an empty string.
     */
    private static final String MY_VNUMBER = "MY_VNUMBER_VPHO";
    private static final String MY_COUNTRY = "MY_COUNTRY_VPHO";
    private static final String MY_FULLNAME = "MY_FULLNAME_VPHO";
    private static final String MY_VNAME = "MY_VNAME_VPHO";
    /**
     * A single pending contact. addCanditate sets it and addCandidateToContactList consumes and
     * clears it. Because it is static, it is shared by every instance.
     */
    private static Contact		candidateToAdd 	= null;
    /**
     * Cache of the owner=1 row. updateOwnerProfile and updateOwnerProfileToServer clear it so the
     * next getOwnerProfile re-reads the database, and setOwnerProfile replaces it directly.
     */
    private static Contact		ownerProfile	= null;
    
    /**
     * Drops only the singleton reference. The next getInstance builds a new manager, while the
     * static candidate and owner caches remain.
     */
    public static void clearMe()
    {
    	manager = null;
    }
    
    public static VPHOContactManager getInstance()
    {
    	if ( manager == null )
    	{
    		manager = new VPHOContactManager();
    	}
    	return manager;
    }
    
    /**
     * isPhoneBook and isFacebook choose which sources to sync. The method returns as soon as the
     * thread starts and reports no result to the caller.
     */
    public void retrieveContactToSync(final boolean isPhoneBook, final boolean isFacebook)
    {
    	// Each call starts a new thread. The phone book runs before Facebook on that same thread,
    	// and only while phone-book sync is switched on in the settings.
    	Thread retrieveContactThread   = new Thread(new Runnable() {
  		      public void run() {
  		        	if ( isPhoneBook && VPHOConfigManager.getConfigBoolean(VPHOData.getMe(), VPHOConfigManager.PHONEBOOK_SYNC, false) )
  		        	{
  		        		retrievePhoneContact();
  		        	}
  		        	if ( isFacebook )
  		        	{
  		        		retrieveFacebookContact();
  		        	}
  		      }});
  		      retrieveContactThread.start();

    }
    
    /**
     * Syncs Facebook friends. Ids already sent are kept one per line in facebook_to_sync.txt. Ids
     * seen for the first time are appended there and also written to facebook_to_syncDiff.txt, and
     * only that diff file is handed to the native layer.
     */
    private void retrieveFacebookContact()
    {
    	// Returns without doing anything unless a Facebook session exists and is valid and the
    	// owner profile has a non-empty facebook id.
    	if ( FacebookUtil.getFacebookMe() == null || !FacebookUtil.getFacebookMe().isSessionValid() || getOwnerProfile().getFacebookId()==null || getOwnerProfile().getFacebookId().equals(""))
    	{
    		return;
    	}
    	//retrieve existing data and save all data
		String contactsToSyncForJNI = VPHOConstant.VPHOPrivateDir+"/facebook_to_sync.txt";
		String contactsToReadFromServer = VPHOConstant.VPHOPrivateDir+"/facebook_to_syncDiff.txt";
		// Holds every id known so far, so each friend id is written at most once, whether it came
		// from the file or from earlier in the same response.
		HashSet<String> contactSet = new HashSet<String>();
		File file = new File(contactsToSyncForJNI);
		// check if the facebook id file exists in private dir
		if ( file.exists() )
		{
			//read existing facebook id 
			try{
				  // Exceptions here are swallowed, so a missing or unreadable file leaves the set
				  // empty and every friend in the response counts as new.
				  FileInputStream fstream = new FileInputStream(contactsToSyncForJNI);
				  // Get the object of DataInputStream
				  DataInputStream in = new DataInputStream(fstream);
				  BufferedReader br = new BufferedReader(new InputStreamReader(in));
				  String strLine;
				  //Read File Line By Line
				  while ((strLine = br.readLine()) != null)   {
					  if ( !contactSet.contains(strLine))
					  {
						  contactSet.add(strLine);
					  }
				  }
				  //Close the input stream
				  in.close();
				}catch (Exception e){//Catch exception if any
				}
		}
		try{
			// Requests me/friends through the Facebook session and expects a JSON object whose
			// "data" array holds objects with an "id" field. A request or parse failure jumps to
			// the catch below, and nothing is sent.
			JSONObject me = new JSONObject(FacebookUtil.getFacebookMe().request("me/friends"));
			JSONArray contactVnames = me.getJSONArray("data");
			String id;
			// Opened in append mode so the known-id list grows across runs. The diff file below is
			// opened without append, so it holds only this run's new ids.
			FileWriter fw = new FileWriter(contactsToSyncForJNI,true); // create file
            BufferedWriter bw = new BufferedWriter(fw);   
            FileWriter fwDiff = new FileWriter(contactsToReadFromServer,false); // create file
            BufferedWriter bwDiff = new BufferedWriter(fwDiff);  
			if(contactVnames!=null){
				for(int i=0;i<contactVnames.length();i++){
					id = contactVnames.getJSONObject(i).getString("id");
					// Example: with "11" and "22" already in the file and a response of 22, 33,
					// 33, only "33" is written, and only once, to both files.
					if ( !contactSet.contains(id) )
					{
						// this id doesn't exist in list
	                  	contactSet.add(id);
	                  	bw.write(id + "\r\n"); 
	                  	bwDiff.write(id + "\r\n"); // this line written for reading from server
					}
				}
			}
			// Both writers are flushed and closed before the diff file's length is checked, so the
			// size test sees everything written.
			bw.flush();
			bwDiff.flush();
			fw.close();
			fwDiff.close();
			File fileDiff = new File(contactsToReadFromServer);
			// An empty diff means there are no new friends, and the native send is skipped.
			if ( fileDiff.exists() && fileDiff.length() > 0 )
			{
				NativeLib.svpSendFacebookContactToServer(contactsToReadFromServer);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
    }
    
    /**
     * Uses the same diff scheme as the Facebook sync, for phone numbers. contactsToSync.txt lists
     * every number already sent, and contactsToSyncDiff.txt receives only the numbers that are new
     * in this pass.
     */
    private void retrievePhoneContact()
    {
    	// Reads only the NUMBER column of every phone entry through the content resolver. If the
    	// cursor is null, nothing is done.
    	Cursor cursor = VPHOData.getMe().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        
        
        if ( cursor != null )
        {
        	String contactsToSyncForJNI = VPHOConstant.VPHOPrivateDir+"/contactsToSync.txt";
        	String contactsToReadFromServer = VPHOConstant.VPHOPrivateDir+"/contactsToSyncDiff.txt";
        	HashSet<String> contactSet = new HashSet<String>();
        	File file = new File(contactsToSyncForJNI);
        	// check if the vnumber file exists in private dir
    		if ( file.exists() )
    		{
    			//read existing vnumber
    			try{
	    			  FileInputStream fstream = new FileInputStream(contactsToSyncForJNI);
	    			  // Get the object of DataInputStream
	    			  DataInputStream in = new DataInputStream(fstream);
	    			  BufferedReader br = new BufferedReader(new InputStreamReader(in));
	    			  String strLine;
	    			  //Read File Line By Line
	    			  while ((strLine = br.readLine()) != null)   {
	    				  // Strips CR and LF characters from each stored line so the set entries
	    				  // compare equal to the normalised numbers built below.
	    				  if ( !contactSet.contains(strLine.replace("\r", "").replace("\n", "")))
	    				  {
	    					  contactSet.add(strLine.replace("\r", "").replace("\n", ""));
	    				  }
	    			  }
	    			  //Close the input stream
	    			  in.close();
    				}catch (Exception e){//Catch exception if any
    				}
    		}
    		// Removes the diff file first so numbers from a previous run are not resent when no
    		// new ones are found.
    		File file1 = new File(contactsToReadFromServer);
    		if ( file1.exists() )
    		{
    			file1.delete();
    		}
    		try
    		{
    			// Despite the names, bw writes the fresh diff file that goes to the server, and
    			// bwDiff appends to the running list kept for the native side.
    			FileWriter fw = new FileWriter(contactsToReadFromServer); // create file
                BufferedWriter bw = new BufferedWriter(fw);   
                FileWriter fwDiff = new FileWriter(contactsToSyncForJNI,true); // create file
                BufferedWriter bwDiff = new BufferedWriter(fwDiff);   
        		// moveToFirst is called only when rows exist. Each pass reads column 0 and then
        		// advances, so count bounds the loop.
        		int        count  = cursor.getCount();
        		if ( count > 0)
        		{
        			cursor.moveToFirst();
        		}
        		for ( int index = 0 ; index < count ; index ++ )
        		{	
        			String buffer = cursor.getString(0);
        			// Null or empty numbers are skipped and are not recorded in either file.
        			if ( buffer != null && buffer.length()>0)
					{
        				// Only '(', ')', spaces and '-' are stripped before the duplicate check; every
        				// other character stays. For example, "(555) 123-4567" becomes
        				// "5551234567".
        				buffer = buffer.replace("(", "");
        				buffer = buffer.replace(")", "");
        				buffer = buffer.replace(" ", "");
        				buffer = buffer.replace("-", "");
        				
						// A number repeated within the same cursor is also caught here, because it
						// is added to the set the first time it is seen.
						if ( !contactSet.contains(buffer) )
						{
							// this vnumber doesn't exist in list
		                  	contactSet.add(buffer);
		                  	bw.write(buffer + "\r\n"); // this line written for reading from server
		                  	bwDiff.write(buffer + "\r\n"); // this line is written for JNI
		                  	
						}
					}
        			cursor.moveToNext();
        		}
        		cursor.close();
        		bw.flush();
        		bwDiff.flush();
        		fw.close();
        		fwDiff.close();
        		// Re-created after the writers are closed so its final length can be read. A diff
        		// with no lines is not sent.
        		file1 = new File(contactsToReadFromServer);
    			// now sending the new numbers to JNI to send to server
        		if ( file1.exists() && file1.length() > 0 )
        		{
        			NativeLib.svpSendPhoneBookToServer(contactsToReadFromServer);
        		}
    		}
    		catch(IOException e)
    		{
    			// An IO failure ends the sync without sending anything.
    			return;
    		}
        }
    }
    
    /**
     * Returns the sum of the seen column over contactlogs, or 0 when no database is open.
     */
    public int checkContactLogsData()
    {
    	int count = 0;
    	SQLiteDatabase db = NativeLib.svpGetDB();
    	if ( db != null )
    	{
           // The aggregate query yields one row, so getCount gives 1 and count is then replaced by
           // the summed value.
           String query = "select sum(seen) from contactlogs";
           Cursor c = db.rawQuery(query, null);
           count = c.getCount();
           if ( count > 0 )
           {
        	   c.moveToFirst();
        	   count = c.getInt(0);
           }
           c.close();
        }
    	return count;
    }
    
    /**
     * Counts the pendingactions rows whose type is '0'. Returns 0 when no database is open.
     */
    public int checkPendingActionsData()
    {
    	int count = 0;
    	SQLiteDatabase db = NativeLib.svpGetDB();
    	if ( db != null )
    	{
    		String query = "select type from pendingactions where type='0'";
    		Cursor c = db.rawQuery(query, null);
    		count = c.getCount();
    		c.close();
    	}
    	return count;
    }
    
    /**
     * Returns {vname, vnumber} from the contactlogs row with seen=1 and the highest id. Returns
     * null when there is no such row or no database. The id column is fetched but not returned.
     */
    public String[] getContactRequestName()
    {
    	SQLiteDatabase db = NativeLib.svpGetDB();
        if ( db != null )
        {
           String query = "select vname,id,vnumber from contactlogs where seen=1 order by id DESC";
           Cursor c = db.rawQuery(query, null);
           String values[] = null;
           if ( c.getCount() > 0 )
           {
        	   c.moveToFirst();
        	   values = new String[2];
        	   values[0] = c.getString(0); //vname
        	   values[1] = c.getString(2); //vnumber
           }
           c.close();
           return values;
        }
    	return null;
    }
    
    /**
     * Returns {vname, type, status} from the pendingactions row with type '0' and the highest id.
     * Returns null when there is no such row or no database.
     */
    public String[] getPendingActions()
    {
    	SQLiteDatabase db = NativeLib.svpGetDB();
        if ( db != null )
        {
           String query = "select vname,type,status from pendingactions where type='0' order by id DESC";
           Cursor c = db.rawQuery(query, null);
           String values[] = null;
           if ( c.getCount() > 0 )
           {
        	   c.moveToFirst();
        	   values = new String[3];
        	   values[0] = c.getString(0); //vname
        	   values[1] = c.getString(1);// type
        	   values[2] = c.getString(2);// status
           }
           c.close();
           return values;
        }
    	return null;
    }
    
    /**
     * Defers an invitation. Sends flags 1 for this vname to the native side, records the vname
     * under is_request_to_add_contact, and logs history event 11. The local flags column is left
     * unchanged.
     */
    public void laterContactInvitation(String vname)
    {
    	NativeLib.svpPartialUpdateContact(vname, 1, getOwnerVName());
    	VPHOConfigManager.setConfigString(VPHOData.getMe(), 
				"is_request_to_add_contact", 
				vname);
		NativeLib.svpHistoryEvent(11, 0l, vname, vname, 100, 0, 0l, 0l, 1, "");
    }
    
    /**
     * Accepting sends an ack and sets the local row to flags 0, which also refreshes the phone
     * book through updateContactProfile. It then copies flags 0 to the native side.
     */
    public void acceptContactInvitation(String vname)
    {
    	NativeLib.svpSendContactAck(vname);
    	ContentValues values = new ContentValues();
		values.put("flags", 0);
		updateContactProfile(values, vname);
    	NativeLib.svpPartialUpdateContact(vname, 0, getOwnerVName());
    	VPHOConfigManager.setConfigString(VPHOData.getMe(), 
				"is_request_to_add_contact", 
				vname);
		NativeLib.svpHistoryEvent(11, 0l, vname, vname, 100, 0, 0l, 0l, 1, "");
    }
    
    /**
     * Makes the same local and native updates as an accept but sends no ack. This is for when the
     * server reports that the other side accepted.
     */
    public void receiveAckFromServer(String vname)
    {
		ContentValues values = new ContentValues();
		values.put("flags", 0);
		updateContactProfile(values, vname);
    	NativeLib.svpPartialUpdateContact(vname, 0, getOwnerVName());
	   	VPHOConfigManager.setConfigString(VPHOData.getMe(), 
				"is_request_to_add_contact", 
				vname);
		NativeLib.svpHistoryEvent(11, 0l, vname, vname, 100, 0, 0l, 0l, 1, "");
    }
    
    /**
     * Rejecting sends a nack and marks the contact as blocked (flags 3) both locally and on the
     * native side. The contact then drops out of the authorized and pending lists and appears in
     * getBlockedContacts.
     */
    public void rejectContactInvitation(String vname)
    {
    	NativeLib.svpSendContactNack(vname);
    	ContentValues values = new ContentValues();
		values.put("flags", 3); // this is blocked state
		updateContactProfile(values, vname);
    	NativeLib.svpPartialUpdateContact(vname, 3, getOwnerVName());
	   	VPHOConfigManager.setConfigString(VPHOData.getMe(), 
				"is_request_to_add_contact", 
				vname);
	   	NativeLib.svpHistoryEvent(11, 0l, vname, vname, 100, 0, 0l, 0l, 1, "");
    }
    
    /**
     * The order matters. The phone book copy is cleared and rebuilt before the native contact
     * fetch starts, and the background phone book and Facebook sync runs last.
     */
    public void updateAndGetContactsFromServer()
    {
		VPHOPhoneBookManager.getInstance().clearPhoneBookContact();
    	VPHOPhoneBookManager.getInstance().getPhoneBookCount();
		VPHOPhoneBookManager.getInstance().insertVPHOPhoneBookFirstTime();
		NativeLib.svpGetContactsFromServer();
		
		// retrieve the contacts to sync for JNI
		retrieveContactToSync(true, true);
    }
    
    /**
     * Blocking also deletes the chat and call history for this vname. A vname with no row is first
     * added as an unknown contact carrying flags 3, without sending contact_added.
     */
    public void blockContact( String vname )
    {
    	if ( TextUtils.isEmpty(vname)) return;
    	// delete chat from db
    	VPHOChatManager.getInstance().deleteChatFromDB(vname);
    	// delete call history from db
    	VPHOCallManager.deleteCallHistoryFromDB(vname);
    	
    	// add this contact to block contact
    	if ( !checkContactExistInDatabase( vname ) ) {
    		Contact contact = new Contact();
    		contact.unknownContact(vname);
    		// Goes through the shared candidate slot, so any candidate that was set earlier but
    		// not yet added is replaced here.
    		addCanditate(contact);
    		// hit flags=3
    		addCandidateToContactList(3, false);
    		VPHOConfigManager.setConfigString(VPHOData.getMe(), 
    				"is_request_to_add_contact", 
    				vname);
    	} else 	{
    		ContentValues values = new ContentValues();
    		values.put("flags", 3);
    		updateContactProfile(values, vname);
	    	// For an existing row, both the local flags and the native copy are set to 3.
	    	NativeLib.svpPartialUpdateContact(vname, 3, getOwnerVName());
    	}
    	
    	// History event 7 is logged in both branches. An empty vname returned earlier and logs
    	// nothing.
    	NativeLib.svpHistoryEvent(7, 0l, vname, vname, 0, 0, 0l, 0l, 0, "");
    }
    
    /**
     * Unblocking sets flags 0 both natively and locally and sends an ack, so the contact counts as
     * authorized again.
     */
    public void unblockContact( String vname )
    {
    	NativeLib.svpPartialUpdateContact(vname, 0, getOwnerVName());
    	NativeLib.svpSendContactAck(vname);
		ContentValues values = new ContentValues();
		values.put("flags", 0);
		updateContactProfile(values, vname);
    	NativeLib.svpHistoryEvent(11, 0l, vname, vname, 100, 0, 0l, 0l, 1, "");
    }
    
    /**
     * Looks the contact up by vname or vnumber to get its vnumber for the native delete. It then
     * removes the local row matching vname and its phone book entry. The native delete runs even
     * when no database is open.
     */
    public void deleteContact( String vname )
    {
    	Contact cont = getContactByVNameOrVnumber(vname);
    	String vNumber = cont.getVnumber();
    	NativeLib.svpPartialDeleteContact(vNumber, vname, getOwnerVName());
    	
    	// remove from contact db
    	SQLiteDatabase db = NativeLib.svpGetDB();
    	if ( db != null )
    	{
    		// deleting from contact db
			String whereClause = "vname=?";
			String[] whereArgs = {vname};
			db.delete("vphocontact", whereClause, whereArgs);
    		
			// deleting from phone book
    		VPHOPhoneBookManager.getInstance().deleteVPHOContactFromPhoneBook(vname);
    	}
    }
    
    /**
     * Treats pending (1, 2) and blocked (3) the same way. isBlockedContact counts only 3.
     */
    public boolean isBlocked(Contact contact)
    {
    	return contact.getFlags() == 3 || contact.getFlags() == 1 || contact.getFlags() == 2;
    }
    
    public Contact getContactByVName(String vname)
    {
    	return getContact(vname, BY_VNAME);
    }
    
    public Contact getContactByVNameOrVnumber(String vname)
    {
    	return getContact(vname, BY_VNAME_OR_VNUMBER);
    }
    
    public Contact getContactByPhoneNumber(String phoneNumber)
    {
    	return getContact(phoneNumber, BY_PHONE_NUMBER);
    }
    
    /**
     * Returns the first matching vphocontact row as a Contact. Returns null when vname is null, no
     * database is open, or nothing matches. A how value outside the four BY_ modes leaves the
     * selection empty and selectionArgs null.
     */
    public Contact getContact( String vname , short how )
    {
    	Contact	contact		= null;
    	
    	if ( vname != null )
    	{
	    	SQLiteDatabase db = NativeLib.svpGetDB();
	        if ( db != null )
	        {
	            // Column positions are fixed by this array: 14 is flags, read as an int, and 18
	            // and 19 are the local names that the loop below prefers.
	            String[] columns = new String[] { "vname", "vnumber", "firstname",
	            		"lastname",	"email", "country", "state",
	            		"city", "birthday", "gender", "homephone",
	            		"officephone", "mobilephone", "picturetime",
	            		"flags", "facebookid", "twitterid", "gmailid", "localfirstname", "locallastname" };
	            String 	selection 	= "";
	            String[] selectionArgs = null;
	            switch ( how )
	            {
	                case BY_VNAME:
	                    selection 		= "vname=?";
	                    selectionArgs 	= new String[] { vname };
	                    break;
	                    
	                case BY_VNUMBER:
	                    selection 		= "vnumber=?";
	                    selectionArgs 	= new String[] { vname };
	                    break;
	                    
	                case BY_VNAME_OR_VNUMBER:
	                    selection 		= "vname=? OR vnumber=?";
	                    selectionArgs 	= new String[] { vname , vname };
	                    break;
	                    
	                case BY_PHONE_NUMBER:
	                    selection 		= "vname=?";
	                    selectionArgs 	= new String[] { StringUtil.addVN(vname) };
	                    break;
	            }
	            Cursor cursor = db.query("vphocontact", columns, selection, selectionArgs, null, null, null);
	            if ( cursor != null )
	            {
	                if ( cursor.getCount() > 0 )
	                {
	                	// Only the first row is used, and break ends the loop once it is built.
	                	while ( cursor.moveToNext() ) {
		                    String firstName = cursor.getString(18); //local first name
		                    String lastName = cursor.getString(19); //local last name
	                		// A local name set through setContactLocalName takes priority. For
	                		// example, localfirstname "Bob" is used over firstname "Robert", while
	                		// an empty local name falls back to the server value.
	                		if ( firstName == null || firstName.length() <= 0 )
		                    {
		                    	firstName = cursor.getString(2); //first name
		                    }
	                		if ( lastName == null || lastName.length() <= 0 )
		                    {
		                    	lastName = cursor.getString(3); //last name
		                    }
		                    // The last constructor argument is null here because dateadded is not
		                    // fetched. getContacts passes it.
		                    contact = new Contact( cursor.getString(0), cursor.getString(1), firstName,
		                								   lastName, cursor.getString(4), cursor.getString(5),
		                								   cursor.getString(6), cursor.getString(7), cursor.getString(8),
		                								   cursor.getString(9), cursor.getString(10), cursor.getString(11),
		                								   cursor.getString(12), cursor.getString(13), cursor.getInt(14),
		                								   cursor.getString(15), cursor.getString(16), cursor.getString(17), null );
		                    break;
	                	}
	                }
	                
	                cursor.close();
	            }
	        }
    	}
    	
    	return contact;
    }
    
    /**
     * Builds the list for one CONTACT_ filter and sorts it with Contact's natural ordering. Each
     * of the five known filters excludes the owner row. Returns an empty list, not null, when
     * there is no database or no rows.
     */
    public ArrayList<Contact> getContacts( short what )
    {
    	SQLiteDatabase db = NativeLib.svpGetDB();
        ArrayList<Contact> contactList	= new ArrayList<Contact>();
        
        if ( db != null )
        {
            String[] columns = new String[] { "vname", "vnumber", "firstname",
            		"lastname",	"email", "country", "state",
            		"city", "birthday", "gender", "homephone",
            		"officephone", "mobilephone", "picturetime",
            		"flags", "facebookid", "twitterid", "gmailid", "localfirstname", "locallastname", "dateadded" };
            // Stays null for an unknown filter. A null selection adds no WHERE clause, so every
            // row is returned, including the owner.
            String 	selection 	= null;
            switch ( what )
            {
                case CONTACT_ALL:
                    selection 		= "owner=0";
                    break;
                    
                case CONTACT_AUTHORIZED:
                    // Authorized means any flags value other than 1, 2 and 3, for example 0 or 32.
                    selection 		= "owner=0 AND flags != 2 AND flags != 1 AND flags != 3";
                    break;
                    
                case CONTACT_BLOCKED:
                    selection 		= "owner=0 AND flags=3";
                    break;
                    
                case CONTACT_UNBLOCKED:
                    selection 		= "owner=0 AND flags !=3";
                    break;
                case CONTACT_PENDING:
                    selection 		= "owner=0 AND (flags = 1 OR flags = 2)";
                    break;
            }
            Cursor cursor = db.query("vphocontact", columns, selection, null, null, null, null);
            if ( cursor != null )
            {
                if ( cursor.getCount() > 0 )
                {
                    contactList = new ArrayList<Contact>(cursor.getCount());
                    while ( cursor.moveToNext() )
                    {
                    	String firstName = cursor.getString(18); //local first name
                    	String lastName = cursor.getString(19); //local last name
                    	if ( firstName == null || firstName.length() <= 0 )
                    	{
                    		firstName = cursor.getString(2); //first name
                    	}
                    	if ( lastName == null || lastName.length() <= 0 )
                    	{
                    		lastName = cursor.getString(3); //last name
                    	}
                        Contact contact = new Contact( cursor.getString(0), cursor.getString(1), firstName,
                   								   lastName, cursor.getString(4), cursor.getString(5),
               								   cursor.getString(6), cursor.getString(7), cursor.getString(8),
               								   cursor.getString(9), cursor.getString(10), cursor.getString(11),
               								   cursor.getString(12), cursor.getString(13), cursor.getInt(14),
               								   cursor.getString(15), cursor.getString(16), cursor.getString(17), cursor.getString(20) );
                                
                        contactList.add(contact);
                    }
                    // Sorting relies on Contact being Comparable, so the order is whatever its
                    // compareTo defines.
                    Collections.sort(contactList);
                }
                cursor.close();
            }
        }
        return contactList;
    }
    
    /**
     * Only stores the reference. Nothing is written until addCandidateToContactList runs.
     */
    public void addCanditate( Contact candidate )
    {
    	candidateToAdd = candidate;
    }
    
    // this function adds the candidate with specified flags and optionally sends contact_added to server
    public void addCandidateToContactList(int flags , boolean sendContactAdded )
    {
    	 // Does nothing when no candidate is set. Otherwise the slot is always cleared, whether
    	 // the candidate was the owner, was already present, or was newly inserted.
    	 if ( candidateToAdd != null )
         {
    		String curVname = getOwnerVName();
            // A candidate carrying the owner's own vname is dropped without touching the database.
            if( candidateToAdd.getVname().equals(curVname) ){
             candidateToAdd=null;   
            }else{
	    		 boolean isExist = false;
	    		 isExist = checkContactExistInDatabase(candidateToAdd.getVname());
	    		 // An existing row is left untouched with its current flags, and no native calls
	    		 // are made.
	    		 if ( !isExist )
	    		 {
	    			 candidateToAdd.setFlags(flags);
	    			 // Inserting can show a new-contact notification and update the phone book
	    			 // before the native calls below run.
	    			 insertContactToDatabase(candidateToAdd,false);
	    			 if ( sendContactAdded )
	    			 {
	    				 NativeLib.svpSendContactAdded(candidateToAdd.getVname());   
	    			 }
	    			 NativeLib.svpPartialUpdateContact(candidateToAdd.getVname(), flags, getOwnerVName());
	    		 }
	    		 candidateToAdd = null;   
            }
         }
    }
    
    /**
     * Returns the pending candidate without clearing the slot.
     */
    public Contact getCurrentCandidateToAdd(Application application)
    {
    	return candidateToAdd;
    }
    
    /**
     * Passes the file path and vname straight to the native friend-contacts request.
     */
    public void getFriendContactAsync(String filePath,String vName)
    {
    	NativeLib.svpGetFriendContacts(filePath,vName);
    }
    
    /**
     * Returns the cached owner when one is set; otherwise it reads the first owner=1 row and
     * caches it. With no such row or no database, it falls back to getOwnerProfileFromFile, which
     * can return an empty Contact when contacts.txt has no owner line.
     */
    public Contact getOwnerProfile()
    {
    	if ( ownerProfile != null )
    	{
    		return ownerProfile;
    	}
    	else
    	{
	    	SQLiteDatabase db = NativeLib.svpGetDB();
    		Contact		contact	= null;
	        if ( db != null )
	        {
	            // Unlike getContact, this reads no local name columns, so the owner's firstname
	            // and lastname are used as stored.
	            String[] columns = new String[] { "vname", "vnumber", "firstname",
	            		"lastname",	"email", "country", "state",
	            		"city", "birthday", "gender", "homephone",
	            		"officephone", "mobilephone", "picturetime",
	            		"flags", "facebookid", "twitterid", "gmailid" };
	            String 	selection 	= "owner=1";
	
	            Cursor cursor = db.query("vphocontact", columns, selection, null, null, null, null);
	            if ( cursor != null && cursor.getCount() > 0 )
	            {
                	while ( cursor.moveToNext() ) {
	                    contact = new Contact( cursor.getString(0), cursor.getString(1), cursor.getString(2),
	                								   cursor.getString(3), cursor.getString(4), cursor.getString(5),
	                								   cursor.getString(6), cursor.getString(7), cursor.getString(8),
	                								   cursor.getString(9), cursor.getString(10), cursor.getString(11),
	                								   cursor.getString(12), cursor.getString(13), cursor.getInt(14),
	                								   cursor.getString(15), cursor.getString(16), cursor.getString(17), null );
	                    ownerProfile = contact;
	                    break;
                	}
	                cursor.close();
	            }
	            else
	            {
	            	if ( cursor != null )
	            	{
	            		cursor.close();
	            	}
	            	// no owner row in DB, getting the default owner profile from file
	            	contact = getOwnerProfileFromFile();
	            }
	        }
	        else
	        {
	        	// getting the default owner profile from file
	        	contact = getOwnerProfileFromFile();
	        }
	        return contact;
    	}
    }
    
    /**
     * Checks the preference first and the file second. An empty MY_VNAME triggers a read of
     * contacts.txt, which can also store that owner into preferences and the database.
     */
    public String getOwnerVName()
    {
    	String vname = VPHOConfigManager.getConfigString(VPHOData.getMe(), MY_VNAME, "");
    	if ( vname.length() < 1 )
    	{
    		vname = getOwnerProfileFromFile().getVname();
    	}
    	
    	return vname;
    }
    
    /**
     * Uses the same preference-then-file lookup as getOwnerVName, for MY_COUNTRY.
     */
    public String getOwnerCountry()
    {
    	String country = VPHOConfigManager.getConfigString(VPHOData.getMe(), MY_COUNTRY, "");
    	if ( country.length() < 1 )
    	{
    		country = getOwnerProfileFromFile().getCountry();
    	}
    	
    	return country;
    }
    
    /**
     * Uses the same lookup for MY_FULLNAME. setOwnerName stores this key as the first and last
     * names joined by one space.
     */
    public String getOwnerFullName()
    {
    	String fullName = VPHOConfigManager.getConfigString(VPHOData.getMe(), MY_FULLNAME, "");
    	if ( fullName.length() < 1 )
    	{
    		fullName = getOwnerProfileFromFile().getFullName();
    	}
    	
    	return fullName;
    }
    public ArrayList<Contact> getUnblockedContacts()
    {
    	return getContacts( CONTACT_UNBLOCKED );
    }

    public ArrayList<Contact> getBlockedContacts()
    {
    	return getContacts( CONTACT_BLOCKED );
    }
    
    public ArrayList<Contact> getPendingContacts()
    {
    	return getContacts( CONTACT_PENDING );
    }
    
    public ArrayList<Contact> getAuthorizedContacts()
    {
    	return getContacts( CONTACT_AUTHORIZED );
    }
    
    /**
     * Approved means a non-owner row with flags 0 or 32. The -1 that getContactListSize returns
     * without a database also gives false.
     */
    public boolean isApprovedContactAvailable()
    {
    	String whereClause = "owner='0' AND (flags = '0' OR flags = '32')";
    	
    	return getContactListSize( whereClause ) > 0? true : false;
    }
    
    /**
     * where is passed unchanged as the SQL WHERE clause. Returns the row count, or -1 when there
     * is no database or no cursor.
     */
    public int getContactListSize( String where )
    {
    	int 	size	= -1; 
    	SQLiteDatabase db = NativeLib.svpGetDB();
        if ( db != null )
        {
            String[] columns = new String[] { "vname" };
            Cursor cursor = db.query("vphocontact", columns, where,
            						 null, null, null, null);
            if ( cursor != null )
            {
            	size = cursor.getCount();
            	cursor.close();
            }
        }
        
        return size;
    }
    
    /**
     * Asks the native side for transfer type 10 with an empty path, deletes the current picture
     * file named vname_picturetime.jpeg, and then blanks picturetime in the owner row.
     */
    public void setOwnerDefaultPicture()
    {
		NativeLib.svpServerTransfer(10, "", true, "");
		File file =
                  new File( VPHOConstant.VPHOPrivateDir + "/" + "VPHOFiles" + "/" + getOwnerVName() +
                  		"_" + getOwnerProfile().getLastPicture() + ".jpeg" );
		if ( file.exists() )
		{
			file.delete();
		}
	    ContentValues values = new ContentValues();
    	values.put("picturetime", "");
    	updateOwnerProfile(values);
    }
    /**
     * Saves the bitmap under a timestamped name. Only if that save succeeds is the old file
     * deleted, the new one sent with transfer type 10, and picturetime set to the new stamp. On
     * failure nothing else changes.
     */
    public boolean setOwnerPicture(Bitmap bitmap)
    {
    	 String            fileName  = "";
    	 boolean			result;

                 // kk is the hour field running from 1 to 24, so a picture taken in the first hour
                 // after midnight gets 24, not 00, in its stamp.
                 SimpleDateFormat sdf_today = new SimpleDateFormat( "yyyyMMddkkmmss" );
                 String            image_date = sdf_today.format( new Date() );
                 
                 fileName = VPHOConstant.VPHOPrivateDir + "/" + "VPHOFiles" + "/" + getOwnerVName() +
                		"_" + image_date + ".jpeg";
                 result = BitmapUtil.saveBitmapToFile(bitmap, fileName);

                 if (result == true ) {
	                	// Built from getOwnerProfile before picturetime changes, so it names the
	                	// previous picture. Deletion happens only after the new file exists.
	                	File file =
	                                  new File( VPHOConstant.VPHOPrivateDir + "/" + "VPHOFiles" + "/" + getOwnerVName() +
	                                		  	"_" + getOwnerProfile().getLastPicture() + ".jpeg" );
	                	// delete the previous picture
	                	if ( file.exists() )
	                	{
	                		file.delete();
	                	}
	                	NativeLib.svpServerTransfer(10, fileName, true, "");
	                    ContentValues values = new ContentValues();
	                    values.put("picturetime", image_date);
	                    updateOwnerProfile(values);
                 }  
    	return result;
    }
    
    /**
     * hide gives flags 16, otherwise 0. The native copy is updated first, then the owner row, and
     * the database result is returned.
     */
    public boolean setOwnerHidden(boolean hide)
    {
    	int flags = hide == true ? 16 : 0;
    	NativeLib.svpPartialUpdateContact(getOwnerVName(), flags, getOwnerVName());
    	ContentValues values = new ContentValues();
    	values.put("flags", flags );
    	// updating in DB
    	return updateOwnerProfile(values);
    }
    
    /**
     * Updates only the owner=1 row and returns false when there is no DB or no row changed. The
     * cached ownerProfile is dropped, so the next read sees the change.
     */
    public boolean updateOwnerProfile(ContentValues values)
    {
    	boolean result = true;
    	SQLiteDatabase db = NativeLib.svpGetDB();
        if ( db != null )
        {
        	// updating in DB
        	String whereClause = "owner=?";
        	String whereArgs[] = {"1"};
    		int count = db.update("vphocontact", values, whereClause, whereArgs);
    		ownerProfile = null;
        	if ( count <= 0 )
        	{
        		result = false;
        	}
        } 
        else
        {
        	result = false;
        }
        return result;
    }
    
    /**
     * Writes values to the row with this vname and returns true only if a row changed. On success,
     * the phone book copy is refreshed from the row re-read by vname or vnumber.
     */
    public boolean updateContactProfile(ContentValues values, String vname)
    {
    	boolean result = true;
    	
    	SQLiteDatabase db = NativeLib.svpGetDB();
    	long count = 0;
        if ( db != null )
        {
        	String whereClause = "vname=?";
        	String whereArgs[] = {vname};
    		count = db.update("vphocontact", values, whereClause, whereArgs);
    		if ( count > 0 )
    		{
    			// update phone book as well
    			VPHOPhoneBookManager.getInstance().updatePhoneBookContact(getContactByVNameOrVnumber(vname));
    		}
        }
        
        return count > 0 ? result : false ;
    }
    
    
    /**
     * Inserts or updates the row for the contact's vname with every profile field. An update
     * leaves dateadded and the local name columns unchanged, since values does not include them.
     * Returns false when there is no database or no row is affected.
     */
    public boolean insertContactToDatabase( Contact contact, boolean owner,boolean isFirstTime)
    {
    	boolean result = true;
    	SQLiteDatabase db = NativeLib.svpGetDB();
        if ( db != null )
        {
        	ContentValues values = new ContentValues();
        	values.put("owner", 	owner ? 1 : 0 );
        	values.put("vname", 	contact.getVname());
        	values.put("vnumber", 	contact.getVnumber());
        	values.put("firstname",	contact.getFirstName());
        	values.put("lastname",	contact.getLastName());
        	values.put("email",		contact.getEMail());
        	values.put("country", 	contact.getCountry());
        	values.put("state", 	contact.getState());
        	values.put("city", 		contact.getCity());
        	values.put("birthday", 	contact.getBirthday());
        	values.put("gender", 	contact.getGender());
        	values.put("homephone", contact.getHomePhone());
        	values.put("officephone", 	contact.getOfficePhone());
        	values.put("mobilephone", 	contact.getMobilePhone());
        	values.put("picturetime", contact.getLastPicture());
        	values.put("flags", 	contact.getFlags());
        	values.put("facebookid", contact.getFacebookId());
        	values.put("twitterid", contact.getTwitterId());
        	values.put("gmailid", 	contact.getGmailId());
        	long count = 0;
        	// insert a new contact or update the existing one
        	if ( !checkContactExistInDatabase(contact.getVname()) )
        	{
        		// Sign-up time in milliseconds. A missing key gives -1, which makes the elapsed
        		// time huge, so the contact always falls past the window below.
        		long timeWhenRegister = VPHOConfigManager.getConfigLong(VPHOData.getMe(), "DATE_WHEN_SINGUP", -1l);
        		boolean afterSomeTimeFromRegistration = false;
        		long currentMillis = System.currentTimeMillis();
        		// Whole seconds since sign-up. For example, sign-up at 1,000,000 ms and now at
        		// 1,150,000 ms gives 150, which is inside the 300-second window; now at 1,400,000
        		// ms gives 400, which is outside.
        		long diff = Math.round((currentMillis-timeWhenRegister)/1000l);
        		// within 300 seconds of sign up, contacts are stored with dateadded 0 and no notification
        		if ( diff < 300l )
        		{
        			afterSomeTimeFromRegistration = true;
        		}
        		else
        		{
        			afterSomeTimeFromRegistration = false;
        		}
        		values.put("dateadded", String.valueOf(afterSomeTimeFromRegistration ? 0l : System.currentTimeMillis()));
    			
    			// A notification needs all three conditions: outside the window, a regular contact
    			// according to Contact.isRegularSymmetric, and a non-null NativeLib.sActiveFrame.
    			if ( !afterSomeTimeFromRegistration && contact.isRegularSymmetric() &&
    					NativeLib.sActiveFrame != null )
    			{
    				VPHOData.getMe().displayNewContactNotification(contact.getFullName());
    			}
    			// CONFLICT_REPLACE makes a clash on a unique column replace the old row instead of
    			// failing.
    			count = db.insertWithOnConflict("vphocontact", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    		}
        	else
        	{
	        	String whereClause = "vname=?";
	        	String whereArgs[] = {contact.getVname()};
        		count = db.updateWithOnConflict("vphocontact", values, whereClause, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
        	}
        	// Owner rows never reach the phone book, and of the other rows only regular contacts
        	// do. The rest are skipped even when the write succeeds.
        	if ( !owner && contact.isRegularSymmetric() )
        	{
        		VPHOPhoneBookManager.getInstance().updatePhoneBookContact(contact);
        	}
        	
        	// Insert returns a row id (-1 on failure) and update returns a row count. A value of 0
        	// or less from either counts as failure.
        	if ( count <= 0 )
         	{
         		result = false;
         	}
        } 
        else
        {
        	result = false;
        }
        
        return result;
    }
    
    /**
     * Writes preferences first, then the static cache, then the owner=1 row. The cache is set even
     * if the database write fails.
     */
    public boolean setOwnerProfile( Contact contact )
    {
    	setOwnerProfileToPreferences(contact);
    	ownerProfile = contact;
    	// owner = true
    	return insertContactToDatabase( contact, true,true );
    }
    
    /**
     * The full name stored here comes from Contact.getFullName. setOwnerName later overwrites it
     * with "first last".
     */
    public void setOwnerProfileToPreferences( Contact contact )
    {
    	VPHOConfigManager.setConfigString(VPHOData.getMe(), MY_VNAME, contact.getVname());
    	VPHOConfigManager.setConfigString(VPHOData.getMe(), MY_VNUMBER, contact.getVnumber());
    	VPHOConfigManager.setConfigString(VPHOData.getMe(), MY_COUNTRY, contact.getCountry());
    	VPHOConfigManager.setConfigString(VPHOData.getMe(), MY_FULLNAME, contact.getFullName());
    }
    
    /**
     * Non-owner insert. isFirstTime is passed through unchanged.
     */
    public boolean insertContactToDatabase( Contact contact ,boolean isFirstTime)
    {
    	return insertContactToDatabase( contact, false, isFirstTime);
    }
    
    
    /**
     * Returns true only when a database is open and at least one row has this vname.
     */
    public boolean checkContactExistInDatabase( String vname )
    {
    	boolean result = true;
    	
    	SQLiteDatabase db = NativeLib.svpGetDB();
        if ( db != null )
        {
        	String query =
                    "SELECT vname FROM vphocontact" +
                      " WHERE vname=?";
             Cursor c = db.rawQuery( query, new String[] { vname } );
             if ( c == null || c.getCount() <= 0 )
             {
            	 result = false;    
             }
             
             c.close();
        }
        else
        {
        	result = false;
        }
        
        return result;
    }

	/**
	 * synchronized makes concurrent callers on this instance wait for one another while the native
	 * fetch is requested.
	 */
	public synchronized void getContactListFromServerSync()
	{
		NativeLib.svpGetContactsFromServer();
	}

	// exportsContactToFile
	public int exportsContactToFile(String fileName)
	{
		// Writes contacts.txt, or the named file, in the private directory: a tab-separated
		// header, then the owner line, then one line per non-owner contact, each ending in CRLF.
		// Returns 0 on success, 1 if the file cannot be opened, and 2 on other IO errors.
		Writer out;
		int iResult;
		String strFilePath;

		iResult = 0;

		if (fileName.equals("")){
			fileName="contacts.txt";
		}
		
		strFilePath = VPHOConstant.VPHOPrivateDir + "/" + fileName;

		// Write to file using the UTF-8 character set.
		try {
			out = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(strFilePath), "UTF-8"));
			out.write(
					"Vname\t"
							+ "Vnumber\t"
							+ "First Name\t"
							+ "Last Name\t"
							+ "E-Mail address\t"
							+ "Country\t"
							+ "State\t"
							+ "City\t"
							+ "Birthday\t"
							+ "Gender\t"
							+ "Home Phone\t"
							+ "Office Phone\t"
							+ "Mobile Phone\t"
							+ "Picture time\t"
							+ "Flags\t"
							+ "Facebook id\t"
							+ "Twitter id\t"
							+ "Gmail id"
							
							+ "\r\n");

			Contact	mCurProfile = getOwnerProfile();

			// Java string concatenation writes a null field as the text null. This column order is
			// the one getContactsFromFiles and getOwnerProfileFromFile read by position.
			out.write(mCurProfile.getVname() + "\t" + mCurProfile.getVnumber()
					+ "\t" +

					mCurProfile.getFirstName() + "\t"
					+ mCurProfile.getLastName() + "\t"
					+ mCurProfile.getEMail() + "\t" +

					mCurProfile.getCountry() + "\t" + mCurProfile.getState()
					+ "\t" + mCurProfile.getCity() + "\t" +

					mCurProfile.getBirthday() + "\t" + mCurProfile.getGender()
					+ "\t" + mCurProfile.getHomePhone() + "\t" +

					mCurProfile.getOfficePhone() + "\t"
					+ mCurProfile.getMobilePhone()

					+ "\t" + mCurProfile.getLastPicture() + "\t"
					+ mCurProfile.getFlags() + "\t"
					+ mCurProfile.getFacebookId() + "\t"
					+ mCurProfile.getTwitterId() + "\t"
					+ mCurProfile.getGmailId()
					+ 

					"\r\n");

			// Uses the CONTACT_ALL filter, so the list is sorted and leaves out the owner, whose
			// line is already written above.
			ArrayList<Contact> mCurrentContactList = getContacts(CONTACT_ALL);
			int i;

			for (i = 0; i < mCurrentContactList.size(); i++) {

				out
						.write(mCurrentContactList.get(i).getVname()
								+ "\t"
								+ mCurrentContactList.get(i).getVnumber()
								+ "\t" +

								mCurrentContactList.get(i).getFirstName() + "\t"
								+ mCurrentContactList.get(i).getLastName()
								+ "\t"
								+ mCurrentContactList.get(i).getEMail() + "\t" +

								mCurrentContactList.get(i).getCountry() + "\t"
								+ mCurrentContactList.get(i).getState() + "\t"
								+ mCurrentContactList.get(i).getCity() + "\t" +

								mCurrentContactList.get(i).getBirthday() + "\t"
								+ mCurrentContactList.get(i).getGender() + "\t"
								+ mCurrentContactList.get(i).getHomePhone() + "\t" +

								mCurrentContactList.get(i).getOfficePhone() + "\t"
								+ mCurrentContactList.get(i).getMobilePhone()

								+ "\t"
								+ mCurrentContactList.get(i).getLastPicture()
								+ "\t" + mCurrentContactList.get(i).getFlags()
								+ "\t" + mCurrentContactList.get(i).getFacebookId()
								+ "\t" + mCurrentContactList.get(i).getTwitterId()
								+ "\t" + mCurrentContactList.get(i).getGmailId()
								
								+ 

								"\r\n");
			}

			out.close();
		} catch (FileNotFoundException ex) {
			System.out.println("FileNotFoundException : " + ex);
			iResult = 1;
		} catch (IOException ioe) {
			System.out.println("IOException : " + ioe);
			iResult = 2;
		}

		return iResult;
	}
	
	public int exportOwnerProfileToFile(String fileName)
	{
		// Uses the same layout as the full export but writes only the header and owner lines, to
		// partialcontacts.txt by default. updateOwnerProfileToServer calls it before the native
		// profile update.
		Writer out;
		int iResult;
		String strFilePath;

		iResult = 0;

		if (fileName.equals("")){
			fileName="partialcontacts.txt";
		}
		
		strFilePath = VPHOConstant.VPHOPrivateDir + "/" + fileName;

		// Write to file using the UTF-8 character set.
		try {
			out = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(strFilePath), "UTF-8"));
			out.write(
					"Vname\t"
							+ "Vnumber\t"
							+ "First Name\t"
							+ "Last Name\t"
							+ "E-Mail address\t"
							+ "Country\t"
							+ "State\t"
							+ "City\t"
							+ "Birthday\t"
							+ "Gender\t"
							+ "Home Phone\t"
							+ "Office Phone\t"
							+ "Mobile Phone\t"
							+ "Picture time\t"
							+ "Flags\t"
							+ "Facebook id\t"
							+ "Twitter id\t"
							+ "Gmail id"
							
							+ "\r\n");

			Contact	mCurProfile = getOwnerProfile();

			out.write(mCurProfile.getVname() + "\t" + mCurProfile.getVnumber()
					+ "\t" +

					mCurProfile.getFirstName() + "\t"
					+ mCurProfile.getLastName() + "\t"
					+ mCurProfile.getEMail() + "\t" +

					mCurProfile.getCountry() + "\t" + mCurProfile.getState()
					+ "\t" + mCurProfile.getCity() + "\t" +

					mCurProfile.getBirthday() + "\t" + mCurProfile.getGender()
					+ "\t" + mCurProfile.getHomePhone() + "\t" +

					mCurProfile.getOfficePhone() + "\t"
					+ mCurProfile.getMobilePhone()

					+ "\t" + mCurProfile.getLastPicture() + "\t"
					+ mCurProfile.getFlags() + "\t"
					+ mCurProfile.getFacebookId() + "\t"
					+ mCurProfile.getTwitterId() + "\t"
					+ mCurProfile.getGmailId()
					+ 

					"\r\n");

			out.close();
		} catch (FileNotFoundException ex) {
			System.out.println("FileNotFoundException : " + ex);
			iResult = 1;
		} catch (IOException ioe) {
			System.out.println("IOException : " + ioe);
			iResult = 2;
		}

		return iResult;
	}
	
	// getFriendContactsFromFile
	public String[] getFriendContactsFromFile(String filePath)
	{
		// Returns the file's lines split on CRLF, with the header at index 0. Returns null for an
		// empty path, an empty or unreadable file, or a file holding only one line.
		String[] ppszContents;
        String strContentData;

        ppszContents = null;

        if (filePath.equals(""))
        {
            return ppszContents;
        }

        strContentData = "";

        try
        {
        	strContentData = VPHOUtil.readFileAsString(filePath);
        }
        catch (IOException ioe)
        {
            System.out.println("IOException : " + ioe);

            strContentData = "";
        }

        if (strContentData.length() > 0)
        {
            ppszContents = strContentData.split("\r\n");

            // For example, "Vname\t...\r\n" alone splits into a single element, because trailing
            // empty strings are dropped, so a header with no entries gives null.
            if (ppszContents.length <= 1)
            {
            	ppszContents = null;
            }
        }

        return ppszContents;
	}
	
	public Contact getOwnerProfileFromFile()
    {
        Contact owner = new Contact();
        String strContentData = "";
        
        
        try{
        	strContentData = VPHOUtil.readFileAsString(VPHOConstant.VPHOPrivateDir+"/contacts.txt");
        }catch (IOException e) {
        	strContentData = "";
		}
        if ( strContentData.length() > 0 )
        {
            String ppszContents[] = strContentData.split( "\r\n" );

            if ( ppszContents.length > 1 )
            {            	
                // Fields are read by position in the export's column order, from 0 (vname) and 1
                // (vnumber) up to 14 (flags). The facebook id in column 15 is optional.
                String split[] = ppszContents[1].split( "\\t" );
                owner.setId(0);
                owner.setVname(split[0]);
                owner.setVnumber(split[1]);
                owner.setFirstName(split[2]);
                owner.setLastName(split[3]);
                owner.setEMail(split[4]);
                owner.setCountry(split[5]);
                owner.setState(split[6]);
                owner.setCity(split[7]);
                owner.setBirthday(split[8]);
                owner.setGender(split[9]);
                owner.setHomePhone(split[10]);
                owner.setOfficePhone(split[11]);
                owner.setMobilePhone(split[12]);
                owner.setLastPicture(split[13]);
                owner.setFlags(StringUtil.stringToInteger(split[14]));
                if ( split.length > 15 ) {
                	owner.setFacebookId(split[15]);
                }
                
                // store this data in preferences and DB
                VPHOContactManager.getInstance().setOwnerProfile(owner);
            }
        }
        return owner;
    }
	
	// getContactsFromFiles
	public int getContactsFromFiles( String fileName, boolean isFirstTimeDownloadContact )
    {
        String strFilePath, strContentData;
        String[] ppszContents;
        int iResult;
        
        if (fileName.equals(""))
        {
            fileName = "contacts.txt";
        }

        strFilePath = VPHOConstant.VPHOPrivateDir + "/" + fileName;

        strContentData = "";
        try
        {   
        	strContentData = VPHOUtil.readFileAsString(strFilePath);        	
        }
        catch (IOException ioe)
        {
            strContentData = "";
        }

        
        if ( strContentData.length() > 0 )
        {
            iResult = 1;

            ppszContents = strContentData.split( "\r\n" );

            if (ppszContents.length > 1)
            {            	
                String split[] = ppszContents[1].split( "\\t" );
                Contact mCurProfile = new Contact();
                mCurProfile.setId(0);
                mCurProfile.setVname(split[0]);
                mCurProfile.setVnumber(split[1]);
                mCurProfile.setFirstName(split[2]);
                mCurProfile.setLastName(split[3]);
                mCurProfile.setEMail(split[4]);
                mCurProfile.setCountry(split[5]);
                mCurProfile.setState(split[6]);
                mCurProfile.setCity(split[7]);
                mCurProfile.setBirthday(split[8]);
                mCurProfile.setGender(split[9]);
                mCurProfile.setHomePhone(split[10]);
                mCurProfile.setOfficePhone(split[11]);
                mCurProfile.setMobilePhone(split[12]);
                mCurProfile.setLastPicture(split[13]);

                mCurProfile.setFlags(StringUtil.stringToInteger(split[14]));
                if ( split.length > 15 ) {
                	mCurProfile.setFacebookId(split[15]);
                }
                
                // store this data in preferences and DB
                VPHOContactManager.getInstance().setOwnerProfile(mCurProfile);
                
                // A file with just the header and owner lines stores the owner and adds no
                // contacts.
                if (ppszContents.length > 2)
                {
                    for (int i = 2; i < ppszContents.length; i++)
                    {
                    	// Contact lines read only columns 0 to 14, so a facebook id in column 15
                    	// is not imported for them.
                    	split = ppszContents[i].split( "\\t" );
                        Contact tmpContact = new Contact();
                        tmpContact.setVname(split[0]);
                        tmpContact.setVnumber(split[1]);
                        tmpContact.setFirstName(split[2]);
                        tmpContact.setLastName(split[3]);
                        tmpContact.setEMail(split[4]);
                        tmpContact.setCountry(split[5]);
                        tmpContact.setState(split[6]);
                        tmpContact.setCity(split[7]);
                        tmpContact.setBirthday(split[8]);
                        tmpContact.setGender(split[9]);
                        tmpContact.setHomePhone(split[10]);
                        tmpContact.setOfficePhone(split[11]);
                        tmpContact.setMobilePhone(split[12]);
                        tmpContact.setLastPicture(split[13]);                        
                        tmpContact.setFlags(StringUtil.stringToInteger(split[14]));

                        // A line repeating the owner's vname is skipped so the owner is not stored
                        // again as a contact. Any other vname that already has a row is updated in
                        // place by insertContactToDatabase.
                        if (!tmpContact.getVname().equals(mCurProfile.getVname()))
                        {
                        	// insert to database
                        	VPHOContactManager.getInstance().insertContactToDatabase(tmpContact,isFirstTimeDownloadContact);
                        }
                    }
                }
            }
        }
        else
        {
            iResult = 0;
        }

        return iResult;
    }

	/**
	 * Regular means a row exists with flags 0 or 32.
	 */
	public boolean isRegularSymmetricContact(String vname)
	{
		Contact contact = getContactByVName(vname);
		return contact != null && (contact.getFlags() == 0 || contact.getFlags() == 32);
	}
	
	/**
	 * Gives false when no row with this vname exists.
	 */
	public boolean isBlockedContact(String vname)
	{
		Contact contact = getContactByVName(vname);
		return contact != null && contact.getFlags() == 3;
	}
	
	/**
	 * The local names override the server names whenever getContact or getContacts builds a
	 * Contact. An empty string brings the server name back.
	 */
	public void setContactLocalName(String vname, String firstName, String lastName )
	{
		ContentValues values = new ContentValues();
		values.put("localfirstname", firstName );
		values.put("locallastname", lastName );
		updateContactProfile(values,vname);
	}
	
	public void setOwnerName( String firstName, String lastName)
	{
		// store full name into my_fullname in my preference and update owner profile 
    	VPHOConfigManager.setConfigString(VPHOData.getMe(), MY_FULLNAME, firstName + " " + lastName);
    	// Goes through updateOwnerProfileToServer, so the change is written to the owner row,
    	// exported and sent.
    	ContentValues values = new ContentValues();
    	values.put("firstname", firstName );
    	values.put("lastname", lastName );
		updateOwnerProfileToServer(values);
	}
	
	public void setOwnerFacebookId(String id)
	{
    	// Takes the same path as setOwnerName, for the facebook id that retrieveFacebookContact
    	// requires to be non-empty.
    	ContentValues values = new ContentValues();
    	values.put("facebookid", id );
		updateOwnerProfileToServer(values);
	}
	
	public void setOwnerGender(String gender)
	{
    	ContentValues values = new ContentValues();
    	values.put("gender", gender);
		updateOwnerProfileToServer(values);
	}
	
	public void setOwnerBirthday(String birthday)
	{
    	// update owner profile
    	ContentValues values = new ContentValues();
    	values.put("birthday", birthday );
		updateOwnerProfileToServer(values);
	}
	
	/**
	 * Runs in this order: clear the cache, update the owner row, export the owner line to
	 * partialcontacts.txt, and only then trigger the native profile update. The export reads the
	 * owner back through getOwnerProfile, so it picks up the new values.
	 */
	public void updateOwnerProfileToServer(ContentValues values)
	{
		// updating profile in DB
		ownerProfile = null;
		updateOwnerProfile(values);
		// exporting new profile to file
		getInstance().exportOwnerProfileToFile("");
    	// send exported file to server
		NativeLib.svpPartialUpdateProfile();
		
	}
}
