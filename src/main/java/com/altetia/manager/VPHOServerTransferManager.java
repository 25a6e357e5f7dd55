package com.altetia.manager;

import com.altetia.NativeLib;
import com.altetia.bean.ServerTransferEntry;
import com.altetia.constant.VPMSG;
import com.altetia.util.Log;

import java.util.ArrayList;
import java.util.Date;

/**
 * Queues file transfers through the server and runs at most one at a time; all state is static and
 * guarded by the class lock.
 */
public class VPHOServerTransferManager {

	private final static String LOG_TAG = "VPHO:ServerTransferMgr";
	public static VPHOServerTransferManager sMySelf = null;

	private final static int CMD_ADD = 0;
	private final static int CMD_GET = 1;
	private final static int CMD_SET = 2;

	private static ArrayList<ServerTransferEntry> sCurrentTransferList = new ArrayList<ServerTransferEntry>();
	private static ServerTransferEntry sCurrentTransfer = null;

	private static boolean isBusy = false;

	/**
	 * Constructor
	 */
	public VPHOServerTransferManager() {
		// Only the first instance is recorded; later instances leave sMySelf unchanged.
		if (sMySelf == null)
			sMySelf = this;
	}

	/**
	 * Keeps the current entry to be transfered using a mutex
	 */
	public synchronized static ServerTransferEntry currentTransfer(int op,
			ServerTransferEntry ct) {
		ServerTransferEntry result = null;
		// CMD_SET stores ct and returns null; any op other than CMD_GET returns null.
		switch (op) {
		case CMD_GET:
			result = sCurrentTransfer;
			break;
		case CMD_SET:
			sCurrentTransfer = ct;
			break;
		default:;
		}
		return result;
	}

	/**
	 * Start transferring.
	 * 
	 * @return current transfer state
	 */
	private synchronized static int startTransfer() {
		int res = -1;
		// sCurrentTransfer must already be set. Only op 12 starts an upload; any other op returns
		// -1 and is handled as a failed start.
		switch (sCurrentTransfer.getOp()) {
		case 12:
			res = NativeLib.svpSendFileThruServer(sCurrentTransfer.getFilename(),sCurrentTransfer.getVname());
			break;

		}
		return res;
	}

	/**
	 * Shedules a new Transfer. The logic behind is: Only process requests on
	 * pull by sending requests to the server and only when the upload was
	 * sucessfull.The upload is transfered through the server at the time,
	 * despite of possibly more upload requests.
	 */
	public synchronized static void sheduleTransfer(
			ServerTransferEntry pullRequest) {

		// A non-null argument signals that the running transfer has finished. It clears the busy
		// flag so the next queued entry can start; its contents are not otherwise used.
		if (pullRequest != null)
			isBusy = false;

		if (!isBusy) {
			// it is not busy
			ServerTransferEntry ste = transferCommand(CMD_GET, null);
			if (ste != null) {
				currentTransfer(CMD_SET, ste);
				int res = startTransfer();
				// On a failed start the chat row is marked status 7 with an end time. isBusy stays
				// false, and the following queued entry is tried straight away.
				if (res != 0) {
					long tim = new Date().getTime();
					Log.i(LOG_TAG, "sendFile():FAIL");
					if (NativeLib.sDatabase != null)
						NativeLib.sDatabase.execSQL("UPDATE chats set status='7',end='" + tim
								+ "' where id='" + sCurrentTransfer.getId()
								+ "'");
					sheduleTransfer(null);
				} else {
					// set the state now to busy.
					isBusy = true;
				}

			}
		}
	}

	/**
	 * Do per some global commands concerning the transfers
	 */
	public synchronized static ServerTransferEntry transferCommand(int op,
			ServerTransferEntry ste) {
		ServerTransferEntry result = null;
		// The list is FIFO: ADD appends and GET removes and returns the head, or null when empty.
		switch (op) {
		case CMD_ADD:
			sCurrentTransferList.add(ste);
			break;
		case CMD_GET:
			int ts = sCurrentTransferList.size();
			if (ts > 0) {
				result = sCurrentTransferList.get(0);
				sCurrentTransferList.remove(0);
			}
			break;
		default:;
		}
		return result;
	}

	public static void receiveFile(String filename) {
	}

	public static void fileDelivered(String vname, String fname) {
	}

	/**
	 * Adds a new transfer to the transfer list.
	 */
	public synchronized static void addTransfer(long chatid, int op, String filename,
			String pathtofile, String vname) {
		ServerTransferEntry sf = new ServerTransferEntry(chatid, op, filename,
				vname);
		transferCommand(CMD_ADD, sf);
		// Starts the new entry right away only if no transfer is running; otherwise it waits in
		// the queue.
		sheduleTransfer(null);
	}

	public static void NotifyRoutine(long uparam, long msg, long pcall,
			long param) {
		Log.i(LOG_TAG, "ServerTransferManager DEBUG . . . "
				+ "svpNotifyRoutine: uparam:" + uparam + " msg:"
				+ VPMSG.convertVpMsg((int) msg) + " pcall:" + pcall
				+ " param:" + param);

		switch ((int) msg) {

		case 4:
			switch ((int) pcall) {
			case 12:
				// A non-zero param marks the current transfer's chat row as failed before
				// scheduling moves on.
				if (param != 0) { // error
					long tim = new Date().getTime();
					if (NativeLib.sDatabase != null) {
						NativeLib.sDatabase.execSQL("UPDATE chats set status='7',end='" + tim
								+ "' where id='" + sCurrentTransfer.getId()
								+ "'");
					}
				}
				// falls through: both transfer kinds schedule the next one
			case 11: {
				sheduleTransfer(sCurrentTransfer);
			}
			}

			// The callback goes to the chat window when one is open, otherwise to the settings
			// window.
			if (NativeLib.sChattingWindow != null) {
				NativeLib.sChattingWindow.NotifyRoutine((int) uparam, (int) msg,
						(int) pcall, (int) param);
			} else if (NativeLib.sSettingWindow != null) {
				NativeLib.sSettingWindow.onCallBack();
			}

			break;
		case 51:
			if (NativeLib.sChattingWindow != null) {
				NativeLib.sChattingWindow.NotifyRoutine((int) uparam, (int) msg,
						(int) pcall, (int) param);
			}
			break;
		}
	}
	
	/**
	 * sends a file to the specified vname.
	 * It also inserts it in the database.
	 */
	public static void sendFile(String vName,String fileName){

		long start=new Date().getTime();
		long messageId = NativeLib.svpHistoryEvent(0, 0, vName,
				vName, 4, 4, start, 0,
				0, fileName);
		// The transfer is queued only when a positive message id came back, because that id
		// becomes the chat row updated on failure.
		if (messageId > 0){
			VPHOServerTransferManager.addTransfer(messageId,12,fileName,fileName,vName);
		}
	}
	
	/**
	 * Resend a file to the corresponding contact.
	 */
	public static void resendFile(long messageId,String vName,String fileName){
		NativeLib.svpHistoryEvent(4, messageId, "",
				"", 0, 4, 0, 0, 0, "");
		if (messageId > 0){
			VPHOServerTransferManager.addTransfer(messageId,12,fileName,fileName,vName);
		}
	}
}
