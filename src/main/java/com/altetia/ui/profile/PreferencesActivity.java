/*
 * Shows a settings screen for chat, notifications, privacy and appearance, backed by
 * VPHOConfigManager keys and by the owner profile in VPHOContactManager. onCreate inflates the
 * layout, and setupWidgets then reads each stored value into a status label and a checkbox before
 * it attaches the listeners. Checkbox changes go through onCheckedChanged to one toggle method per
 * setting, which writes the value and redraws the label from the store. Row clicks go through
 * onClick either to the chat backup screen or to a list dialog built in onCreateDialog, whose
 * choices write their own keys and update the label directly.
 */
package com.altetia.ui.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.ActiveFrame;
import com.altetia.R;
import com.altetia.adapter.CustomDialogInfoAdapter;
import com.altetia.bean.DialogEntry;
import com.altetia.manager.VPHOConfigManager;
import com.altetia.manager.VPHOContactManager;
import com.altetia.ui.dialog.VPHOListDialog;
import com.altetia.ui.misc.PhotoCropActivity;
import com.altetia.util.DeviceCompatibility;
import com.altetia.util.Log;

import java.util.ArrayList;

public class PreferencesActivity extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener
{
	
	// Define Dialog IDs
	private static final int IDD_TABMENU_DIALOG = 0;
	/**
	 * These ids are what showDialog passes to onCreateDialog, so each value must stay distinct for
	 * the switch there to pick the right dialog.
	 */
	private static final int IDD_FONTSIZE_DIALOG = 1;
	private static final int IDD_CHANGE_BACKGROUND = 2;
	private static final int IDD_CHAT_MESSAGE = 3;
	
	// Controls
	private TextView tvChatReply = null;
	/**
	 * Status labels beside each row, holding on/off text or a value, rewritten whenever the
	 * matching setting changes.
	 */
	private TextView tvTextNotification = null;
	private TextView tvSoundNotification = null;
	private TextView tvSoundNotificationTitle = null;
	private TextView tvVibrateNotification = null;
	private TextView tvCallUnknown = null;
	private TextView tvHideMe = null;
	private TextView tvChatFontSize = null;
	private TextView tvGeotagging = null;
	private TextView tvChatMessage = null;
	
	/**
	 * Each checkbox is set from its stored value before its listener is attached, so loading the
	 * screen never writes a setting back.
	 */
	private CheckBox cbChatReply = null;
	private CheckBox cbTextNotification = null;
	private CheckBox cbSoundNotification = null;
	private CheckBox cbVibrateNotification = null;
	private CheckBox cbCallUnknown = null;
	private CheckBox cbHideMe = null;
	private CheckBox cbGeotagging = null;
	
	/**
	 * Row containers: some receive the shared 80% width, others act as clickable buttons routed
	 * through onClick.
	 */
	private LinearLayout llTabMenu = null;
	private LinearLayout llChatReplyLay = null;
	private LinearLayout llChatBackupLay = null;
	private LinearLayout llChatMessage = null;
	private LinearLayout llTextNotificationLay = null;
	private LinearLayout llSoundNotificationLay = null;
	private LinearLayout llSoundNotificationOptLay = null;
	private LinearLayout llVibrateNotificationLay = null;
	private LinearLayout llCallUnknownLay = null;
	private LinearLayout llHideMeLay = null;
	private LinearLayout llChatFontSize = null;
	private LinearLayout llChatBackground = null;
	private LinearLayout llGeotaggingLay = null;
	
	/**
	 * Stored text-size index: 0 small, 1 medium, 2 large; any other value is shown as medium.
	 */
	private int chatFontSize = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Request no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The no-title request has to come before setContentView, and setupWidgets needs the
		// inflated views, so these three steps must stay in this order.
		setContentView(R.layout.preferences);
		
		setupWidgets();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Reports the screen start to the analytics tracker; it pairs with activityStop in onStop.
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

