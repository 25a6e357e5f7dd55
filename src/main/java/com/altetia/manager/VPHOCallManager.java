/*
 * Tracks live call state in static fields and stores call history in the "calls" SQLite table that
 * NativeLib supplies. The history queries turn rows into CallEventEntry lists and translate stored
 * status codes into entry types. svpCallHistoryEvent takes a numeric command, inserts, updates or
 * deletes rows, and then asks ActiveFrame to refresh the call badge. Dialing and disconnecting go
 * through NativeLib, and the static participant adapter drives the active-call helpers. getMe has
 * to run before the instance history methods, because it fills the shared db field they read.
 */
package com.altetia.manager;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.altetia.ActiveFrame;
import com.altetia.NativeLib;
import com.altetia.adapter.ParticipantAdapter;
import com.altetia.api.VPHOAudio;
import com.altetia.bean.CallEventEntry;
import com.altetia.bean.CallParticipant;
import com.altetia.bean.Contact;
import com.altetia.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class VPHOCallManager {
	
	private static final String LOG_TAG = "VPHO:VPHOCallManager";
	/**
	 * Lazily created singleton; clearMe sets it back to null so the next getMe builds a fresh one.
	 */
	private static VPHOCallManager callManager = null;	
	/**
	 * All of these flags are reset to false by setDefaultValue, which runs when a call fully ends.
	 */
	public static boolean isAddParticipant = false, isCallOnHold = false, isInSpeaker = false, isMuted = false, isHeadSetConnected = false, isInitCall = false, isUserAlerted = false, isLocalNameSet = false;
	public static long callStart = 0;
	public static boolean isUpdateCallTime = false;
	public static int newPcall = -1;

	private static ParticipantAdapter sCallParticipantAdapter = null;
	private static ArrayList<CallParticipant> activeCallParticipant = null;
	
	/**
	 * Reloaded from NativeLib on every getMe call; getCallHistoryAll, getCallHistory and
	 * svpCallHistoryEvent read only this field, so they do nothing while it is null.
	 */
	private static SQLiteDatabase db = null;
	
	/**
	 * Drops the singleton and clears static call state but leaves the db field as it was.
	 */
	public static void clearMe(){
		callManager = null;
		setDefaultValue();
	}

	public static VPHOCallManager getMe() {
		if (callManager == null) {
			callManager = new VPHOCallManager();
		}
		db = NativeLib.svpGetDB();
		return callManager;
	}
	
	/**
	 * A COUNT query always yields one row, so getCount is 1 and the real total comes from column
	 * 0; for example, three rows with seen='1' return 3. The database is fetched directly, so this
	 * does not depend on getMe.
	 */
	public int checkCallHistoryData() {
		int searchCount = 0;
		SQLiteDatabase db = NativeLib.svpGetDB();
		if (db != null) {
			String sql = "select count(id) FROM calls WHERE seen='1'";
			Cursor cursor = db.rawQuery(sql, null);
			searchCount = cursor.getCount();
			if (searchCount > 0) {
				cursor.moveToFirst();
				searchCount = cursor.getInt(0);
			}
			cursor.close();
		}
		return searchCount;
	}

	public ArrayList<CallEventEntry> getCallHistoryAll(Application application) {
		ArrayList<CallEventEntry> eventInfoHistoryList = new ArrayList<CallEventEntry>();
		CallEventEntry eventInfo = null;

		if (db != null) {
			// Grouping by remotename and status yields one row per peer and status pair, with
			// totalcalls counting the rows in that pair.
			String sql = "select remotename,seen,type,status,start,end,id,strftime('%Y-%m-%d',start/1000,'unixepoch','localtime') as msgdatetime, count(remotename) as totalcalls, callmethod from calls group by remotename, status order by id desc";			
			Contact phoneContact = null;

			Cursor cursor = db.rawQuery(sql, null);			
			int cursorCount = cursor.getCount();
			if (cursorCount > 0) {
				int msgStatus;
				long msgId;
				String remoteName, callTime, contactName = "";
				int totalCalls;
				while (cursor.moveToNext()) {					
					msgStatus = StringUtil.stringToInteger(cursor.getString(3));					
					// The start time is in milliseconds and is formatted relative to the current
					// moment.
					callTime = StringUtil.getLocaleTimeOrDate(application.getApplicationContext(), new Date(cursor.getLong(4)), new Date());
					msgId = cursor.getLong(6);					
					remoteName = cursor.getString(0);
					contactName = remoteName;
					totalCalls = cursor.getInt(8);
					
					phoneContact = VPHOContactManager.getInstance().getContactByVNameOrVnumber(remoteName);
					if (phoneContact != null) {
						// For a known contact "Ann" with 4 calls in the group, the label becomes
						// "Ann (4)"; an unknown peer keeps the raw remotename for one call, and
						// for more calls it gets removeVN applied plus the count.
						if (totalCalls > 1) {
							contactName = phoneContact.getFullName() + " (" + cursor.getInt(8) + ")";
						} else {
							contactName = phoneContact.getFullName();
						}
					} else {
						if (totalCalls > 1) {
							contactName = StringUtil.removeVN(contactName);
							contactName = contactName + " (" + cursor.getInt(8) + ")";
						}
					}

					// map the stored call status to the entry's call type
					switch (msgStatus) {
					// Status 0 maps to type 0, 8 to 1, 3 to 2 and 7 to 3; status 9 and every other
					// value map to 4.
					case 0:
						eventInfo = new CallEventEntry(msgId, remoteName, contactName, 0, null, callTime, msgStatus);
						break;
					case 3:
						eventInfo = new CallEventEntry(msgId, remoteName, contactName, 2, null, callTime, msgStatus);
						break;
					case 7:
						eventInfo = new CallEventEntry(msgId, remoteName, contactName, 3, null, callTime, msgStatus);
						break;
					case 8:
						eventInfo = new CallEventEntry(msgId, remoteName, contactName, 1, null, callTime, msgStatus);
						break;
					case 9:
						eventInfo = new CallEventEntry(msgId, remoteName, contactName, 4, null, callTime, msgStatus);
						break;
					default:
						eventInfo = new CallEventEntry(msgId, remoteName, contactName, 4, null, callTime, msgStatus);
						break;
					}
					eventInfoHistoryList.add(eventInfo);					
				}
			}
			cursor.close();
		}
		return eventInfoHistoryList;
	}

	public ArrayList<CallEventEntry> getCallHistory(Application application, String vName) {
		
		ArrayList<CallEventEntry> eventInfoHistoryList = new ArrayList<CallEventEntry>();
		CallEventEntry eventInfo = null;		

		if (db != null) {
			// Unlike the grouped query, this returns one entry per stored call for a single peer,
			// newest id first.
			String sql = "select remotename,seen,type,status,start,end,id,strftime('%Y-%m-%d',start/1000,'unixepoch','localtime') as msgdatetime from calls where remotename=? order by id desc";
			Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(vName) });

			int cursorCount = cursor.getCount();			
			
			if (cursorCount > 0) {
				int msgStatus;
				long msgId;
				String remoteName, callTime, callDuration;
				while (cursor.moveToNext()) {					
					msgStatus = StringUtil.stringToInteger(cursor.getString(3));					
					callTime = StringUtil.getLocaleTimeAndDate(application.getApplicationContext(), new Date(cursor.getLong(4)));
					msgId = cursor.getLong(6);
					remoteName = cursor.getString(0);					
					// Duration is end minus start in milliseconds; for example, start 1000 and end
					// 66000 pass 65000 to the formatter.
					callDuration = StringUtil.getElapsedTimeHoursMinutesSecondsString(cursor.getLong(5) - cursor.getLong(4));
					
					// map the stored call status to the entry's call type
					switch (msgStatus) {
					case 0:
						eventInfo = new CallEventEntry(msgId, remoteName, callDuration, 0, null, callTime, msgStatus);						
						break;
					case 3:
						eventInfo = new CallEventEntry(msgId, remoteName, callDuration, 2, null, callTime, msgStatus);						
						break;
					case 7:
						eventInfo = new CallEventEntry(msgId, remoteName, callDuration, 3, null, callTime, msgStatus);						
						break;
					case 8:
						eventInfo = new CallEventEntry(msgId, remoteName, callDuration, 1, null, callTime, msgStatus);
						break;
					case 9:
						eventInfo = new CallEventEntry(msgId, remoteName, callDuration, 4, null, callTime, msgStatus);						
						break;
					default:
						eventInfo = new CallEventEntry(msgId, remoteName, callDuration, 4, null, callTime, msgStatus);						
						break;
					}
					eventInfoHistoryList.add(eventInfo);
				}
			}
			cursor.close();
		}
		return eventInfoHistoryList;
	}

	/**
	 * Command 13 marks every row as seen '0', which clears the unseen count that
	 * checkCallHistoryData reports.
	 */
	public void clearCallHistoryBadge() {
		svpCallHistoryEvent(13, 0);
	}

	public void deleteCallHistoryEntry(long id) {
		svpCallHistoryEvent(12, id);
	}

	public void deleteCallHistoryAll() {
		svpCallHistoryEvent(6, 0);
	}
	
    /**
     * Command 3 removes every row for this peer that carries the given status, matching one
     * grouped history entry.
     */
    public void deleteCallHistoryEntry(String vName, int status) {
           svpCallHistoryEvent(3, 0, vName, 0, status, 0, 0, 0, 0, 0);
    }

	/**
	 * The short form passes an empty name, so its lastId lookup searches rows whose remotename is
	 * empty.
	 */
	public void svpCallHistoryEvent(int eventCommand, long id) {
		svpCallHistoryEvent(eventCommand, id, "", 0, 0, 0, 0, 0, 0, 0);
	}

	/**
	 * Synchronized so history writes run one at a time. lastId is computed for every command as
	 * the newest row for vname whose end is still 0, or -1 if there is none. Any exception is
	 * swallowed, and the badge refresh runs even when db is null or a write failed.
	 */
	public synchronized void svpCallHistoryEvent(int eventCommand, long id, String vname, int type, int status, long callStart, long callEnd, int seen, int callmethod, int callCost) {
		if (db != null) {
			try {
				int lastId = getLatestOutgoingCallId(vname);
				
				switch (eventCommand) {
				case 1:
					ContentValues values = new ContentValues();
					// A null id lets SQLite assign the next row id.
					values.putNull("id");					
					values.put("remotename", vname);
					values.put("remotevnumber", vname);
					values.put("type", type);
					values.put("status", status);
					values.put("start", callStart);
					values.put("end", callEnd);
					values.put("seen", seen);
					values.put("callmethod", callmethod);
					values.put("callcost", callCost);
					// Inserting Row					
					db.insert("calls", null, values);
					break;
				case 6:
					db.execSQL("DELETE FROM calls");
					break;
				case 13:
					db.execSQL("UPDATE calls set seen ='0'");
					break;				
				case 3:
					String updateSQL = "DELETE FROM calls where remotename=? AND status='" + status + "'";
					db.execSQL(updateSQL, new Object[] { String.valueOf(vname) });
					break;
				case 14:				
					// Status 9 also overwrites the row's status and seen flag; any other status
					// only records the end time of the open row.
					if (status == 9) {
						updateSQL = "UPDATE calls set end="+callEnd+", status='"+status+"', seen='"+seen+"' WHERE id='"+lastId+"' ";
						db.execSQL(updateSQL);
					} else {
						updateSQL = "UPDATE calls set end="+callEnd+" WHERE id='"+lastId+"' ";
						db.execSQL(updateSQL);
					}
					break;
				case 5:
					// Rewrites start, end and status on the newest open row for vname; with lastId
					// -1 no row matches.
					updateSQL = "UPDATE calls set start ="+callStart+", end="+callEnd+" WHERE id='"+lastId+"' ";
					db.execSQL(updateSQL);
					db.execSQL("UPDATE calls set status=? WHERE id=?", new Object[] { status, lastId });
					break;
				case 12:
					updateSQL = "DELETE FROM calls WHERE id='" + id + "'";
					db.execSQL(updateSQL);
					break;
				}
			} catch (Exception ex) {				
			}
		}
		if (ActiveFrame.getMe() != null) {
			ActiveFrame.getMe().doUpdateCallBadge();
		}
	}

	public void hangupCall(int vpCall, String vName) {
		// 1003 and 6 are passed through to NativeLib unchanged.
		NativeLib.svpDisconnectCallWithReason(vpCall,	1003, 6, vName);
	}

	public int makeNewVoiceCall(String callNumber, String vName, boolean isCallingOutService) {
		
		// The dial player starts before the native call is placed; the method returns the native
		// call result.
		VPHOAudio.dialPlayerStart(ActiveFrame.getTabContext(), false);
		
		// The last argument is 34 when calling through the out service and 33 otherwise.
		return NativeLib.svpMakeCall(callNumber, 0, vName, isCallingOutService ? 34
				: 33);
	}

	public int makeNewVideoCall(String callNumber, String vName) {
		
		// Passes 1 in the second argument where the voice call passes 0, and always uses 33.
		return NativeLib.svpMakeCall(callNumber, 1, vName, 33);
	}
	
	public static void setDefaultValue() {		
		isAddParticipant = false;
		isCallOnHold = false;
		isInSpeaker = false;
		isInitCall = false;
		isUserAlerted = false;
		isLocalNameSet = false;
		callStart = 0;
		isUpdateCallTime = false;
		isMuted = false;
		isHeadSetConnected = false;
		
		// Clearing the adapter makes isInCall, getPCalls and getActiveCallSet report no call.
		sCallParticipantAdapter = null;
		activeCallParticipant = null;
		newPcall = -1;
	}
	
	/**
	 * Created on first use; setDefaultValue nulls it, so the next call after a reset gets a new
	 * empty list.
	 */
	public static ArrayList<CallParticipant> getActiveCallParticipant() {
		if (activeCallParticipant == null)
			activeCallParticipant = new ArrayList<CallParticipant>();
		return activeCallParticipant;
	}
	
	
	public static ParticipantAdapter getParticipantAdapter() {
		return sCallParticipantAdapter;
	}

	public static void setParticipantAdapter(ParticipantAdapter inCallParticipantAdapter) {
		sCallParticipantAdapter = inCallParticipantAdapter;
	}
	
	/**
	 * Returns null without an adapter; otherwise returns one call handle per adapter row, in
	 * adapter order.
	 */
	public static int[] getPCalls() {
		int[] pCalls = null;
		if (getParticipantAdapter() == null) {
			pCalls = null;
		} else {
			pCalls = new int[getParticipantAdapter().getCount()];
			for (int i = 0; i < getParticipantAdapter().getCount(); i++) {
				pCalls[i] = getParticipantAdapter().getItem(i).getCall();
			}
		}
		return pCalls;
	}
	
	/**
	 * Returns -1 when there is no adapter, no handles or no participants. With one participant, it
	 * disconnects only if pCalls[0] matches and then returns 0; otherwise it returns 1. With
	 * several participants and one handle, it removes that participant and returns how many
	 * remain. Any other handle count, including zero, hangs up everyone.
	 */
	public static int hangUpVoiceCall(int[] pCalls, boolean isHangupPerformedFromRemoteSide, Context ctx) {
		CallParticipant selectedParticipant = null;
		int countActiveCall = 0, returnValue = -1;

		if ((sCallParticipantAdapter == null) || (pCalls == null))
			return returnValue;

		countActiveCall = sCallParticipantAdapter.getCount();
		// conference ended
		if (countActiveCall == 0) {
			return -1;
		}// one participant call
		else if (countActiveCall == 1) {
			boolean hangUp = false;
			selectedParticipant = sCallParticipantAdapter.getItem(0);
			if (pCalls[0] == selectedParticipant.getCall()) {
				hangUp = true;
			}
			if (hangUp) {
				NativeLib.svpDisconnectCall(selectedParticipant.getCall(), selectedParticipant.getVname());
				countActiveCall = 0;
				VPHOCallManager.setDefaultValue();
			}
		}// a single participant leaves the conference
		else if (pCalls.length == 1) {
			CallParticipant removeUser = null;
			for (int i = 0; i < countActiveCall; i++) {
				removeUser = sCallParticipantAdapter.getItem(i);
				if (removeUser.getCall() == pCalls[0]) {
					// When the remote side already hung up, the participant is only removed from
					// the adapter and no disconnect is sent.
					if (!isHangupPerformedFromRemoteSide) {
						NativeLib.svpDisconnectCall(removeUser.getCall(), removeUser.getVname());
					}
					sCallParticipantAdapter.remove(removeUser);
					sCallParticipantAdapter.setSelected(-1);
					break;
				}
			}
			countActiveCall = sCallParticipantAdapter.getCount();
			return countActiveCall;
		}// multiple participant conference
		else {
			// Removing item i shifts later items down, so one pass can skip entries; the outer
			// loop rescans. With 3 participants, the first pass removes the first and third, and
			// the second pass removes the middle one.
			while (countActiveCall > 0) {
				for (int i = 0; i < countActiveCall; i++) {
					CallParticipant removeUser = sCallParticipantAdapter.getItem(i);
					NativeLib.svpDisconnectCall(removeUser.getCall(), removeUser.getVname());
					sCallParticipantAdapter.remove(removeUser);
					countActiveCall--;
				}
			}
			VPHOCallManager.setDefaultValue();
			return 0;
		}
		return countActiveCall;
	}

	/**
	 * Restores the tab UI first, then the audio routing, and finally unmutes the native side.
	 */
	public static void doDefaultVoiceCallEnd() {
		ActiveFrame.getMe().removeInCallTab();
		ActiveFrame.switchToContact();
		ActiveFrame.getMe().setTabVisibility(true);
		VPHOAudio.restoreAudioState();
		VPHOAudio.closeAudioOutput();
		NativeLib.svpMute(false);
	}
	
	/**
	 * Returns null without an adapter; participants with the same vname collapse into one entry.
	 */
	public static Set<String> getActiveCallSet() {
		Set<String> existActiveCall = null;
		if (sCallParticipantAdapter == null)
			existActiveCall = null;
		else {
			existActiveCall = new HashSet<String>(sCallParticipantAdapter.getCount());
			for (int i = 0; i < sCallParticipantAdapter.getCount(); i++) {
				existActiveCall.add(sCallParticipantAdapter.getItem(i).getVname());
			}
		}
		return existActiveCall;
	}
	
	public static boolean isInCall() {
		if (sCallParticipantAdapter != null && sCallParticipantAdapter.getCount() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * A conference means more than one participant in the adapter; isInCall needs only one.
	 */
	public static boolean isInVoiceConference() {
		if (sCallParticipantAdapter != null && sCallParticipantAdapter.getCount() > 1) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * An end value of 0 marks a call that has not been closed yet; the highest such id is the
	 * newest. Returns -1 when there is none or when there is no database.
	 */
	public static int getLatestOutgoingCallId(String vname) {

		SQLiteDatabase db = NativeLib.svpGetDB();
		
		if (db != null) {
			String sql = "SELECT id FROM calls WHERE remotename=? and " +
					"end=0 ORDER BY id DESC";
			Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(vname) });
			if (cursor.moveToNext()) {
				int id = cursor.getInt(0);
				cursor.close();				
				return id;
			}
			cursor.close();
		}
		return -1;		
	}
	
	/**
	 * Returns true whenever a database exists, even if no rows matched.
	 */
	public static boolean deleteCallHistoryFromDB(String vname) {
		SQLiteDatabase db = NativeLib.svpGetDB();
		boolean isDelete = false;
		if (db != null) {
			String updateSQL = "DELETE FROM calls WHERE remotename=?";
			db.execSQL(updateSQL, new Object[] { String.valueOf(vname) });
			isDelete = true;
		} else {
			isDelete = false;
		}
		return isDelete;
	}
}
