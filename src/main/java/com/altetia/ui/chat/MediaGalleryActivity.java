/*
 * Shows a grid of the media files exchanged in one chat, whose contact is named by the EXTRA_VNAME
 * extra. onCreate resolves that contact and wires the grid listeners, and onResume reloads the
 * entries from the chat manager and closes the screen when none remain. Tapping an item opens the
 * file in an external viewer, and a long press offers forward or delete through a list dialog.
 * Entries whose vName matches the chat's vName are resolved under VPHOHomeDir/VPHOFiles; other
 * entries keep their stored name as the path.
 */
package com.altetia.ui.chat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.ActiveFrame;
import com.altetia.R;
import com.altetia.adapter.CustomDialogInfoAdapter;
import com.altetia.adapter.MediaGalleryAdapter;
import com.altetia.bean.Contact;
import com.altetia.bean.DialogEntry;
import com.altetia.bean.MediaFileEntry;
import com.altetia.constant.VPHOConstant;
import com.altetia.manager.VPHOChatManager;
import com.altetia.manager.VPHOContactManager;
import com.altetia.ui.dialog.VPHOListDialog;
import com.altetia.util.Log;
import com.altetia.util.SharingUtil;
import com.altetia.util.VPHOUtil;

import java.io.File;
import java.util.ArrayList;

