/*
 * Reads and writes rows of the chats SQLite table from NativeLib.svpGetDB(), turns them into list
 * and message beans for chat screens, and hands new messages and badge-clearing events to native
 * calls. getInstance lazily creates one shared instance, and clearMe drops it so the next
 * getInstance builds a fresh one. Every query method checks the database handle first; with no
 * database each returns its starting value: an empty list or vector, -1, 0 or null, depending on
 * the method. Message direction comes from the status column: for type 4, statuses 4 to 7 mean the
 * owner sent it; for types 2 and 3, statuses 3, 6 and 7 do.
 */
package com.altetia.manager;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.altetia.NativeLib;
import com.altetia.VPHOData;
import com.altetia.bean.ChatEntry;
import com.altetia.bean.ChatListEntry;
import com.altetia.bean.ChatMessage;
import com.altetia.bean.MediaFileEntry;
import com.altetia.util.Log;
import com.altetia.util.StringUtil;
import com.altetia.util.VPHOUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class VPHOChatManager {
    private static final String LOG_TAG = "VPHO:VphoChatManager";

    /**
     * Shared instance; null until the first getInstance call and again after clearMe.
     */
    private static VPHOChatManager chatManager;

    public static void clearMe() {
        chatManager = null;
    }

    /**
     * Creates the instance on the first call after start or after clearMe; later calls return that
     * same object.
     */
    public static VPHOChatManager getInstance(){
        if(chatManager == null) {
            chatManager = new VPHOChatManager();
        }
        return chatManager;
    }

    public void deleteChatEntryFromDB(long id) {
        SQLiteDatabase DB = NativeLib.svpGetDB();
        if(DB != null) {
            String sql = "DELETE FROM chats WHERE id='"+id+"'";
            DB.execSQL(sql);
        }
    }

    /**
     * Returns -1 with no database, otherwise the sum of seen over all rows. An aggregate query
     * without GROUP BY yields one row even on an empty table, so the sum branch runs whenever the
     * database exists; on an empty table that sum is SQL NULL.
     */
    public int checkChatData() {
        int success =-1;
        SQLiteDatabase DB = NativeLib.svpGetDB();
        if(DB != null){
            String queryStr = "select sum(seen) from chats";
            Cursor   cursor  = DB.rawQuery(queryStr, null );
            success=cursor.getCount();
            if(success>0){  //ChatView not Empty
                cursor.moveToFirst();
                success=cursor.getInt(0);
            }
            cursor.close();
        }
        return success;
    }

    /**
     * With a database, removes every row for the contact and returns true. Without one, it sends
     * history event 7 for the contact (the same call as clearChatBadge) and returns false.
     */
    public boolean deleteChatFromDB(String vname) {
        SQLiteDatabase DB = NativeLib.svpGetDB();
        if(DB != null) {
            String sql = "DELETE FROM chats WHERE vname=?";
            DB.execSQL(sql, new Object[]{String.valueOf(vname)});
            return true;
        } else {
            NativeLib.svpHistoryEvent(7, 0, vname, vname, 0, 0,0, 0, 0, "");
            return false;
        }
    }

    /**
     * Walks the contact's type 4 rows in cursor order and skips rows with status 0. Statuses 4 to
     * 7 make the owner the sender, any other status the contact. relId counts only kept rows, so
     * rows with statuses 5, 0, 2 get relId 0 and 1.
     */
    public ArrayList<MediaFileEntry> getMediaFile(String vname) {
        ArrayList<MediaFileEntry> mediaEntry = new ArrayList<>();
        int relId = 0;
        String me = VPHOContactManager.getInstance().getOwnerVName();
        SQLiteDatabase DB = NativeLib.svpGetDB();
        if(DB != null){
            String queryStr = "select message, status, last, id from chats where vname=? and type='4'";
            Cursor   cursor  = DB.rawQuery(queryStr, new String[]{String.valueOf(vname)} );
            int		 n = cursor.getCount();
            if(n>0)  //ChatView not Empty
            {
                cursor.moveToFirst();
            }
            for(int i=0;i<n;i++)
            {
                boolean isfromme = false;
                switch( cursor.getInt(1) ) {
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        isfromme = true;
                        break;
                }

                String date = cursor.getString(2);
                String fileName = cursor.getString(0);
                short fileType = VPHOUtil.getFileType(fileName);
                // A status 0 row is read but not added, and relId does not advance for it.
                if ( cursor.getInt(1) != 0 ){
                    mediaEntry.add(new MediaFileEntry(relId, (isfromme?me:vname), fileType, fileName, date, cursor.getLong(3)));
                    relId++;
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return mediaEntry;
    }

    /**
     * Uses the same filter and order as getChat, so this count is the upper bound for getChat's
     * offset.
     */
    public int getChatCount(String vname) {
        int chatCount = 0;
        SQLiteDatabase DB = NativeLib.svpGetDB();
        if(DB != null){
            String queryStr = "select vname,message,type,status,last,end,id from chats where vname=? order by id";
            Cursor   cursor  = DB.rawQuery(queryStr, new String[]{String.valueOf(vname)} );
            chatCount = cursor.getCount();
            cursor.close();
        }
        return chatCount;
    }

    /**
     * offset and count go into LIMIT offset,count. For example, (v, 20, 20) gives rows 21 to 40 in
     * id order.
     */
    public ArrayList<ChatEntry> getChat(String vname, int offset, int count) {
        ArrayList<ChatEntry> chatList = new ArrayList<>();
        String me = VPHOContactManager.getInstance().getOwnerVName();
        SQLiteDatabase DB = NativeLib.svpGetDB();
        if(DB != null){
            String queryStr = "select vname,message,type,status,last,end,id from chats where vname=? order by id limit "+offset+","+count;
            Cursor   cursor  = DB.rawQuery(queryStr, new String[]{String.valueOf(vname)} );
            int		 n = cursor.getCount();
            if(n>0)  //ChatView not Empty
            {
                cursor.moveToFirst();
            }

            // Holds the previous row's day label. A type 101 separator entry with the owner as
            // sender is inserted before each row whose label differs from it.
            String messageDateString = "";
            for(int i=0;i<n;i++)
            {
                int msgstatus = StringUtil.stringToInteger(cursor.getString(3));
                final int msgtype = StringUtil.stringToInteger(cursor.getString(2));
                final String messageTimeSeparator = StringUtil.getLocaleDate(VPHOData.getMe(), new Date(cursor.getLong(4)));
                final String msgTime = StringUtil.getLocaleTime(VPHOData.getMe(), new Date(cursor.getLong(4)));
                final long msgId = cursor.getLong(6);

                Log.d("VPHO:ChatManager", "message id:" + cursor.getLong(6) + " msg:" + cursor.getString(1) + " typ:" + msgtype + " status:" + cursor.getInt(3));

                // The label resets on every call, so a page that starts partway through a day
                // still opens with a separator for that day.
                if (!messageTimeSeparator.equals(messageDateString)) {
                    messageDateString = messageTimeSeparator;
                    // day separator entry
                    chatList.add(new ChatEntry(msgId, me, messageDateString, msgTime, 101, 0));
                }
                // Rows of types 2 and 3 with status 3, 6 or 7 are credited to the owner, others to
                // the contact. Any other type except 4 adds no message entry but may still have
                // produced a day separator.
                if( (msgtype == 3) || (msgtype == 2) ) {
                    switch(msgstatus) {
                        case 3:
                        case 6:
                        case 7:
                            chatList.add(new ChatEntry(msgId, me, cursor.getString(1), msgTime, msgtype, msgstatus));
                            break;
                        default:
                            chatList.add(new ChatEntry(msgId, vname, cursor.getString(1), msgTime, msgtype, msgstatus));
                            break;
                    }
                }
                // File rows use the constructor that takes the message text twice, once as text
                // and once as the file reference.
                if(msgtype == 4) {
                    switch(msgstatus) {
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        chatList.add(new ChatEntry(msgId, me, cursor.getString(1), msgTime,cursor.getString(1), msgtype, msgstatus ));
                        break;
                    default:
                        chatList.add(new ChatEntry(msgId, vname, cursor.getString(1), msgTime,cursor.getString(1), msgtype, msgstatus));
                        break;
                    }
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return chatList;
    }

    /**
     * One entry per contact from a GROUP BY query, with the unread count taken as sum(seen) over
     * that contact's rows. With sum as the aggregate, SQLite takes message, id, type and last from
     * some row of the group, and the DESC ordering uses that id.
     */
    public Vector<ChatListEntry> getChatList() {
        Vector<ChatListEntry> chats = new Vector<>();
        SQLiteDatabase DB = NativeLib.svpGetDB();
        if(DB != null){
            String queryStr = "select vname,message,sum(seen),id,type,last from chats  group by vname order by id DESC";
            Cursor   cursor  = DB.rawQuery(queryStr, null );
            int		 n = cursor.getCount();
            if(n>0)  //ChatView not Empty
            {
                cursor.moveToFirst();
            }
            for(int i=0;i<n;i++) {
                String msg = "";
                // Type 4 messages pass through cleanLastMessage before display; other types are
                // shown as stored.
                if(cursor.getInt(4)==4) {
                    msg = StringUtil.cleanLastMessage(cursor.getString(1), VPHOData.getMe());
                } else {
                    msg = cursor.getString(1);
                }
                int unreadCount = StringUtil.stringToInteger(cursor.getString(2));
                long ts = cursor.getLong(5);
                // The contact's photo is fetched from native code for every entry as the list is
                // built.
                ChatListEntry entry = new ChatListEntry(cursor.getString(0), msg, unreadCount, NativeLib.svpGetPhoto(cursor.getString(0)), ts);
                chats.add(entry);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return chats;
    }

    /**
     * Groups every type 3 row by vname, keeping cursor order within each list. Returns null when
     * there is no database or no such row, so callers must check for null. The time label holds
     * only the date.
     */
    public HashMap<String, ArrayList<ChatMessage>> getAllMessage() {
        HashMap<String, ArrayList<ChatMessage>> messages = null;
        SQLiteDatabase db = NativeLib.svpGetDB();
        if(db != null){
            String sql = "select id,vname,message,status,last from chats where type = '3'";
            Cursor cursor  = db.rawQuery(sql, null);
            ChatMessage smsMsg = null;
            if(cursor.getCount() > 0){
                messages = new HashMap<>();
                // moveToNext from the start position before the first row visits each row once, so
                // this loop needs no moveToFirst.
                while(cursor.moveToNext()){
                    String messageTime = StringUtil.getLocaleDate(VPHOData.getMe(),
                            new Date(cursor.getLong(4)));
                    String vName = cursor.getString(1);
                    smsMsg = new ChatMessage(cursor.getString(0),cursor.getInt(3), vName, cursor.getString(2), messageTime);
                    if(messages.containsKey(vName)){
                        messages.get(vName).add(smsMsg);
                    } else {
                        ArrayList<ChatMessage> smss = new ArrayList<>();
                        smss.add(smsMsg);
                        messages.put(cursor.getString(1), smss);
                    }
                }
            }
            cursor.close();
        }
        return messages;
    }

    /**
     * Returns every row for the contact with a combined time-and-date label, cleaning type 4 text
     * as getChatList does. Returns null with no database or no rows.
     */
    public ArrayList<ChatMessage> getChatMessage(String vname) {
        ArrayList<ChatMessage> smss = null;
        SQLiteDatabase db = NativeLib.svpGetDB();
        if(db!=null){
            String sql = "select id,vname,message,status,last,type from chats where vname=?";
            Cursor cursor  = db.rawQuery(sql, new String[]{String.valueOf(vname)});
            ChatMessage smsMsg = null;
            if(cursor.getCount() > 0){
                smss = new ArrayList<>();
                while(cursor.moveToNext()) {
                    String messageTime = StringUtil.getLocaleTimeAndDate(VPHOData.getMe(), new Date(cursor.getLong(4)));

                    String msg;
                    String vName = cursor.getString(1);
                    if (cursor.getInt(5) == 4) {
                        msg = StringUtil.cleanLastMessage(cursor.getString(2), VPHOData.getMe());
                    } else {
                        msg = cursor.getString(2);
                    }
                    smsMsg = new ChatMessage(cursor.getString(0), cursor.getInt(3), vName, msg, messageTime);
                    smss.add(smsMsg);
                }
            }
            cursor.close();
        }
        return smss;
    }

    /**
     * Returns type 3 rows with status 7 as id, vname and message only. Returns null with no
     * database or no match.
     */
    public ArrayList<ChatMessage> getUnsentMessage() {
        ArrayList<ChatMessage> unSentSmss = null;
        SQLiteDatabase db = NativeLib.svpGetDB();
        if(db!=null){
            String sql = "select id,vname,message from chats where type = '3' and status = '7'";
            Cursor cursor  = db.rawQuery(sql, null);
            ChatMessage smsMsg = null;
            if(cursor.getCount() > 0){
                unSentSmss = new ArrayList<>(cursor.getCount());
                while(cursor.moveToNext()) {
                    smsMsg = new ChatMessage(cursor.getString(0), cursor.getString(1), cursor.getString(2));
                    unSentSmss.add(smsMsg);
                }
            }
            cursor.close();
            return unSentSmss;
        }
        return unSentSmss;
    }

    /**
     * Clears the config string keyed by the contact's vName, records a history event stamped with
     * the current time, and sends only when the native call returns a positive id, which is also
     * the return value. Example: a 450-character message becomes its first 399 characters plus "
     * (truncated)", 411 in all; a 399-character message is kept whole.
     */
    public long addNewRecord(String vName, String message) {
        VPHOConfigManager.setConfigString(VPHOData.getMe(), vName, "");
        String truncatedMessages = ((message.length() >= 400)?(message.substring(0, 399) + " (truncated)") : message );
        //SMS history event
        long ts = new Date().getTime();
        long id = NativeLib.svpHistoryEvent( 0, 0, vName, vName, 3, 3, ts, 0, 0,truncatedMessages);
        if(id > 0){
            NativeLib.svpSendSMSwithId(vName, truncatedMessages, id);
        }
        return id;
    }

    /**
     * cancelAll removes every notification this app has posted, not only chat ones.
     */
    public void clearChatNotification(Context ctx){
        NotificationManager nManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.cancelAll();
    }

    /**
     * Sends history event 7 for the contact with every other field zero or empty.
     */
    public void clearChatBadge(String vName){
        NativeLib.svpHistoryEvent(7, 0, vName, vName, 0, 0,0, 0, 0, "");
    }
}
