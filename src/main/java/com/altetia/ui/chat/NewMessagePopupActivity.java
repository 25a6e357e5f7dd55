package com.altetia.ui.chat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.bean.Contact;
import com.altetia.manager.VPHOChatManager;
import com.altetia.manager.VPHOContactManager;
import com.altetia.util.BitmapUtil;
import com.altetia.util.StringUtil;

/**
 * Implements Popup Activity for Android targets. Shows a new text message and the
 * contact who sent it, and lets the user reply.
 * @see VPHOChatManager
 */
public class NewMessagePopupActivity extends Activity implements View.OnClickListener {
	private ImageView ivProfilePicture = null;
	private TextView tvUsername = null;
	private TextView tvUserPhone = null;
	private TextView tvChatText = null;
	private EditText etEnterText = null;
	private Button btnSend = null;
	private Button btnClose = null;
	// current contact - owner of new message
	private Contact mCurContact = null;
	// Message to show in this activity.
	private String message = "";
	// There is flag to indicate if contact is unknown or not.
	private boolean isNotContact = false;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);//Statement is used to hide title of main screen
		setContentView(R.layout.popup_chat_reply);
		
		Bundle bundle = this.getIntent().getExtras();
		// A sender with no saved contact gets a placeholder Contact, and isNotContact changes what
		// the title and subtitle show.
		String vName = bundle.getString("EXTRA_VNAME");
	
		mCurContact = VPHOContactManager.getInstance().getContactByVName(vName);
		if(mCurContact == null) {
			mCurContact = new Contact();
			mCurContact.unknownContact(vName);
			isNotContact = true;
		}
		
		message = bundle.getString("EXTRA_TEXT_MESSAGE");

		setupWidgets();
	}

	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);		
	}
	
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.send: {
				// The notification is cleared before the reply is recorded. With no break, this
				// case falls through to finish().
				VPHOChatManager.getInstance().clearChatNotification(this);
				this.doAddChatRecord();
			}
			// sending also closes the popup
			case R.id.close_popup_chat: {
				finish();
				break;
			}
		}
	}
	
	private void setupWidgets() {
		btnSend = (Button) findViewById(R.id.send);
		btnClose = (Button) findViewById(R.id.close_popup_chat);
		etEnterText = (EditText) findViewById(R.id.entertext);		
		tvChatText = (TextView) findViewById(R.id.chat_text);
		tvUsername = (TextView) findViewById(R.id.title);
		tvUserPhone = (TextView) findViewById(R.id.subtitle);
		ivProfilePicture = (ImageView) findViewById(R.id.photo);
		
		tvChatText.setText(message);
		// Unknown senders show their vName, through removeVN, as the title with a blank subtitle.
		// Known contacts show their full name above the vName.
		tvUsername.setText(isNotContact?StringUtil.removeVN(mCurContact.getVname()):mCurContact.getFullName());
		tvUserPhone.setText(isNotContact?"":StringUtil.removeVN(mCurContact.getVname()));
		setPhoto(mCurContact.getLastPictureBitmap());
		
		btnSend.setOnClickListener(this);
		btnClose.setOnClickListener(this);
	}
	
	/*
	 * *** Life cycle methods ***
	 */
	protected void onResume() {
		super.onResume();
		// The popup is registered while visible so NativeLib can push new messages through
		// refreshContent. onStop clears it, so a stopped popup is not kept as the target.
		NativeLib.setMessagePopupWindow(this);
	}
	
	protected void onStop() {
		super.onStop();
		
		//Remove self reference from NativeLib.
		NativeLib.setMessagePopupWindow(null);
		EasyTracker.getInstance().activityStop(this);
	}
	
	/*
	 * *** Public Methods ***
	 */
	/**
	 * Refresh content of window with new content <b>can</b> be called in new thread
	 * @param vName
	 * @param textMessage
	 */
	public void refreshContent(final String vName, final String textMessage) {
		// This may be called off the UI thread, so every view change is posted to it. setupWidgets
		// runs again, rebinding the text, the photo and the same click listeners.
		this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        		mCurContact = VPHOContactManager.getInstance().getContactByVName(vName);
        		isNotContact = false;
        		if(mCurContact == null) {
        			mCurContact = new Contact();
        			mCurContact.unknownContact(vName);
        			isNotContact = true;
        		}
        		
        		message = textMessage;
		
        		setupWidgets();
            }
        });		
	}
	
	/**
	 * Function set photo for user in title of activity.
	 * @param photoBitmap we need Bitmap from Contact entry.
	 */
	public void setPhoto(Bitmap photoBitmap) {
		// The placeholder drawable is shown when there is no photo. Otherwise the photo is scaled
		// to a size taken from the placeholder and given corners of radius 5.
		Bitmap bitmap = BitmapUtil.decodeResource(this.getResources(),
	                R.drawable.profilepicture);
		
		//THESE NOT HARDCODED VALUES - we take width and height from resource image, converted into bitmap. 
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		if(photoBitmap != null) {
			bitmap = Bitmap.createScaledBitmap(photoBitmap, width, height, true);
			bitmap = BitmapUtil.getRoundedCornerBitmap(bitmap, width, height, this, 5L);
		}
		
		ivProfilePicture.setImageBitmap(bitmap);
	}

	/*
	 * *** Handling Methods ***
	 */
	/**
	 * Adds the entered text as a new chat record for the current contact.
	 */
	private void doAddChatRecord() {
		if(etEnterText == null)
			return;
		
		String enterText = etEnterText.getText().toString();
		// Only an exactly empty string is skipped, so whitespace-only text is still sent. The
		// field is cleared before the record is added.
		if(!enterText.equals("")) {
			etEnterText.setText("");
			VPHOChatManager.getInstance().addNewRecord(mCurContact.getVname(), enterText);
		}
	}
}