    @Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Fires for user taps and also for programmatic setChecked calls that change the state, as
		// in toggleTextNotification. Each toggle method reads its own box's isChecked rather than
		// the isChecked argument.
		switch (buttonView.getId())
		{
		case R.id.chat_reply_button:
		{
			toggleChatReply();
			break;
		}
		case R.id.notification_text_button:
		{
			toggleTextNotification();
			break;
		}
		case R.id.notification_sound_button:
		{
			toggleSoundNotification();
			break;
		}
		case R.id.notification_vibration_button:
		{
			toggleVibrateNotification();
			break;
		}
		case R.id.call_unknown_button:
		{
			toggleCallUnknown();
			break;
		}
		case R.id.invisible_search_button:
		{
			toggleHideMeSearch();
			break;
		}
		case R.id.geotagging_option_button:
		{
			toggleGeotagging();
			break;
		}
		default:
			break;
		}
	}
	@Override
	public void onClick(View v)
	{
		// The backup row opens another screen and the other three rows open list dialogs. The
		// isFinishing check keeps a dialog from being shown on an activity that is already
		// closing.
		switch(v.getId())
		{
			case R.id.chat_backup_option:
			{
				doBackUpSMSToEmail();
				break;
			}
			case R.id.chat_font_size_option:
			{
				if (!isFinishing())
				{
					showDialog(IDD_FONTSIZE_DIALOG);
				}
				break;
			}
			case R.id.chat_background_option:
			{
				if (!isFinishing())
				{
					showDialog(IDD_CHANGE_BACKGROUND);
				}
				break;
			}
			case R.id.chat_row_count:
			{
				if (!isFinishing())
				{
					showDialog(IDD_CHAT_MESSAGE);
				}
				break;
			}
		}
	}
	
	private void setupWidgets()
	{
		// Display.getWidth returns pixels; rows below get 80% of it, so a 480 px wide screen gives
		// 384 px rows.
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		
		// One LayoutParams instance is shared by every row it is applied to, so changing it later
		// changes all of them at once.
		LinearLayout.LayoutParams adaptLayout = new LinearLayout.LayoutParams((int) (width * 0.8), LinearLayout.LayoutParams.WRAP_CONTENT);
		
		llChatReplyLay = (LinearLayout) findViewById(R.id.chat_reply_lay);
		llChatReplyLay.setLayoutParams(adaptLayout);
		// The backup, message-count, font-size and background rows become buttons through onClick;
		// the checkbox rows only get the width.
		llChatBackupLay = (LinearLayout) findViewById(R.id.chat_backup_option);
		llChatBackupLay.setOnClickListener(this);
		//tab chat message
		llChatMessage = (LinearLayout) findViewById(R.id.chat_row_count);
		llChatMessage.setOnClickListener(this);
		//tab notification
		llTextNotificationLay = (LinearLayout) findViewById(R.id.notification_text_lay);
		llTextNotificationLay.setLayoutParams(adaptLayout);
		llSoundNotificationLay = (LinearLayout) findViewById(R.id.notification_sound_lay);
		llSoundNotificationOptLay = (LinearLayout) findViewById(R.id.notification_sound_option);
		llSoundNotificationLay.setLayoutParams(adaptLayout);
		llVibrateNotificationLay = (LinearLayout) findViewById(R.id.notification_vibration_lay);
		llVibrateNotificationLay.setLayoutParams(adaptLayout);
		llCallUnknownLay = (LinearLayout) findViewById(R.id.call_unknown_lay);
		llCallUnknownLay.setLayoutParams(adaptLayout);
		//tab privacy
		llHideMeLay = (LinearLayout) findViewById(R.id.invisible_search_lay);
		llHideMeLay.setLayoutParams(adaptLayout);
		//tab appearance on screen
		llChatFontSize = (LinearLayout) findViewById(R.id.chat_font_size_option);
		llChatFontSize.setOnClickListener(this);
		llChatBackground = (LinearLayout) findViewById(R.id.chat_background_option);
		llChatBackground.setOnClickListener(this);
		llChatBackground.setVisibility(View.VISIBLE);
		// add geotagging on option
		llGeotaggingLay = (LinearLayout) findViewById(R.id.geotagging_option_lay);
		llGeotaggingLay.setLayoutParams(adaptLayout);

		// Every boolean setting defaults to true when nothing is stored yet, so a fresh install
		// shows these rows as on.
		boolean chatReplyStatus = VPHOConfigManager.getConfigBoolean(this, "PREF_CHAT_REPLY", true);
		tvChatReply = (TextView) findViewById(R.id.chat_reply_status);
		tvChatReply.setText(chatReplyStatus ? getResources().getString(R.string.on) : getResources().getString(R.string.off));

		boolean notifTextStatus = VPHOConfigManager.getConfigBoolean(this, "PREF_NOTIFICATION_TEXT", true);
		tvTextNotification = (TextView) findViewById(R.id.notification_text_status);
		tvTextNotification.setText(notifTextStatus ? getResources().getString(R.string.on) : getResources().getString(R.string.off));

		boolean notifSoundStatus = VPHOConfigManager.getConfigBoolean(this, "PREF_NOTIFICATION_SOUND", true);
		tvSoundNotification = (TextView) findViewById(R.id.notification_sound_status);
		tvSoundNotificationTitle = (TextView) findViewById(R.id.notification_sound_title);
		tvSoundNotification.setText(notifSoundStatus ? getResources().getString(R.string.on) : getResources().getString(R.string.off));

		boolean notifVibrateStatus = VPHOConfigManager.getConfigBoolean(this, "PREF_NOTIFICATION_VIBRATE", true);
		tvVibrateNotification = (TextView) findViewById(R.id.notification_vibration_status);
		tvVibrateNotification.setText(notifVibrateStatus ? getResources().getString(R.string.on) : getResources().getString(R.string.off));

		boolean unknownCallStatus = VPHOConfigManager.getConfigBoolean(this, "PREF_UNKNOWN_CALL", true);
		tvCallUnknown = (TextView) findViewById(R.id.call_unknown_status);
		tvCallUnknown.setText(unknownCallStatus ? getResources().getString(R.string.on) : getResources().getString(R.string.off));

		// The message count defaults to 30, which is one of the three values the message dialog
		// offers.
		int messageCount = VPHOConfigManager.getConfigInteger(this, "PREF_CHATMESS", 30);
		tvChatMessage = (TextView) findViewById(R.id.chat_row_status);
		tvChatMessage.setText(messageCount + "");
		//add hide me search
		boolean invisibleSearchStatus = false;
		// The hidden-from-search state comes from the owner profile, not the config store. It
		// counts as on only when the flags equal 16 exactly; any other value shows off.
		if (VPHOContactManager.getInstance().getOwnerProfile().getFlags() == 16)
		{
			invisibleSearchStatus = true;
		}
		tvHideMe = (TextView) findViewById(R.id.invisible_search_status);
		tvHideMe.setText(invisibleSearchStatus ? getResources().getString(R.string.on) : getResources().getString(R.string.off));
		//add function font size on Screen
		chatFontSize = VPHOConfigManager.getConfigInteger(this, "PREF_TEXT_SIZE", 1);
		tvChatFontSize = (TextView) findViewById(R.id.chat_font_size_status);
		// Unlike the other labels, this one is null-checked, so a layout without it still loads.
		if (tvChatFontSize != null)
		{
			switch (chatFontSize)
			{
				case 0:
				{
					tvChatFontSize.setText(R.string.small);
					break;
				}
				case 1:
				{
					tvChatFontSize.setText(R.string.medium);
					break;
				}
				case 2:
				{
					tvChatFontSize.setText(R.string.large);
					break;
				}
				default:
				{
					tvChatFontSize.setText(R.string.medium);
					break;
				}
			}
		}
		//assign geotagging value
		boolean geotaggingStatus = VPHOConfigManager.getConfigBoolean(this, "PREF_GEOTAGGING", true);
		tvGeotagging = (TextView) findViewById(R.id.geotagging_option_status);
		tvGeotagging.setText(geotaggingStatus ? getResources().getString(R.string.on) : getResources().getString(R.string.off));
		//chat reply
		cbChatReply = (CheckBox) findViewById(R.id.chat_reply_button);
		cbChatReply.setChecked(chatReplyStatus);
		cbChatReply.setOnCheckedChangeListener(this);
		//notification text
		cbTextNotification = (CheckBox) findViewById(R.id.notification_text_button);
		cbTextNotification.setChecked(notifTextStatus);
		cbTextNotification.setOnCheckedChangeListener(this);
		//notification sound
		cbSoundNotification = (CheckBox) findViewById(R.id.notification_sound_button);
		cbSoundNotification.setChecked(notifSoundStatus);
		cbSoundNotification.setOnCheckedChangeListener(this);
		// With text notifications off, the sound checkbox is disabled and its row is greyed using
		// the alternate background and grey text. The title and option views are null-checked
		// because the layout may lack them.
		if (!notifTextStatus)
		{
			cbSoundNotification.setEnabled(false);
			llSoundNotificationLay.setBackgroundResource(R.drawable.settings_background_element2);
			tvSoundNotification.setTextColor(Color.rgb(0x5B, 0x5B, 0x5B));
			if (tvSoundNotificationTitle != null)
			{
				tvSoundNotificationTitle.setTextColor(Color.rgb(0x5B, 0x5B, 0x5B));
			}
			if (llSoundNotificationOptLay != null)
			{
				llSoundNotificationOptLay.setBackgroundResource(R.drawable.settings_background_element2);
			}
		}

		cbVibrateNotification = (CheckBox) findViewById(R.id.notification_vibration_button);
		cbVibrateNotification.setChecked(notifVibrateStatus);
		cbVibrateNotification.setOnCheckedChangeListener(this);

		cbCallUnknown = (CheckBox) findViewById(R.id.call_unknown_button);
		cbCallUnknown.setChecked(unknownCallStatus);
		cbCallUnknown.setOnCheckedChangeListener(this);

		cbHideMe = (CheckBox) findViewById(R.id.invisible_search_button);
		cbHideMe.setChecked(invisibleSearchStatus);
		cbHideMe.setOnCheckedChangeListener(this);
		//cb geotagging
		cbGeotagging = (CheckBox) findViewById(R.id.geotagging_option_button);
		cbGeotagging.setChecked(geotaggingStatus);
		cbGeotagging.setOnCheckedChangeListener(this);
		
		

	}

	private void toggleChatReply()
	{
		// Writes the box state, then reads the key back so the label and the box both show what
		// the store now holds. Calling setChecked with an unchanged value does not fire the
		// listener again.
		boolean chatReplyStatus = cbChatReply.isChecked();
		VPHOConfigManager.setConfigBoolean(this, "PREF_CHAT_REPLY", chatReplyStatus);
		tvChatReply.setText(VPHOConfigManager.getConfigBoolean(this, "PREF_CHAT_REPLY", false) ? getResources().getString(R.string.on)
		        : getResources().getString(R.string.off));
		cbChatReply.setChecked(VPHOConfigManager.getConfigBoolean(this, "PREF_CHAT_REPLY", false));
	}

	private void toggleTextNotification()
	{
		// Besides its own key, this copies the text state onto the sound and vibrate boxes and
		// labels. Because setChecked fires onCheckedChanged when the state really changes, turning
		// text off while sound is on runs toggleSoundNotification, which stores false for it;
		// vibrate behaves the same way. Turning text on stores true for both.
		boolean notifTextStatus = cbTextNotification.isChecked();
		VPHOConfigManager.setConfigBoolean(this, "PREF_NOTIFICATION_TEXT", notifTextStatus);
		tvTextNotification.setText(VPHOConfigManager.getConfigBoolean(this, "PREF_NOTIFICATION_TEXT", true) ? getResources().getString(R.string.on)
		        : getResources().getString(R.string.off));
		cbTextNotification.setChecked(VPHOConfigManager.getConfigBoolean(this, "PREF_NOTIFICATION_TEXT", true));
		tvSoundNotification.setText(VPHOConfigManager.getConfigBoolean(this, "PREF_NOTIFICATION_TEXT", true) ? getResources().getString(R.string.on)
		        : getResources().getString(R.string.off));
		cbSoundNotification.setChecked(VPHOConfigManager.getConfigBoolean(this, "PREF_NOTIFICATION_TEXT", true));
		tvVibrateNotification.setText(VPHOConfigManager.getConfigBoolean(this, "PREF_NOTIFICATION_TEXT", true) ? getResources().getString(R.string.on)
		        : getResources().getString(R.string.off));
		cbVibrateNotification.setChecked(VPHOConfigManager.getConfigBoolean(this, "PREF_NOTIFICATION_TEXT", true));

		// Only the sound box is enabled or disabled by the text state; the vibrate box stays
		// enabled either way.
		if (!notifTextStatus)
		{
			cbSoundNotification.setEnabled(false);

			llSoundNotificationLay.setBackgroundResource(R.drawable.settings_background_element2);
			tvSoundNotification.setTextColor(Color.rgb(0x5B, 0x5B, 0x5B));
			if (tvSoundNotificationTitle != null)
			{
				tvSoundNotificationTitle.setTextColor(Color.rgb(0x5B, 0x5B, 0x5B));
			}
			if (llSoundNotificationOptLay != null)
			{
				llSoundNotificationOptLay.setBackgroundResource(R.drawable.settings_background_element2);
			}
		}
		else
		{
			// Restores the normal background and dark text, reversing the greyed look set by
			// setupWidgets or by the branch above.
			cbSoundNotification.setEnabled(true);

			llSoundNotificationLay.setBackgroundResource(R.drawable.settings_background_element);
			tvSoundNotification.setTextColor(Color.rgb(0x00, 0x00, 0x00));
			if (tvSoundNotificationTitle != null)
			{
				tvSoundNotificationTitle.setTextColor(Color.rgb(0x20, 0x20, 0x20));
			}
			if (llSoundNotificationOptLay != null)
			{
				llSoundNotificationOptLay.setBackgroundResource(R.drawable.settings_background_element);
			}

		}

	}
	private void toggleGeotagging()
	{
		boolean geotaggingStatus = cbGeotagging.isChecked();
		VPHOConfigManager.setConfigBoolean(this, "PREF_GEOTAGGING", geotaggingStatus);
		tvGeotagging.setText(VPHOConfigManager.getConfigBoolean(this, "PREF_GEOTAGGING", true) ? getResources().getString(R.string.on) : getResources().getString(R.string.off));
		cbGeotagging.setChecked(VPHOConfigManager.getConfigBoolean(this, "PREF_GEOTAGGING", true));
	}
	//back up chat messages to email
	private void doBackUpSMSToEmail()
	{
		// Uses the parent activity as the intent's context and gives the intent to ProfilePack
		// under the SHOW_CHAT_BACKUP key, rather than calling startActivity here.
		Intent intent = new Intent(getParent(), ChatBackUpListActivity.class);
		ProfilePack.changeActivity("SHOW_CHAT_BACKUP", intent);
	}

	private void toggleSoundNotification()
	{
		// Writes only the sound key. When reached from toggleTextNotification, the box already
		// carries the copied text state.
		boolean notifSoundStatus = cbSoundNotification.isChecked();
		VPHOConfigManager.setConfigBoolean(this, "PREF_NOTIFICATION_SOUND", notifSoundStatus);

		tvSoundNotification.setText(VPHOConfigManager.getConfigBoolean(this, "PREF_NOTIFICATION_SOUND", true) ? getResources().getString(R.string.on)
		        : getResources().getString(R.string.off));
		cbSoundNotification.setChecked(VPHOConfigManager.getConfigBoolean(this, "PREF_NOTIFICATION_SOUND", true));

	}

	private void toggleVibrateNotification()
	{
		boolean notifVibrateStatus = cbVibrateNotification.isChecked();
		VPHOConfigManager.setConfigBoolean(this, "PREF_NOTIFICATION_VIBRATE", notifVibrateStatus);
		tvVibrateNotification.setText(VPHOConfigManager.getConfigBoolean(this, "PREF_NOTIFICATION_VIBRATE", true) ? getResources().getString(R.string.on)
		        : getResources().getString(R.string.off));
		cbVibrateNotification.setChecked(VPHOConfigManager.getConfigBoolean(this, "PREF_NOTIFICATION_VIBRATE", true));
	}

	private void toggleCallUnknown()
	{
		boolean callUnknownStatus = cbCallUnknown.isChecked();
		VPHOConfigManager.setConfigBoolean(this, "PREF_UNKNOWN_CALL", callUnknownStatus);
		tvCallUnknown.setText(VPHOConfigManager.getConfigBoolean(this, "PREF_UNKNOWN_CALL", true) ? getResources().getString(R.string.on)
		        : getResources().getString(R.string.off));
		cbCallUnknown.setChecked(VPHOConfigManager.getConfigBoolean(this, "PREF_UNKNOWN_CALL", true));
	}

	private void toggleHideMeSearch()
	{
		// The hidden state goes to the contact manager instead of the config store. The label then
		// reflects the resulting profile flags (on only for 16), while the box keeps the requested
		// state.
		boolean hideSearchStatus = cbHideMe.isChecked();
		VPHOContactManager.getInstance().setOwnerHidden(hideSearchStatus);
		tvHideMe.setText(VPHOContactManager.getInstance().getOwnerProfile().getFlags() == 16 ? getResources().getString(R.string.on)
		        : getResources().getString(R.string.off));
		cbHideMe.setChecked(hideSearchStatus);
	}

	private void selectFontSize(int item)
	{
		// Maps an index to a label the same way setupWidgets does; it is called after a font
		// dialog choice has been stored.
		switch (item)
		{
			case 0:
			{
				tvChatFontSize.setText(R.string.small);
				break;
			}
			case 1:
			{
				tvChatFontSize.setText(R.string.medium);
				break;
			}
			case 2:
			{
				tvChatFontSize.setText(R.string.large);
				break;
			}
			default:
			{
				tvChatFontSize.setText(R.string.medium);
				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// showDialog calls this the first time each id is requested, and the Activity reuses the
		// returned dialog afterwards. So each list, and the background compatibility check, is
		// built once per activity instance.
		final Resources rs = this.getResources();

		Dialog dialog = null;
		switch (id)
		{
			//dialog for tab position (top/bottom)
			
			case IDD_TABMENU_DIALOG:
			{
				// Every dialog here is created on the tab context from ActiveFrame rather than on
				// this activity.
				VPHOListDialog tabMenuBuilder = new VPHOListDialog(ActiveFrame.getTabContext(),R.style.Theme_Transparent);
				final ArrayList<DialogEntry> itemsSM = new ArrayList<DialogEntry>();
				
				tabMenuBuilder.setTitle(getResources().getString(R.string.tab_menu_title));
				tabMenuBuilder.setCancelable(true);
				
				itemsSM.add(new DialogEntry(rs.getString(R.string.top), R.drawable.icon_online, 0));
				itemsSM.add(new DialogEntry(rs.getString(R.string.bottom), R.drawable.icon_online, 1));
				
				tabMenuBuilder.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
					{
						// The clicked row id indexes the entry list, then the entry's own id picks
						// the branch; both branches only log.
						DialogEntry selectedEntry = itemsSM.get((int)arg3);
						switch (selectedEntry.getId())
						{
							case 0:
							{
								Log.d("PreferencesActivity", "Top Tab Menu selected!");
								break;
							}
							case 1:
							{
								Log.d("PreferencesActivity", "Bottom Tab Menu selected!");
								break;
							}
						}
					}
				});
				
				tabMenuBuilder.setListEntries(new CustomDialogInfoAdapter(this, itemsSM));
				dialog = tabMenuBuilder;
				break;
			}
			case IDD_FONTSIZE_DIALOG:
			{
				final VPHOListDialog fontSizeBuilder = new VPHOListDialog(ActiveFrame.getTabContext(),R.style.Theme_Transparent);

				final ArrayList<DialogEntry> clickableItems = new ArrayList<DialogEntry>();
				fontSizeBuilder.setTitle(getResources().getString(R.string.chat_size_title));
				fontSizeBuilder.setCancelable(true);

				// Entry ids 0 to 2 are exactly the indexes stored under PREF_TEXT_SIZE and mapped
				// by selectFontSize.
				clickableItems.add(new DialogEntry(rs.getString(R.string.small), R.drawable.list_logo_rename, 0));
				clickableItems.add(new DialogEntry(rs.getString(R.string.medium), R.drawable.list_logo_rename, 1));
				clickableItems.add(new DialogEntry(rs.getString(R.string.large), R.drawable.list_logo_rename, 2));

				fontSizeBuilder.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
					{
						DialogEntry selectedEntry = clickableItems.get((int)arg3);
						// Stores the index through the tab context with the generic setConfig,
						// then updates the label before closing the dialog.
						VPHOConfigManager.setConfig(ActiveFrame.getTabContext(), "PREF_TEXT_SIZE", Integer.valueOf(selectedEntry.getId()));
						selectFontSize(selectedEntry.getId());
						fontSizeBuilder.dismiss();
					}
				});

				fontSizeBuilder.setListEntries(new CustomDialogInfoAdapter(this, clickableItems));
				dialog = fontSizeBuilder;
				break;
			}
			
			case IDD_CHANGE_BACKGROUND:
			{
				final Resources rc = this.getResources();
				final VPHOListDialog backgroundBuilder = new VPHOListDialog(ActiveFrame.getTabContext(),R.style.Theme_Transparent);
				final ArrayList<DialogEntry> itemsChange = new ArrayList<DialogEntry>();
				
				backgroundBuilder.setTitle(getResources().getString(R.string.chat_background_title));
				backgroundBuilder.setCancelable(true);
				
				// Entry ids stay fixed even when the library entry is left out, so the click
				// handler switches on ids, not row positions. Without library support the list is
				// camera(0), Default(2), cancel(3), and tapping the second row resolves to id 2.
				itemsChange.add(new DialogEntry(rc.getString(R.string.change_img_profile_picture_camera), R.drawable.list_logo_camera, 0));
				//check if support-->add option change BackGroundFromLibrary
				if(DeviceCompatibility.isSupportChatBackground()==true)
					itemsChange.add(new DialogEntry(rc.getString(R.string.change_img_profile_picture_lib), R.drawable.list_logo_library, 1));
				itemsChange.add(new DialogEntry("Default", R.drawable.icon_online, 2));
				itemsChange.add(new DialogEntry(rc.getString(R.string.cancel), R.drawable.list_logo_cancel, 3));
				
				backgroundBuilder.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
					{
						DialogEntry selectedEntry = itemsChange.get((int)arg3);
						switch (selectedEntry.getId())
						{
							case 0:
							{
								// Camera and library both open PhotoCropActivity and differ only
								// in the EXTRA_CROP_TYPE value, 2 or 3.
								Intent intent = new Intent(getParent(), PhotoCropActivity.class);
								Bundle bundle = new Bundle();
								bundle.putInt("EXTRA_CROP_TYPE", 2);
								intent.putExtras(bundle);
								startActivity(intent);
								break;
							}
							case 1:
							{
								Intent intent = new Intent(getParent(), PhotoCropActivity.class);
								Bundle bundle = new Bundle();
								bundle.putInt("EXTRA_CROP_TYPE", 3);
								intent.putExtras(bundle);
								startActivity(intent);
								break;
							}
							case 2:
							{
								// Choosing Default stores an empty string under the background
								// key.
								VPHOConfigManager.setConfigString(ActiveFrame.getTabContext(), "PREF_CHAT_BACKGROUND", "");
								break;
							}
						}
						// Every choice closes the dialog, including Cancel (id 3), which has no
						// case. The crop screen has already been started by the time this runs.
						backgroundBuilder.cancel();
					}
				});
				backgroundBuilder.setListEntries(new CustomDialogInfoAdapter(this, itemsChange));
				dialog = backgroundBuilder;
				break;
			}
			case IDD_CHAT_MESSAGE:
			{
				final VPHOListDialog chatMessBuilder = new VPHOListDialog(ActiveFrame.getTabContext(),R.style.Theme_Transparent);
				final ArrayList<DialogEntry> chatMessItems = new ArrayList<DialogEntry>();

				chatMessBuilder.setTitle(ActiveFrame.getTabContext().getResources().getString(R.string.chat_message));
				chatMessBuilder.setCancelable(true);

				// Entry ids are the counts themselves, so the chosen id is both stored under
				// PREF_CHATMESS and shown; picking 60 stores 60 and sets the label to "60".
				chatMessItems.add(new DialogEntry("30", R.drawable.list_logo_email, 30));
				chatMessItems.add(new DialogEntry("60", R.drawable.list_logo_email, 60));
				chatMessItems.add(new DialogEntry("100", R.drawable.list_logo_email, 100));

				chatMessBuilder.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
					{
						DialogEntry selectedEntry = chatMessItems.get((int)arg3);
						VPHOConfigManager.setConfig(ActiveFrame.getTabContext(), "PREF_CHATMESS", Integer.valueOf(selectedEntry.getId()));
						tvChatMessage.setText(selectedEntry.getId() + "");
						chatMessBuilder.dismiss();
					}
				});

				chatMessBuilder.setListEntries(new CustomDialogInfoAdapter(this, chatMessItems));
				dialog = chatMessBuilder;
				break;
			}
		}
		// Stays null for any id not handled above.
		return dialog;
	}
}