public class MediaGalleryActivity extends Activity {
	private static final String LOG_TAG = "VPHO:MediaGalleryActivity";
	/**
	 * Compared against each entry's vName to choose between the VPHOFiles folder path and the
	 * stored path.
	 */
	private String vName = "";//user vName
	private String ourVName = "";//owner vName
	private Contact mCurContact = null;
	private MediaGalleryAdapter galleryAdapter = null;
	/**
	 * Replaced on every fillData; both listeners index it by grid position, so it must be the same
	 * list the adapter shows.
	 */
	private ArrayList<MediaFileEntry> mediaFileEntries = null;
	private GridView gvImageList = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "MediaGalleryActivity DEBUG . . . onCreate");
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);//Statement is used to hide title of main screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		setContentView(R.layout.media_gallery);
		
		Bundle bundle = this.getIntent().getExtras();
		vName = bundle.getString("EXTRA_VNAME");
		ourVName = VPHOContactManager.getInstance().getOwnerVName();
		
		// An unknown vName gets a placeholder Contact, so mCurContact is non-null when doForward
		// passes it on.
		mCurContact = VPHOContactManager.getInstance().getContactByVName(vName);
		if(mCurContact == null) {
			mCurContact = new Contact();
			mCurContact.unknownContact(vName);
		}
		// Must run before onResume, whose fillData sets the adapter on the grid found here.
		setupWidgets();
	}
	
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);		
	}

    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
	
	private void setupWidgets() {
		gvImageList = (GridView)findViewById(R.id.PhoneImageGrid);
		gvImageList.setOnItemClickListener(itemClickListener);
		gvImageList.setOnItemLongClickListener(longClickListener);
	}
	
	protected void onResume() {
		super.onResume();
		ActiveFrame.getMe().setTabVisibility(true);
		
		// Reloading on each resume refreshes the grid after returning from a viewer or another
		// screen.
		fillData();
	}	
	
	private void fillData() {
		mediaFileEntries = VPHOChatManager.getInstance().getMediaFile(vName);
		
		galleryAdapter = new MediaGalleryAdapter(this, mediaFileEntries);
		gvImageList.setAdapter(galleryAdapter);
		
		//there is no file in chat, exit to chat screen
		if(mediaFileEntries.size() == 0) {
			finish();
		}
	}
	
	/**
	 * Opens appropriate application to view file
	 * @param fullFileName full file name includes file directory.
	 */
	private void doFileOpen(String fullFileName) {
		String mime = VPHOUtil.getMimeByFileName(fullFileName);
		Intent newIntent = new Intent();
		// The new-task flag lets the viewer start as its own task.
		newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		newIntent.setAction(android.content.Intent.ACTION_VIEW);

		newIntent.setDataAndType(Uri.fromFile(new File(fullFileName)), mime);
		try {
			startActivity(newIntent);
		} catch(ActivityNotFoundException e) {
			Log.d(LOG_TAG, "No application found to open " + fullFileName);
			Toast.makeText(this, "No application found to open this file", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Removes file from file system and removes entry in database chat; also
	 * removes entry for file in gallery
	 * @param me media file entry to delete
	 */
	private void doDeleteFile(MediaFileEntry me) {
		
		String fileName = "";
		// Same path rule as the click listener: a matching vName means the name is relative to
		// VPHOFiles.
		if(me.getvName().equals(vName)) {
			fileName = VPHOConstant.VPHOHomeDir+"/" + "VPHOFiles" +"/" + me.getFileName();
		} else 
			fileName = me.getFileName();
		
		File file = new File(fileName);
		// A missing file is skipped, and the chat record below is still removed.
		if (file.exists()) {
			file.delete();
		}
		
		//remove chat entry with image
		VPHOChatManager.getInstance().deleteChatEntryFromDB(me.getChatId());
		
		mediaFileEntries.remove(me.getImageId());
		// fillData reloads the list from the chat manager, so the grid reflects the database after
		// the delete.
		fillData();
	}
	
	/**
	 * Open chat - choose recepient - forward file
	 * @param me media file entry to forward
	 */
	private void doForward(MediaFileEntry me) {
		String fileName = "";
		if(me.getvName().equals(vName)) {
			fileName = VPHOConstant.VPHOHomeDir+"/" + "VPHOFiles" +"/" + me.getFileName();
		} else 
			fileName = me.getFileName();
		
		// Forwarding runs in the tab context, with the current contact as the source chat.
		SharingUtil.doFileForward(fileName, mCurContact, ActiveFrame.getTabContext(), getResources());
	}
	
	/*
	 * *** Section for Listeners ***
	 */
	
	/**
	 * When ever user clicks on the gallery item, the file is opened
	 * in an external viewer. 
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener () {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// arg2 is the tapped grid position, which indexes mediaFileEntries directly.
			if(mediaFileEntries.get(arg2).getvName().
					equals(vName)) {
				doFileOpen(VPHOConstant.VPHOHomeDir+"/" + "VPHOFiles" +"/" + mediaFileEntries.get(arg2).getFileName());
			} else 
				doFileOpen(mediaFileEntries.get(arg2).getFileName());
		}//end OnItemClick() method
	};
	
	private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener () {

		// The switch matches these ids, not list order: Forward is listed first with id 1, Delete
		// second with id 0.
		final short IDD_DELETE = 0;
		final short IDD_FORWARD = 1;
		
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			
			//Forward and Delete choice.
			final VPHOListDialog whatToDoDialog = new VPHOListDialog(ActiveFrame.getTabContext(),
					 R.style.Theme_Transparent);
			 
	    	final ArrayList<DialogEntry> resendDialogEntries = new ArrayList<DialogEntry>();
	    
	    	resendDialogEntries.add(new DialogEntry(getResources().getString(R.string.forward),  
	    			  R.drawable.list_logo_reinvite, IDD_FORWARD));  
	    	
	    	resendDialogEntries.add(new DialogEntry(getResources().getString(R.string.delete),  
	    			  R.drawable.list_logo_delete, IDD_DELETE));  

	    	whatToDoDialog.setListEntries(new CustomDialogInfoAdapter(MediaGalleryActivity.this, resendDialogEntries)); 
	    	whatToDoDialog.setOnItemClickListener(new AdapterView.OnItemClickListener()  {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					// The chosen dialog row's id, cast to int, selects the DialogEntry whose own
					// id drives the switch.
					DialogEntry selectedEntry = resendDialogEntries.get((int)id);
					switch(selectedEntry.getId()) {
						case IDD_DELETE: {
							// position is the long-pressed grid item, captured as final when the
							// dialog was built.
							doDeleteFile(mediaFileEntries.get(position));
							break;
						} case IDD_FORWARD: {
							doForward(mediaFileEntries.get(position));
							break;
						}
					}
					// Dismisses whichever action ran, including a delete that already finished the
					// activity.
					whatToDoDialog.dismiss();
					
				}});	    	
	    	
	    	whatToDoDialog.setTitle(getResources().getString(R.string.choose_action));   
	    	whatToDoDialog.setCancelable(true);
	    	
	    	whatToDoDialog.show(); 
			
			// Returning true consumes the long press, so the item click listener does not also
			// open the file.
			return true;
		}
	};
}
