/*
 * Hosts the app's main tab screen, in which Contacts, Chat, Dial, History, Profile and Call each
 * run as an embedded activity, and routes work arriving from outside into the right tab or dialog.
 * onResume is the hub: it starts a phone book sync thread, reports status and location to
 * NativeLib, shows a pending incoming call, acts on one-shot intent extras, then drains contact
 * requests and pending actions and may show the rate prompt. NativeLib and other callers reach the
 * live instance through the static sActiveFrameInstance and call the public methods, which hop
 * onto the UI thread to show dialogs and update tab badges. Most contact dialogs share mVName and
 * mFullName, so each accept or ignore task acts on whichever request set them last. Tab bar
 * visibility follows the soft keyboard through TabHostSKB, gated by mFlgVisibleTabWidget and
 * isNotKeyboardRelated.
 */
package com.altetia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.adapter.CustomDialogInfoAdapter;
import com.altetia.bean.Contact;
import com.altetia.bean.DialogEntry;
import com.altetia.constant.VPHOConstant;
import com.altetia.manager.VPHOCallManager;
import com.altetia.manager.VPHOChatManager;
import com.altetia.manager.VPHOConfigManager;
import com.altetia.manager.VPHOContactManager;
import com.altetia.manager.VPHOLocationManager;
import com.altetia.manager.VPHOPhoneBookManager;
import com.altetia.manager.VPHOServerTransferManager;
import com.altetia.service.VPHOService;
import com.altetia.ui.call.CallPack;
import com.altetia.ui.call.DialpadPack;
import com.altetia.ui.call.IncomingCallActivity;
import com.altetia.ui.call.VoiceCallActivity;
import com.altetia.ui.chat.ChatPack;
import com.altetia.ui.chat.ChattingActivity;
import com.altetia.ui.chat.ShareMessageActivity;
import com.altetia.ui.contact.ContactsPack;
import com.altetia.ui.contact.SearchActivity;
import com.altetia.ui.dialog.VPHODialog;
import com.altetia.ui.dialog.VPHOListDialog;
import com.altetia.ui.dialog.VPHOProgressDialog;
import com.altetia.ui.history.HistoryPack;
import com.altetia.ui.misc.StartGuideActivity;
import com.altetia.ui.profile.ProfilePack;
import com.altetia.ui.profile.SettingsActivity;
import com.altetia.util.BitmapUtil;
import com.altetia.util.DeviceCompatibility;
import com.altetia.util.EMailUtil;
import com.altetia.util.FacebookUtil;
import com.altetia.util.Log;
import com.altetia.util.SmsUtil;
import com.altetia.util.StringUtil;
import com.altetia.widget.SoftKeyboardShownListener;
import com.altetia.widget.TabHostSKB;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * TabActivity hosting the six tab activities; it also listens for its own tab changes so the soft
 * keyboard can be hidden on every switch.
 */
public class ActiveFrame extends TabActivity implements OnTabChangeListener {
	
	// dialog ID
	private static final int IDD_SHOW_RATE_DIALOG = 2;
	/**
	 * These IDs are passed to showDialog and resolved by onCreateDialog and onPrepareDialog, so
	 * each must stay unique within this activity.
	 */
	private static final int IDD_TELL_FRIEND = 3;
	private static final int IDD_SHOW_COSYNC = 4;
	private static final int IDD_INVITE_FRIEND = 5;
	private static final int IDD_CONTACT_BLOCKED = 6;
	private static final int IDD_ACCEPT_CONTACT = 7;
	private static final int IDD_IGNORE_CONTACT = 8;

	private static final String LOG_TAG = "VPHO:ActiveFrame";	
	/**
	 * Reset to true by both buttons of the double-login dialog; it shares its name with the
	 * doubleLogin() method.
	 */
	public static boolean doubleLogin = true;
	
	public static Uri uri = null;
	
	/**
	 * Set in onCreate and again in onResume if it is null; every static helper and getTabContext
	 * read this reference, so it must point at the live activity.
	 */
	private static ActiveFrame sActiveFrameInstance = null;

	/**
	 * Static so changeTab and switchToChat can be called without an instance; it is assigned in
	 * onCreate before applyTabs runs.
	 */
	private static TabHost sTabHost = null;
	
	/**
	 * When false, keyboard show and hide events no longer toggle the tab bar;
	 * setVisibleTabWidgetNoKeyboard sets it to the requested visibility.
	 */
	public static boolean isNotKeyboardRelated = true;
	/**
	 * Set when a contact request dialog was raised, so doContactRequest can switch to the Contacts
	 * tab once no call is running.
	 */
	private static boolean isShowContactList = false;
	
	private VPHOProgressDialog pdLoadingSpinner;
	
	/**
	 * Name pair of the contact request currently on screen; ContactAcceptedTask, ContactIgnoreTask
	 * and rejectContact read these fields rather than their own arguments.
	 */
	private String mVName = "";
	private String mFullName = "";
	/**
	 * Holds the one number offered in the invite dialog; the dialog reads it on click, so the
	 * value set just before showDialog is the one used.
	 */
	private String[] mNumberList = null;
	
	/**
	 * Gate for setVisibleTabWidget: only when true may keyboard events hide or show the tab bar;
	 * setSoftInputMode sets it from the window's soft input mode.
	 */
	protected boolean mFlgVisibleTabWidget = false;
	/**
	 * Cached tab bar visibility, compared in setVisibleTabWidget so the bar is only touched when
	 * the state really changes.
	 */
	protected boolean mVisibleTabWidget = true;
	protected SoftKeyboardShownListener mSoftKeyboardShownListener = null;
	
	private VPHODialog addAlertDialog = null;
	
	/**
	 * Incoming call data loaded from config in onResume; -1 and an empty name mean no call is
	 * waiting.
	 */
	int incomingCallId = -1;
	int incomingCallType = -1;
	String incomingCallVName = "";
	
    /** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        // Registers crash reporting, removes the title bar and inflates the tab layout, which must
        // be done before getTabHost can find the host view.
        super.onCreate(savedInstanceState);

        //Bugsense
        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
        
        Log.d(LOG_TAG, "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tabfraim);
        
        // use the voice call stream to adjust the volume
		this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		
		// The listener is set only when the layout inflated a TabHostSKB; with a plain TabHost the
		// tab bar never reacts to the keyboard.
		final View mainLayout = findViewById(android.R.id.tabhost);
        sActiveFrameInstance = this;
      
        if (mainLayout instanceof TabHostSKB) {
            ((TabHostSKB)mainLayout).setSoftKeyboardShownListener(new SoftKeyboardShownListener() {
					// Hides the tab bar while the keyboard shows (isShowing true gives
					// setVisibleTabWidget(false)), unless keyboard-driven hiding was turned off
					// through isNotKeyboardRelated.
					public void onSoftKeyboardShown(boolean isShowing) {
						if(isNotKeyboardRelated) {
							setVisibleTabWidget(!isShowing);
						}
				}
			});
        }
        
		// sTabHost must be assigned before applyTabs, which adds every tab through it.
		sTabHost = getTabHost();
		applyTabs();

		
		FacebookUtil.getMe(getTabContext());
    }
    
    
    @Override
	protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// No routing happens here; onResume, which runs after this, reads the intent stored by
    	// setIntent.
    	Log.d(LOG_TAG, "onNewIntent");

    	// keep the latest intent for getIntent()
        setIntent(intent);
    }


    /**
     * Clears the incoming call in memory and in config together, so the next onResume finds id -1
     * and shows no call window a second time.
     */
    private void setIncomingCallDefaultValue() {
    	incomingCallId = -1;
		incomingCallType = -1;
		incomingCallVName = "";
    	VPHOConfigManager.setConfig(this, "EXTRA_INCOMING_CALL_ID", -1);
    	VPHOConfigManager.setConfig(this, "EXTRA_INCOMING_CALL_TYPE", -1);
    	VPHOConfigManager.setConfigString(this, "EXTRA_INCOMING_CALL_VNAME", "");
    }
    
    
    /**
     * Reads the incoming call values from config; the id defaults to -1 when none was stored.
     */
    private void setIncomingCallValueOnNewIntent() {
		incomingCallId = VPHOConfigManager.getConfigInteger(this, "EXTRA_INCOMING_CALL_ID", -1);
		incomingCallType = VPHOConfigManager.getConfigInteger(this, "EXTRA_INCOMING_CALL_TYPE", -1);
		incomingCallVName = VPHOConfigManager.getConfigString(this, "EXTRA_INCOMING_CALL_VNAME", "");
    }
    
    
    /**
     * Runs on every return to the foreground, in a fixed order: sync, native status, in-call
     * layout, incoming call, intent extras, badges and contact requests, rate prompt, location.
     */
    @Override
	public void onResume() {    	
    	super.onResume();
    	
    	//Phone book sync
        Thread t = new Thread(new Runnable() {
			public void run() {
		        // Runs on a worker thread each resume; the consistency check is skipped when the
		        // first-time insert reports that it is still inserting, and the contact sync
		        // request follows in both cases.
		        boolean isInserting = VPHOPhoneBookManager.getInstance().insertVPHOPhoneBookFirstTime();
		        if(!isInserting)
		        	VPHOPhoneBookManager.getInstance().checkVPHOPhoneBookConsistency();
		        
		        VPHOContactManager.getInstance().retrieveContactToSync(true, true);
			}
		});
        t.start();

        
        NativeLib.svpQueryAccountInfo();

        Log.d(LOG_TAG, "onResume");

		// Sends the owner's full name to NativeLib once per process; if no owner profile exists
		// yet the flag stays false and the next resume tries again.
		if(!VPHOConstant.isLocalNameSet) {
			Contact ownerContact = VPHOContactManager.getInstance().getOwnerProfile();
			if(ownerContact != null) {
				NativeLib.svpSetDefaultLocalFullName(ownerContact.getFullName());
				VPHOConstant.isLocalNameSet = true;
			}
		}

		// Status 0 is sent on resume and status 1 in onPause, so NativeLib sees the two states
		// alternate with foreground and background.
		NativeLib.svpSetUserStatus(0);

		// NativeLib holds this activity only while it is resumed; onPause sets it back to null.
		NativeLib.setmActivity(this);

		if(sActiveFrameInstance == null)
			sActiveFrameInstance = this;
		
		// The keyguard manager and lock are created once and shared through static fields on
		// VPHOService; onPause runs the same lazy setup with a different lock tag.
		if(VPHOService.keyguardManager == null) {
			VPHOService.keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			VPHOService.keyguardLock =  VPHOService.keyguardManager.newKeyguardLock("ActiveFrame.keyGuardLock onResume");
		}
		
		// add "Incall" tab
		if(VPHOCallManager.isInCall()) {
			// Both branches only change tab widths: sixths of the screen while a call is active,
			// fifths otherwise.
			addInCallTab();
		} else {
			removeInCallTab();
		}

		// An id of 0 or below means no call is waiting; after the window opens the stored values
		// are reset so a later resume cannot show it again.
		setIncomingCallValueOnNewIntent();
		if(incomingCallId > 0) {
			Log.d(LOG_TAG, "onResume incomingCall > 0");
			showIncomingCallWindow(incomingCallId, incomingCallType, incomingCallVName);
			setIncomingCallDefaultValue();
		}
		
		// check extra from intent
		Bundle extras = null;
		// Extras are removed after use because onNewIntent keeps the same intent for getIntent,
		// and each onResume would otherwise act on them again.
		if(this.getIntent() != null)
			extras = this.getIntent().getExtras();
		
		if (extras != null) {
			if(extras.containsKey("EXTRA_FIRST_TIME_LOGIN")) {
				getIntent().removeExtra("EXTRA_FIRST_TIME_LOGIN");
				// On first login phone book sync is switched on; the welcome guide appears only
				// when the display language reads as English.
				VPHOConfigManager.setConfigBoolean(getApplicationContext(), "phone_book_sync", true);
				if(getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("English")) {
					// show welcome screen in english
					showWelcomeScreen();
				}
			}
			// Routing extras count only if the intent is less than 2000 ms old; a timestamp 1500
			// ms old is acted on, one 2500 ms old is ignored, so a stale intent restored later
			// does nothing.
			if(extras.containsKey("EXTRA_TIMESTAMP") && System.currentTimeMillis() - extras.getLong("EXTRA_TIMESTAMP") < 2000) {
				
				if(extras.containsKey("EXTRA_IMAGE_URI")) {
					
					// Sharing an image returns at once, so badges, contact requests, the rate
					// prompt and geotagging are skipped on this resume.
					shareFromGallery((Uri)extras.getParcelable("EXTRA_IMAGE_URI"), extras.getString("EXTRA_VNAME"));
					getIntent().removeExtra("EXTRA_IMAGE_URI");
					getIntent().removeExtra("EXTRA_VNAME");
					return;
					
				} else if(extras.containsKey("EXTRA_VNAME_FROM_PHONEBOOK")) {
					
					doShowChat(extras.getString("EXTRA_VNAME_FROM_PHONEBOOK"));
					getIntent().removeExtra("EXTRA_VNAME_FROM_PHONEBOOK");
					
				} else if(extras.containsKey("EXTRA_VNAME_TO_CALL")) {
					String vNameBuffer = extras.getString("EXTRA_VNAME_TO_CALL");
					getIntent().removeExtra("EXTRA_VNAME_TO_CALL");
					
					// A call starts only for a known contact whose flags are 0 or 32; other flag
					// values show the blocked dialog, and an unknown name offers an invite
					// instead.
					Contact bufferContact = VPHOContactManager.getInstance().getContact(vNameBuffer, (short) 0);
					if(bufferContact != null) {
						if(bufferContact.getFlags() == 0 || bufferContact.getFlags() == 32) {
							
							Intent intent = new Intent(getTabContext(), VoiceCallActivity.class);
							intent.putExtra("EXTRA_VNAME", vNameBuffer);
							intent.putExtra("EXTRA_VNUMBER", bufferContact.getVnumber());
							// The call screen is pushed into the Call tab, which is selected, and
							// the tab bar is switched to the six-tab width.
							CallPack.changeActivity("SHOW_VOICE_CALL", intent, true);
							changeTab(VPHOConstant.TAB_CALL);
							getMe().addInCallTab();
							
						} else {
							
							if(!isFinishing())
								showDialog(IDD_CONTACT_BLOCKED);
							
						}
					} else {
						// Every "VN" in the name becomes "+", so "VN123" becomes "+123", which
						// becomes the single number for the invite SMS.
						vNameBuffer = vNameBuffer.replace("VN", "+");
						mNumberList = new String[1];
						mNumberList[0] = vNameBuffer;
						
						if(!isFinishing()) 
							showDialog(IDD_INVITE_FRIEND);
						
					}
				} else if(extras.containsKey("EXTRA_VNAME_TO_SMS")) {
					String vNameBuffer = extras.getString("EXTRA_VNAME_TO_SMS");
					getIntent().removeExtra("EXTRA_VNAME_TO_SMS");
					
					// Same flag check as the call branch, but a known contact opens the chat
					// screen instead of a call.
					Contact bufferContact = VPHOContactManager.getInstance().getContact(vNameBuffer, (short) 0);
					if(bufferContact != null) {
						if(bufferContact.getFlags() == 0 || bufferContact.getFlags() == 32) {
							
							doShowChat(vNameBuffer);
	
						} else {
							
							if(!isFinishing())
								showDialog(IDD_CONTACT_BLOCKED);
	
						}
					} else {
						vNameBuffer = vNameBuffer.replace("VN", "+");
						mNumberList = new String[1];
						mNumberList[0] = vNameBuffer;
						
						if(!isFinishing()) 
							showDialog(IDD_INVITE_FRIEND);
						
					}
				}
			}
		}

		// The chat badge is updated only when the count is positive, so a badge already showing is
		// left as is when the count drops to 0.
		int messcount = VPHOChatManager.getInstance().checkChatData();
        if(messcount > 0)
            UpdateChatBadge(messcount);

        // Both calls queue their UI work with runOnUiThread, which on the main thread runs at
        // once, before the rate prompt check.
        doContactRequest();
        
        doPendingActions();

        doShowRateMeDialog();

    	//Geotagging
		if(VPHOConfigManager.getConfigBoolean(this, "PREF_GEOTAGGING", true)) {
			// The callback sends coordinates only for a non-null location; with geotagging turned
			// off, -1, -1 is sent instead.
			VPHOLocationManager.LocationResult result = new VPHOLocationManager.LocationResult() {
	            public void gotLocation(Location location) {
	                if (location != null) {
	                	NativeLib.svpSetUserLocation(location.getLatitude(), location.getLongitude());
	                }
	            }
	        };
	        VPHOLocationManager locationManager = new VPHOLocationManager();
	        locationManager.getLocation(this, result);
		} else {
            NativeLib.svpSetUserLocation(-1, -1);			
		}
    } 

    /**
     * Shows the rate prompt once for every eleven qualifying resumes. The counter goes from 0 up
     * to 10 over ten calls, and the eleventh call resets it to 0 and shows the dialog. Once the
     * counter is -1, as set by the rate and feedback buttons, neither branch matches and the
     * prompt never returns.
     */
    private void doShowRateMeDialog() {
    	int rateMeCounter = VPHOConfigManager.getConfigInteger(this, "rate_me_dialog_counter", 0);
    	Date now = new Date();
        // With no stored signup time this is the 1970 epoch, so the year differs from today and
        // the day check never delays the prompt.
        Date signupDate = new Date(VPHOConfigManager.getConfigLong(this, "DATE_WHEN_SINGUP", 0));
        if(now.after(signupDate)) {
	    	Calendar calToday = Calendar.getInstance();
			calToday.setTime(now);
			Calendar calUserTime = Calendar.getInstance();
			calUserTime.setTime(signupDate);
			// Returns while today is less than two days of the year after signup within the same
			// year: signup on day 100 blocks days 100 and 101 and allows day 102. Across a year
			// change the years differ and the prompt is not delayed.
			if(calToday.get(Calendar.YEAR) == calUserTime.get(Calendar.YEAR)
					&& (calToday.get(Calendar.DAY_OF_YEAR) - calUserTime.get(Calendar.DAY_OF_YEAR)) < 2) {
				Log.d(LOG_TAG, "RATEME NOT AFTER ONE DAY");
				return;
			}
        }
        
        if(rateMeCounter < 10 && rateMeCounter >= 0) {
        	rateMeCounter++;
			VPHOConfigManager.setConfig(this, "rate_me_dialog_counter", rateMeCounter);
        } else if(rateMeCounter == 10) {
        	rateMeCounter = 0;
			VPHOConfigManager.setConfig(this, "rate_me_dialog_counter", rateMeCounter);
			if(!isFinishing())
				showDialog(IDD_SHOW_RATE_DIALOG);            	
        }
	}


	/**
	 * Falls back to the application object when no ActiveFrame exists, so dialogs built from it
	 * need a live activity to be shown.
	 */
	public static Context getTabContext() {
		return (sActiveFrameInstance == null) ? VPHOData.getMe() : sActiveFrameInstance;
	}
	
	/**
	 * Requires an ActiveFrame instance to exist; getMe returns null before onCreate.
	 */
	public static Display getDefaultDisplay() {
		return getMe().getWindowManager().getDefaultDisplay();
	}
	
	public static ActiveFrame getMe() {
		return sActiveFrameInstance;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_contacts, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both items open managed dialogs; the sync dialog starts its background task from
		// onPrepareDialog.
		switch (item.getItemId()) {

		case R.id.mm_contacts_invite:
			
			if (!isFinishing())
				showDialog(IDD_TELL_FRIEND);
			
			break;
			
		case R.id.mm_contacts_update:

			if (!isFinishing())
				showDialog(IDD_SHOW_COSYNC);

			break;
			
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Forces the tab bar visible first, then pushes the search screen into the Contacts tab and
	 * selects that tab.
	 */
	private void doExternalSearch() {
    	setTabVisibility(true);
		
    	Intent in = new Intent().setClass(getTabContext(), SearchActivity.class);
    	ContactsPack.changeActivity("SEARCHACTIVITY", in);
    	
    	changeTab(VPHOConstant.TAB_CONTACTS);		
	}

	/**
	 * Same pattern as doExternalSearch, pushing the settings screen into the Profile tab.
	 */
	private void doShowSetting() {
    	setTabVisibility(true);
		
	    Intent settingIntent = new Intent(getTabContext(), SettingsActivity.class);
	    ProfilePack.changeActivity("SHOW_SETTINGS", settingIntent, true);

	    changeTab(VPHOConstant.TAB_PROFILE);		
	}

	/**
	 * Tab order is an index contract: 0 Contacts, 1 Chat, 2 Dial, 3 History, 4 Profile, 5 Call.
	 * changeTab(VPHOConstant.TAB_CHATTING), changeTab(VPHOConstant.TAB_PROFILE) and changeTab(VPHOConstant.TAB_CALL), and the badge lookups at children 1 and 3, all
	 * rely on this order, so reordering or inserting a tab moves every one of them.
	 */
	private void applyTabs() {
		Intent intent = new Intent().setClass(this, ContactsPack.class);
		addTab("Contacts", intent, R.drawable.contactsdsc);
		// Each addTab call selects its new tab, so the last one added would be current; the second
		// setCurrentTab(0) below leaves Contacts selected.
		sTabHost.setCurrentTab(0);

		intent = new Intent().setClass(this, ChatPack.class);
		addTab("Chat", intent, R.drawable.chatdsc);

		intent = new Intent().setClass(this, DialpadPack.class);
		addTab("Dial", intent, R.drawable.dialpaddsc2);

		intent = new Intent().setClass(this, HistoryPack.class);
		addTab("History", intent, R.drawable.historydsc);

		intent = new Intent().setClass(this, ProfilePack.class);		
		addTab("Profile", intent, R.drawable.profiledsc);
	
		intent = new Intent().setClass(this, CallPack.class);
		addTab("Call", intent, R.drawable.dialdsc);
		
		// Must run after all six tabs exist, since it walks the tab widget's children and binds
		// each touch listener by its label.
		applyClicker();
		sTabHost.setCurrentTab(0);
       
		// Registered last, so the tab selections made while building the tabs do not run
		// hideSoftInput.
		sTabHost.setOnTabChangedListener(this);
	}
	
	/**
	 * Negative indexes are ignored; both branches select the given index.
	 */
	public static void changeTab(int i) {
		if (i > -1) {
			if (i == 0)
				sTabHost.setCurrentTab(0);
			else
				sTabHost.setCurrentTab(i);
		}
	}

	private void addTab(String tag, Intent intent, int icon) {
		
		View view = (View) LayoutInflater.from(this).inflate(R.layout.tabview, getTabWidget(), false);
	    // SINGLE_TOP lets each tab's activity be reused rather than stacked. Width is one fifth of
	    // the display, so 720 px gives 144 px per tab until removeInCallTab or addInCallTab resets
	    // it.
	    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// calculate width per tab
 		view.setLayoutParams(new ViewGroup.LayoutParams(DeviceCompatibility.getDisplay(this).getWidth() / 5, ViewGroup.LayoutParams.FILL_PARENT));
		view.setBackgroundResource(R.drawable.tab);
		
		// add text label
		final String tabTag = tag;
		TextView text = ((TextView)view.findViewById(R.id.tabText));
		// Maps the fixed English tag to its localized label; an unknown tag is shown as given.
		if(tabTag.equals("Contacts"))
			tag = getString(R.string.contacts);
		else if(tabTag.equals("Chat"))
			tag = getString(R.string.chat);
		else if(tabTag.equals("Dial"))
			tag = getString(R.string.dialpad);
		else if(tabTag.equals("Profile"))
			tag = getString(R.string.profile);
		else if(tabTag.equals("Call"))
			tag = getString(R.string.call);
		else if(tabTag.equals("History"))
			tag = getString(R.string.history);
		
		text.setText(tag);

		// add image view
		((ImageView)view.findViewById(R.id.icon)).setImageResource(icon);

		// The tab tag stays the fixed English name (tabTag) while only the label is localized.
		// onKeyDown and switchToChat look tabs up by these English tags, and applyClicker matches
		// the localized label text.
		TabSpec spec = sTabHost.newTabSpec(tabTag).setIndicator(view).setContent(intent);
		sTabHost.addTab(spec);

		sTabHost.setCurrentTabByTag(tabTag);

		Log.d(LOG_TAG, "Tab added: " + tabTag);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		
		// Back from any tab other than Contacts returns to Contacts and resets its embedded
		// activity; only Back on Contacts finishes the activity. Repeated key events are ignored.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (sTabHost.getCurrentTabTag().equals("Contacts")) {
				finish();
            } else {
            	sTabHost.setCurrentTabByTag("Contacts");
				ContactsPack.startDefaultActivity();
            }
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
			// the search key is consumed without action
		} else {
			// Every key other than the first Back or Search press falls through to the default
			// handling and its result.
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}
	
	/**
	 * The framework creates each managed dialog once per id and keeps it, so the code here runs on
	 * first show only; per-show work belongs in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		
		switch (id) {
		case IDD_SHOW_RATE_DIALOG: {
			// Rate and Feedback set the counter to -1, which ends further prompts; Later leaves it
			// at 0, so the cycle of eleven resumes starts again.
			final VPHODialog rateMeDialog = VPHODialog.createDialog(getTabContext(), getTabContext().getResources().getString(R.string.rateit), 
					getTabContext().getResources().getString(R.string.rateit_desc));
			dlg = rateMeDialog;
			rateMeDialog.setPositiveButton(R.string.rateit_btn1, new OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(VPHOConstant.VPHO_GOOGLE_PLAY_URL)));
					VPHOConfigManager.setConfig(getTabContext(), "rate_me_dialog_counter", -1);
					rateMeDialog.dismiss();
				}
			});
			rateMeDialog.setNeutralButton(R.string.rateit_btn2, new OnClickListener() {
				public void onClick(View v) {
					String title = getTabContext().getString(R.string.rateit_btn2);
					String subject = getTabContext().getString(R.string.rateit_btn2);
					String message =  "";
					// The feedback mail has an empty body; subject and title both come from the
					// same string resource.
					String[] recipientList = {"support@company.example"};
					EMailUtil.sendEmail(getTabContext(), recipientList, title, subject, message);
					VPHOConfigManager.setConfig(getTabContext(), "rate_me_dialog_counter", -1);
					rateMeDialog.dismiss();
				}
			});
			rateMeDialog.setNegativeButton(R.string.later, new OnClickListener() {
				public void onClick(View v) {
					rateMeDialog.dismiss();
				}
			});
			break;
		}
		case IDD_TELL_FRIEND: {
			// Two entries, SMS and email; each carries an id that the click handler switches on.
			final VPHOListDialog actionDialog = new VPHOListDialog(getTabContext(), R.style.Theme_Transparent);
			final ArrayList<DialogEntry> customDialogEntries = new ArrayList<DialogEntry>();
			dlg = actionDialog;
			actionDialog.setTitle(getResources().getString(R.string.tellfriend));
			actionDialog.setCancelable(true);
			Resources rs = getResources();
			customDialogEntries.add(new DialogEntry(rs.getString(R.string.cmc_tell_sms), R.drawable.list_logo_sms, 0));
			customDialogEntries.add(new DialogEntry(rs.getString(R.string.cmc_tell_email), R.drawable.list_logo_email, 1));
			actionDialog.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// The row id is used as an index into customDialogEntries, then that entry's
					// own id picks SMS (0) or email (1).
					DialogEntry selectedEntry = customDialogEntries.get((int)arg3);
					switch(selectedEntry.getId()) {
						case 0:
							// Both branches need an owner profile, since its full name is read
							// directly from the result of getOwnerProfile.
							SmsUtil.doTellFriendBySMS(getResources(), null, VPHOContactManager.getInstance().getOwnerProfile().getFullName(), ActiveFrame.this);
							break;
						case 1:
							EMailUtil.doTellFriendByEMail(getResources(), VPHOContactManager.getInstance().getOwnerProfile().getFullName(), ActiveFrame.this);
							break;
						}
					actionDialog.dismiss();
				}
			});
			actionDialog.setListEntries(new CustomDialogInfoAdapter(this, customDialogEntries));
			break;
		}
		case IDD_SHOW_COSYNC:
			String st = this.getResources().getString(R.string.update_contact);
			// Not cancelable, so it stays up until ContactSyncTask.onPostExecute dismisses it.
			final VPHOProgressDialog contactDialog = new VPHOProgressDialog(getTabContext(), R.style.Theme_Transparent);
			dlg = contactDialog;
			contactDialog.setMessage(st);
			contactDialog.setCancelable(false);
			break;

		case IDD_INVITE_FRIEND: {

			VPHODialog dialog1 = new VPHODialog(this, R.style.Theme_Transparent);
			dialog1.setTitle(getTabContext().getResources().getString(R.string.invite));
			dialog1.setDescription(getTabContext().getResources().getString(R.string.contactnotvpho));
			final VPHODialog dialog = dialog1;
			dialog.setPositiveButton(R.string.yes, new OnClickListener() {
				public void onClick(View v) {
					// mNumberList is read at click time, so the cached dialog always invites the
					// number set just before the last showDialog; with no number an empty
					// recipient is passed.
					if (mNumberList != null && mNumberList.length > 0)
						SmsUtil.doTellFriendBySMS(getResources(), mNumberList[0], VPHOContactManager.getInstance().getOwnerProfile().getFullName(), ActiveFrame.this);
					else
						SmsUtil.doTellFriendBySMS(getResources(), "", VPHOContactManager.getInstance().getOwnerProfile().getFullName(), ActiveFrame.this);
					dialog.dismiss();
				}
			});
			dialog.setNegativeButton(R.string.no, new OnClickListener() {
				public void onClick(View v) {
					dialog.cancel();
				}
			});

			// Not cancelable, so only Yes or No closes it.
			dialog.setCancelable(false);
			dlg = dialog1;
			break;
		}
		case IDD_CONTACT_BLOCKED: {
			VPHODialog blockDialog = new VPHODialog(this, R.style.Theme_Transparent);
			blockDialog.setTitle(getTabContext().getResources().getString(R.string.sorry));
			blockDialog.setDescription(getTabContext().getResources().getString(R.string.contactisblocked));
			final VPHODialog dialog1 = blockDialog;
			blockDialog.setPositiveButton(R.string.ok, new OnClickListener() {
				public void onClick(View v) {
					dialog1.dismiss();
				}
			});
			blockDialog.setCancelable(true);
			dlg = blockDialog;
			break;
		}
		case IDD_ACCEPT_CONTACT: {
			// Both the accept and ignore progress dialogs are closed by their tasks, never by the
			// user.
			String at = this.getResources().getString(R.string.approving);
			final VPHOProgressDialog acceptDialog = new VPHOProgressDialog(getTabContext(), R.style.Theme_Transparent);
			dlg = acceptDialog;
			acceptDialog.setMessage(at);
			acceptDialog.setCancelable(false);
			break;
		}
		case IDD_IGNORE_CONTACT: {
			String it = this.getResources().getString(R.string.ignoring);
			ProgressDialog ignoreDialog = new ProgressDialog(getTabContext());
			dlg = ignoreDialog;
			ignoreDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			ignoreDialog.setMessage(it);
			ignoreDialog.setCancelable(false);
			break;
		}
		}
		return dlg;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every show of a managed dialog, so each display of these three ids starts a
		// fresh background task.
		switch (id) {
		case IDD_SHOW_COSYNC: {
			ContactSyncTask task = new ContactSyncTask();
			task.execute(2);
			break;
		}
		case IDD_ACCEPT_CONTACT: {
			ContactAcceptedTask acceptTask = new ContactAcceptedTask();
			acceptTask.execute(2);
			break;
		}
		case IDD_IGNORE_CONTACT: {
			ContactIgnoreTask ignoreTask = new ContactIgnoreTask();
			ignoreTask.execute(2);
			break;
		}
		}
		super.onPrepareDialog(id, dialog);
	}


	/**
	 * REORDER_TO_FRONT brings an existing IncomingCallActivity forward instead of starting
	 * another, and the extras carry the call id, type and name.
	 */
	private void showIncomingCallWindow(int vpcall, int calltype, String vName) {
		Intent incomingCallIntent = new Intent(getTabContext(), IncomingCallActivity.class);
		incomingCallIntent.putExtra("EXTRA_CALLID", vpcall);
		incomingCallIntent.putExtra("EXTRA_CALL_TYPE", calltype);
		incomingCallIntent.putExtra("EXTRA_VNAME", vName);

		// The flags are added with +, which equals a bitwise OR because they are distinct bits.
		incomingCallIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP + Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(incomingCallIntent);
	}

	/**
	 * Request code 999 is matched in onActivityResult, where the chosen file is sent.
	 */
	public void shareFromGallery(Uri uri, String vname){
		Log.d(LOG_TAG, "shareFromGallery uri:" + uri.getEncodedPath());
		Intent i = new Intent(getTabContext(), ShareMessageActivity.class);
		i.putExtra("EXTRA_IMAGE_URI", uri);
		i.putExtra("EXTRA_VNAME", vname);
		i.putExtra("EXTRA_FROM_GALLERY", true);
		startActivityForResult(i, 999);		
	}

	/**
	 * Shows at most one contact request dialog per call and, when not in a call, switches to the
	 * Contacts tab; the dialog's buttons call this again to reach the next request.
	 */
	public void doContactRequest() {
		int newcontactscount = VPHOContactManager.getInstance().checkContactLogsData();
		if(newcontactscount > 0) {
			runOnUiThread(new Runnable() {
				public void run() {
					// Returns early only when both the video and the voice call windows are set.
					if (NativeLib.sVideoCallWindow != null &&
							NativeLib.sVoiceCallWindow != null) {
						return;
					}
						// handles one request per call; the dialog buttons trigger the next one
						boolean getnext = false;
						do {
							String[] ContactName = VPHOContactManager.getInstance().getContactRequestName();
							if(ContactName != null) {
								// Stored in fields because the accept and ignore tasks started
								// from the dialog read mVName and mFullName.
								mVName = ContactName[0];
								mFullName = ContactName[1];
								
								Contact contact = VPHOContactManager.getInstance().getContact(mVName, (short) 0);
								// A dialog appears for an unknown name or a contact whose flags
								// equal 1; any other known contact is skipped.
								if(contact == null) {
									// if contact equal null, then popup add alert dialog
									AddContactDialog(mVName, mFullName);
								} else if(contact.getFlags() == 1) {
									AddContactDialog(mVName, mFullName);
								}
								isShowContactList = true;
							} else {
								getnext = false;
							}
						} while (getnext);
				}
			});
		}
		// When called on the UI thread, the runnable above has already run, so isShowContactList
		// reflects this call's request.
		if(!VPHOCallManager.isInCall() && isShowContactList) {
			runOnUiThread(new Runnable() {

				public void run() {
					isShowContactList = false;
					ContactsPack.startDefaultActivity();
					changeTab(VPHOConstant.TAB_CONTACTS);
				}
				
			});			
		}
	}

	/**
	 * Handles every queued pending action on the UI thread; the loop ends only when
	 * getPendingActions returns null.
	 */
	public void doPendingActions() {
		int newPendingActions = VPHOContactManager.getInstance().checkPendingActionsData();
		if(newPendingActions > 0) {
			runOnUiThread(new Runnable() {
				public void run() {
					// Same early return as doContactRequest: skipped only when both call windows
					// are set.
					if (NativeLib.sVideoCallWindow != null &&
							NativeLib.sVoiceCallWindow != null) {
						return;
					}					
					boolean next = true;
					do {
						String[] pendingAction = VPHOContactManager.getInstance().getPendingActions();
						if(pendingAction != null) {
							String vName = pendingAction[0];
							// Index 2 holds the action code as text and index 0 the name; a
							// non-numeric code throws NumberFormatException.
							int action = Integer.valueOf(pendingAction[2]).intValue();
							// Action code 3 never triggers the partial update; other codes do only
							// when the contact is already in the database.
							if(action != 3 && VPHOContactManager.getInstance().checkContactExistInDatabase(vName)) {
								NativeLib.svpPartialUpdateContact(vName, 0, VPHOContactManager.getInstance().getOwnerVName());
							}
							// Reported to NativeLib for every action, updated or not.
							NativeLib.svpPendingAction(vName, 1, 3, 1);
						} else {
							next = false;
						}
					} while(next);
				}
			});
		}
	}

	public void UpdateChatBadge(int value) {
		// Child 1 is the Chat tab; the count is written even for 0, but the label is hidden unless
		// the value is positive.
		View tabView = getTabWidget().getChildAt(1);
		((TextView)tabView.findViewById(R.id.number)).setText(Integer.toString(value));
		if(value > 0)
			((TextView)tabView.findViewById(R.id.number)).setVisibility(View.VISIBLE);
		else
			((TextView)tabView.findViewById(R.id.number)).setVisibility(View.GONE);
	}
	
	/**
	 * Thread-safe entry point: the count is read and the badge set on the UI thread.
	 */
	public void doUpdateChatBadge() {
        runOnUiThread(new Runnable() {
			public void run() {
				int messcount = VPHOChatManager.getInstance().checkChatData();
				UpdateChatBadge(messcount);
			}
        });
	}
    
	/**
	 * Child 3 is the History tab, which shows the unread call count.
	 */
	public void UpdateCallBadge(int value) {
		View tabView = getTabWidget().getChildAt(3);
		((TextView)tabView.findViewById(R.id.number)).setText(Integer.toString(value));
		if(value > 0)
			((TextView)tabView.findViewById(R.id.number)).setVisibility(View.VISIBLE);
		else
			((TextView)tabView.findViewById(R.id.number)).setVisibility(View.GONE);
	}
	
	/**
	 * Reads the call history count through VPHOCallManager.getMe(), so that instance must exist
	 * when the runnable runs.
	 */
	public void doUpdateCallBadge() {
        runOnUiThread(new Runnable() {
			public void run() {
				int messcount = VPHOCallManager.getMe().checkCallHistoryData();
				UpdateCallBadge(messcount);
			}
        });
	}

	/**
	 * Started from the tab context, which is normally this activity.
	 */
	private void showWelcomeScreen() {
		Intent popupIntent = new Intent(getTabContext(), StartGuideActivity.class);
		getTabContext().startActivity(popupIntent);
    	
    }

	/**
	 * Yes turns on the same phone_book_sync flag that first login sets; No only closes the dialog.
	 */
	public void PhoneSyncAlert() {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getTabContext());
        builder.setMessage(getTabContext().getResources().getString(R.string.fb_sync))
               .setCancelable(false)
               .setPositiveButton(getTabContext().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   VPHOConfigManager.setConfigBoolean(getApplicationContext(), "phone_book_sync", true);
                   }
               })
               .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
			   })
               .setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
       
    }
    
    /**
     * Dismiss errors are swallowed; analytics stop pairs with activityStart in onStart.
     */
    public void onStop() {
    	super.onStop();
    	Log.d(LOG_TAG, "onStop");
    	
    	if(addAlertDialog != null) {
    		try {
    			addAlertDialog.dismiss();
    		} catch (Exception e) {}
    	}
    	
    	EasyTracker.getInstance().activityStop(this);     	
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	Log.d(LOG_TAG, "onDestroy");
    }
    
    /**
     * Mirrors onResume: NativeLib loses its activity reference, status 1 is sent, and location and
     * keyguard setup run again.
     */
    public void onPause() {
    	super.onPause();
    	Log.d(LOG_TAG, "onPause");
    	NativeLib.setmActivity(null);
    	NativeLib.svpSetUserStatus(1);

    	//Geotagging
		if(VPHOConfigManager.getConfigBoolean(this, "PREF_GEOTAGGING", true)) {
			VPHOLocationManager.LocationResult result = new VPHOLocationManager.LocationResult() {
	            public void gotLocation(Location location) {
	                if (location != null) {
	                	NativeLib.svpSetUserLocation(location.getLatitude(), location.getLongitude());
	                }
	            }
	        };
	        VPHOLocationManager locationManager = new VPHOLocationManager();
	        locationManager.getLocation(this, result);
		} else {
            NativeLib.svpSetUserLocation(-1, -1);			
		}

		if(VPHOService.keyguardManager == null) {
			VPHOService.keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			VPHOService.keyguardLock =  VPHOService.keyguardManager.newKeyguardLock("ActiveFrame.keyGuardLock onPause");
		}
    	
    }
    
	/**
	 * Any tab switch closes the soft keyboard.
	 */
	public void onTabChanged(String tabId) {
		hideSoftInput();
	}

	private void hideSoftInput() {
		if (sTabHost != null) {
			InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// Uses the current tab's indicator view for the window token; all views in this window
			// share one token.
			View root = sTabHost.getCurrentTabView();
			mgr.hideSoftInputFromWindow(root.getWindowToken(), 0);
		}
		
	}

	// perform onclick for each tab
	private void applyClicker() {
		// Tabs are matched by their localized label text, so labels set in addTab and the strings
		// compared here must come from the same resources.
		TabWidget tw = getTabWidget();
		for (int i = 0; i < tw.getChildCount(); i++) {
			final View twv = tw.getChildAt(i);
			final TextView tv = (TextView)twv.findViewById(R.id.tabText);
			// The first child without a label stops the whole loop, leaving that tab and all later
			// ones without a listener.
			if(tv == null)
				break;
			if(tv.getText().equals(getResources().getString(R.string.contacts))) {
				twv.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							hideSoftInput();
							ContactsPack.startDefaultActivity();
						}
						// Returning false leaves the touch unconsumed, so the TabHost still
						// switches tabs after the pack's default activity restarts.
						return false;
					}
				});
			} else if(tv.getText().equals(getResources().getString(R.string.chat))) {
				twv.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							hideSoftInput();
							ChatPack.startDefaultActivity();
						}
						return false;
					}
				});
			} else if(tv.getText().equals(getResources().getString(R.string.dialpad))) {
				twv.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							hideSoftInput();
							DialpadPack.startDefaultActivity();
						}
						return false;
					}
				});
			} else if(tv.getText().equals(getResources().getString(R.string.profile))) {
				twv.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							hideSoftInput();
							ProfilePack.startDefaultActivity();
						}
						return false;
					}
				});
			} else if(tv.getText().equals(getResources().getString(R.string.history))) {
				twv.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							hideSoftInput();
							HistoryPack.startDefaultActivity();
						}
						return false;
					}
				});
			} else if(tv.getText().equals(getResources().getString(R.string.call))) {
				twv.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							hideSoftInput();
							
							// While a call is active the Call tab reopens the voice call screen
							// instead of the tab's default activity.
							if(!VPHOCallManager.isInCall())
								CallPack.startDefaultActivity();
							else {
								doShowVoiceCall();
							}
						}
						return false;
					}
				});
			} else {
				twv.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							hideSoftInput();
						}
						return false;
					}
				});
			}
		}
	}
	
	/**
	 * Unlike the call started from onResume, this intent carries no name or number extras.
	 */
	private void doShowVoiceCall() {
		
		Intent intent = new Intent(getTabContext(), VoiceCallActivity.class);
		CallPack.changeActivity("SHOW_VOICE_CALL", intent, true);
		changeTab(VPHOConstant.TAB_CALL);
		
	}
	
	/**
	 * Sets the mode with no follow-up keyboard listener.
	 */
	public static void setSoftInputMode(int mode) {
		setSoftInputMode(mode, null);
	}

	/**
	 * Applies the window's soft input mode and decides whether the keyboard may hide the tab bar.
	 * With ADJUST_RESIZE the gate opens and visibility is left alone. With any other mode the gate
	 * is opened just long enough to force the bar visible, then closed again, so the keyboard
	 * cannot hide it afterwards.
	 */
	public static void setSoftInputMode(int mode, SoftKeyboardShownListener onPostSoftKeyboardShownListener)
	{
	    if (sActiveFrameInstance != null)
	    {
	        sActiveFrameInstance.getWindow().setSoftInputMode(mode);
	        sActiveFrameInstance.mFlgVisibleTabWidget = (mode == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	        // Captured before the forced show so setVisibleTabWidget(true) acts only if the bar is
	        // hidden now.
	        sActiveFrameInstance.mVisibleTabWidget = sActiveFrameInstance.isVisibleTabWidget();
	        sActiveFrameInstance.mSoftKeyboardShownListener = onPostSoftKeyboardShownListener;
	        if (mode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
	        {
	            // savedFlag is false here because the mode is not ADJUST_RESIZE, so restoring it
	            // closes the gate again.
	            boolean savedFlag = sActiveFrameInstance.mFlgVisibleTabWidget;
	            sActiveFrameInstance.mVisibleTabWidget = sActiveFrameInstance.isVisibleTabWidget();
	            sActiveFrameInstance.mFlgVisibleTabWidget = true;
	            sActiveFrameInstance.setVisibleTabWidget(true);
	            sActiveFrameInstance.mFlgVisibleTabWidget = savedFlag;
	        }
	    }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Does nothing unless the gate is open and the value differs from the cached state; when it
	 * acts, the listener hears the keyboard as shown whenever the bar is hidden.
	 */
	protected void setVisibleTabWidget(boolean value)
	{
	    if (mFlgVisibleTabWidget && mVisibleTabWidget != value)
	    {
	        mVisibleTabWidget = value;
	        TabWidget tw = getTabWidget();
	        tw.setVisibility(value ? View.VISIBLE : View.GONE);
	        onPostSoftKeyboardShown(!value);
	    }
	}
	
	/**
	 * Sets visibility directly, bypassing the keyboard gate and leaving mVisibleTabWidget
	 * unchanged, then resizes tabs for the current call state.
	 */
	public void setTabVisibility(boolean value)
	{
	    TabWidget tw = getTabWidget();
	    tw.setVisibility(value ? View.VISIBLE : View.GONE);
	    
		// add "Incall" tab
		if(VPHOCallManager.isInCall()) {
			addInCallTab();
		} else {
			removeInCallTab();
		}
	}
	
	/**
	 * Hiding the bar here (false) also turns off keyboard-driven toggling until it is shown again
	 * with true.
	 */
	protected void setVisibleTabWidgetNoKeyboard(boolean value) {
		mVisibleTabWidget = value;
		TabWidget tw = getTabWidget();
		tw.setVisibility(value ? View.VISIBLE : View.GONE);
		isNotKeyboardRelated = value;
	}
	
	/**
	 * Reads the widget itself rather than the cached mVisibleTabWidget.
	 */
	protected boolean isVisibleTabWidget()
	{
	    TabWidget tw = getTabWidget();
	    return tw.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Forwards to the listener given in setSoftInputMode; with none set, nothing happens.
	 */
	public void onPostSoftKeyboardShown(boolean value)
	{
	    if (mSoftKeyboardShownListener != null)
	    {
	        mSoftKeyboardShownListener.onSoftKeyboardShown(value);
	    }
	}
	
	/**
	 * No-op when no ActiveFrame exists.
	 */
	public static void addSoftKeyboardListener(SoftKeyboardShownListener listener) {
		if (sActiveFrameInstance != null) {
			sActiveFrameInstance.addSoftKeyboardShownListener(listener);
		}
	}
	
	public static void removeSoftKeyboardListener(SoftKeyboardShownListener listener) {
	    if (sActiveFrameInstance != null) {
	    	sActiveFrameInstance.removeSoftKeyboardShownListener(listener);
	    }
	}
	
	/**
	 * Passes the listener to TabHostSKB only when the layout inflated that class.
	 */
	public void addSoftKeyboardShownListener(SoftKeyboardShownListener listener) {
	    final View mainLayout = findViewById(android.R.id.tabhost);
	    if (mainLayout instanceof TabHostSKB) {
	        ((TabHostSKB)mainLayout).setSoftKeyboardShownListener(listener);
	    }
	}
	
	public void removeSoftKeyboardShownListener(SoftKeyboardShownListener listener) {
	    final View mainLayout = findViewById(android.R.id.tabhost);
	    if (mainLayout instanceof TabHostSKB) {
	        ((TabHostSKB)mainLayout).removeSoftKeyboardShownListener(listener);
	    }
	}
	
	/**
	 * Does nothing until both the instance and the tab host exist; the tab is chosen by its
	 * English tag.
	 */
	public static void switchToChat() {
	    if (sActiveFrameInstance != null && sTabHost != null) {
	    	sActiveFrameInstance.hideSoftInput();
	    	sTabHost.setCurrentTabByTag("Chat");
	        ChatPack.startDefaultActivity();
	    }
	}
	
	/**
	 * Offers accept, later or ignore for one incoming contact request. Accept and Ignore open
	 * managed progress dialogs whose tasks act on mVName, so that field must name this request.
	 * Later defers it and calls doContactRequest for the next one.
	 */
	public void AddContactDialog(final String vname, String fullName) {
		boolean showFullName = false;
		// When the full name is empty or the same as the name, the message shows only the name
		// passed through StringUtil.removeVN; otherwise it shows the full name followed by that in
		// parentheses.
		if(vname.equals(fullName) || fullName.equals("")) {
			showFullName = true;
		}
		
		VPHODialog addContactDlgBuilder = new VPHODialog(getTabContext(), R.style.Theme_Transparent);
		String message = ((!showFullName) ? (fullName + " (" + StringUtil.removeVN(vname) + ")") : (StringUtil.removeVN(vname))) + 
				" " + getTabContext().getResources().getString(R.string.addyou);
		
        addContactDlgBuilder.setTitle(getTabContext().getResources().getString(R.string.choose_action));
		addContactDlgBuilder.setDescription(message);
		addContactDlgBuilder.setCancelable(false);
		final VPHODialog final_builder = addContactDlgBuilder;
		// Dismisses first, then shows the progress dialog that starts ContactAcceptedTask.
		addContactDlgBuilder.setPositiveButton(R.string.yes, new OnClickListener() {
			public void onClick(View v) {
				final_builder.dismiss();
				if(!isFinishing())
					showDialog(IDD_ACCEPT_CONTACT);
			}
		});
		addContactDlgBuilder.setNegativeButton(R.string.later, new OnClickListener() {
			public void onClick(View v) {
				final_builder.dismiss();
				// Defers the request before asking for the next one, so doContactRequest does not
				// return the same request again.
				VPHOContactManager.getInstance().laterContactInvitation(vname);
				doContactRequest();
			}
		});
		addContactDlgBuilder.setNeutralButton(R.string.ignore, new OnClickListener() {
			public void onClick(View v) {
				final_builder.dismiss();
				if(!isFinishing())
					showDialog(IDD_IGNORE_CONTACT);
			}
		});
		// This second setTitle replaces the choose_action title set above.
		addContactDlgBuilder.setTitle(getTabContext().getResources().getString(R.string.addcontact));
		addContactDlgBuilder.show();
    }
   
    /**
     * Only fullName is shown, passed through removeVN; the later title line replaces the first
     * title.
     */
    public void RejectedContactDialog(String vname, String fullName) {
		VPHODialog rejectContactDlgBuilder = new VPHODialog(getTabContext(), R.style.Theme_Transparent);
		String message = StringUtil.removeVN(fullName) + " " + getTabContext().getResources().getString(R.string.hasdeclined);
		
        rejectContactDlgBuilder.setTitle(getTabContext().getResources().getString(R.string.addcontact));
		rejectContactDlgBuilder.setDescription(message);
		rejectContactDlgBuilder.setCancelable(false);
		final VPHODialog final_builder = rejectContactDlgBuilder;
		rejectContactDlgBuilder.setPositiveButton(R.string.ok, new OnClickListener() {
			public void onClick(View v) {
				final_builder.dismiss();
			}
		});
		rejectContactDlgBuilder.setTitle(getTabContext().getResources().getString(R.string.responsefrom) + " " + StringUtil.removeVN(fullName));
		rejectContactDlgBuilder.show();
    }
    
    /**
     * A null context falls back to the tab context; a failure to show, such as a finished window,
     * is swallowed.
     */
    public void CallOfflineDialog(Context context) {
    	VPHODialog dialogOfflineBuilder = new VPHODialog(context == null ? getTabContext() : context, R.style.Theme_Transparent);
        dialogOfflineBuilder.setTitle(getTabContext().getResources().getString(R.string.knock));
		dialogOfflineBuilder.setDescription(getTabContext().getResources().getString(R.string.cantbereach));
		final VPHODialog final_builder = dialogOfflineBuilder;
		dialogOfflineBuilder.setPositiveButton(R.string.ok, new OnClickListener() {
			public void onClick(View v) {
				final_builder.dismiss();
			}
		});
		dialogOfflineBuilder.setCancelable(false);
		try {
			dialogOfflineBuilder.show();
		} catch (Exception e) {}
    }
    
    /**
     * Same as CallOfflineDialog with the busy texts.
     */
    public void CallBusyDialog(Context context) {
    	VPHODialog dialogOfflineBuilder = new VPHODialog(context == null ? getTabContext() : context, R.style.Theme_Transparent);
        dialogOfflineBuilder.setTitle(getTabContext().getResources().getString(R.string.busy_title));
		dialogOfflineBuilder.setDescription(getTabContext().getResources().getString(R.string.busy_desc));
		final VPHODialog final_builder = dialogOfflineBuilder;
		dialogOfflineBuilder.setPositiveButton(R.string.ok, new OnClickListener() {
			public void onClick(View v) {
				final_builder.dismiss();
			}
		});
		dialogOfflineBuilder.setCancelable(false);
		try {
			dialogOfflineBuilder.show();
		} catch (Exception e) {}
    }

	/**
	 * Entry point for a request arriving from outside; it stores the pair for the accept and
	 * ignore tasks, then shows the dialog on the UI thread.
	 */
	public void AddContact(final String vname, final String fullName) {
		mVName = vname;
		mFullName = fullName;
		runOnUiThread(new Runnable() {
			public void run() {
				Contact contact = VPHOContactManager.getInstance().getContactByVName(vname);
				// The dialog appears for an unknown name or a contact whose flags are not 1.
				if(contact == null) {
					AddContactDialog(vname, fullName);
				} else if(contact.getFlags() != 1) {
					AddContactDialog(vname, fullName);
				}
			}
		});
	}

	public void CallOffline(final Context context) {
		runOnUiThread(new Runnable() {
			public void run() {
				CallOfflineDialog(context);
			}
		});
	}
	
	public void CallIsBusy(final Context context) {
		runOnUiThread(new Runnable() {
			public void run() {
				CallBusyDialog(context);
			}
		});
	}
	
	/**
	 * An empty full name is replaced by the name, so the dialog always has text to show.
	 */
	public void rejectContact(String vname, String fullName) {
		mVName = vname;
		mFullName = fullName;
		if(mFullName.equals(""))
			mFullName = mVName;
		// The runnable reads the fields, not the parameters, so it shows whatever pair is stored
		// when it runs.
		runOnUiThread(new Runnable() {
			public void run() {
				RejectedContactDialog(mVName, mFullName);
			}
		});
	}

	/**
	 * Can be called from any thread; the spinner is built on the UI thread.
	 */
	public void ShowLoadingSpinner() {
		runOnUiThread(new Runnable() {
			public void run() {
				doShowLoadingSpinner();
			}
		});
	}

	/**
	 * Each call creates a new spinner and replaces the field, so DismissLoadingSpinner closes only
	 * the newest one. Touching outside also cancels it.
	 */
	private void doShowLoadingSpinner() {

    	pdLoadingSpinner = new VPHOProgressDialog(getTabContext(), R.style.Theme_Transparent);

    	pdLoadingSpinner.setMessage("Preparing");
		pdLoadingSpinner.setCanceledOnTouchOutside(true);
    	pdLoadingSpinner.show();
	}

	/**
	 * Dismiss errors are swallowed.
	 */
	public void DismissLoadingSpinner() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (pdLoadingSpinner != null) {
					try {
						pdLoadingSpinner.dismiss();
					} catch (Exception e) {}
				}
			}
		});
	}
	
	/**
	 * Can be called from any thread; the dialog is built on the UI thread.
	 */
	public void doubleLogin() {
		runOnUiThread(new Runnable() {
			public void run() {
				doDoubleLogin();
			}
		});
	}
	
	/**
	 * Relogin clears application data when the application is VPHOData, logs off NativeLib and
	 * starts Boot in a new task; Dismiss only closes. Both set doubleLogin back to true, and the
	 * last setTitle replaces problemhappen with relogin.
	 */
	private void doDoubleLogin() {
		VPHODialog dlDlgBuilder = new VPHODialog(getTabContext(), R.style.Theme_Transparent);
		String dlMessage = getTabContext().getResources().getString(R.string.doublelogin);
	    dlDlgBuilder.setTitle(getTabContext().getResources().getString(R.string.problemhappen));
		dlDlgBuilder.setDescription(dlMessage);
		dlDlgBuilder.setCancelable(false);
		final VPHODialog dlDialogBuilder = dlDlgBuilder;
		dlDlgBuilder.setPositiveButton(R.string.relogin, new OnClickListener() {
			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				if(getApplication() instanceof VPHOData)
					((VPHOData)getApplication()).doClearElements();
				
				NativeLib.svpLogoff();
				Intent intent = new Intent();
				intent.setClass(VPHOData.getMe(), Boot.class);
				// NEW_TASK is needed because the start goes through the application context, not
				// an activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + 
						Intent.FLAG_ACTIVITY_SINGLE_TOP + 
						Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				VPHOData.getMe().startActivity(intent);
				doubleLogin = true;
				dlDialogBuilder.dismiss();
			}
		});
		dlDlgBuilder.setNegativeButton(R.string.dismiss, new OnClickListener() {
			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				dlDialogBuilder.dismiss();
				doubleLogin = true;
			}
		});
		dlDlgBuilder.setTitle(getTabContext().getResources().getString(R.string.relogin));
		dlDlgBuilder.show();
	}
	
	/**
	 * Fetches contacts from the server on a worker thread and then closes the sync progress
	 * dialog.
	 */
	private class ContactSyncTask extends AsyncTask<Integer, Integer, Long> {

		@Override
		protected Long doInBackground(Integer... urls) {
			long totalSize = 0;

			// The update and the timestamp run only when the application is VPHOData; the dialog
			// is still dismissed either way.
			if(getApplication() instanceof VPHOData) {
				VPHOContactManager.getInstance().updateAndGetContactsFromServer();
				// Records when the last server contact update finished, in milliseconds since the
				// epoch.
				VPHOConfigManager.setConfigLong(getTabContext(), "update_time_stamp", System.currentTimeMillis());
			}

			return totalSize;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Long result) {
			// dismissDialog throws if the dialog is not showing, as after the activity was
			// recreated; that error is ignored.
			try {
				dismissDialog(IDD_SHOW_COSYNC);
			} catch (Exception e) {}
		}
	}

	/**
	 * Accepts the request named by mVName off the UI thread, then closes the progress dialog and
	 * moves on to the next request.
	 */
	private class ContactAcceptedTask extends AsyncTask<Integer, Integer, Long> {
    	long totalSize = 0;
        @Override
        protected Long doInBackground(Integer... arg0) {
            VPHOContactManager.getInstance().acceptContactInvitation(mVName);
            return totalSize;
        }
        @Override
        protected void onPostExecute(Long result) {
        	// Skips dismissDialog while finishing, but doContactRequest is still called.
        	if(!isFinishing())
        		dismissDialog(IDD_ACCEPT_CONTACT);
            doContactRequest();
        }
    }
	
	/**
	 * Rejects the request named by mVName, then shows a notice built from mFullName; its OK button
	 * asks for the next request.
	 */
	private class ContactIgnoreTask extends AsyncTask<Integer, Integer, Long> {
	   	long totalSize = 0;
	    @Override
	    protected Long doInBackground(Integer... arg0) {
	        VPHOContactManager.getInstance().rejectContactInvitation(mVName);
	        return totalSize;
	    }
	    @Override
	    protected void onPostExecute(Long result) {
	    	if(!isFinishing())
	    		dismissDialog(IDD_IGNORE_CONTACT);

			VPHODialog ignoreContactDlgBuilder = new VPHODialog(getTabContext(), R.style.Theme_Transparent);
			String message = StringUtil.removeVN(mFullName) + " " + getTabContext().getResources().getString(R.string.movedtobl);
			ignoreContactDlgBuilder.setDescription(message);
			ignoreContactDlgBuilder.setCancelable(false);
			final VPHODialog final_builder = ignoreContactDlgBuilder;
			ignoreContactDlgBuilder.setPositiveButton(R.string.ok, new OnClickListener() {
				public void onClick(View v) {
					doContactRequest();
					final_builder.dismiss();
				}
			});
			ignoreContactDlgBuilder.setTitle(getTabContext().getResources().getString(R.string.ignorecontact));
			ignoreContactDlgBuilder.show();
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {          
        super.onActivityResult(requestCode, resultCode, intent);
		// Every result is passed to the Facebook callback first, whatever the request code.
		FacebookUtil.getFacebookMe().authorizeCallback(requestCode, resultCode, intent);
		
		// Only a successful 999 result, the gallery share, sends a file; the URI extra is turned
		// into a file name and sent to the contact named in EXTRA_VNAME.
		if(requestCode == 999) {
			if(resultCode == RESULT_OK) { 
				sendFile(BitmapUtil.getFileNameFromUri(ActiveFrame.this, (Uri)intent.getParcelableExtra("Uri")), intent.getStringExtra("EXTRA_VNAME"));
			}
		}     
   } 

/**
 * Hands the file to the server transfer manager for the given contact.
 */
private void sendFile(String fileName, String vname) {
	VPHOServerTransferManager.sendFile(vname, fileName);
}
	
	/**
	 * Pushes the chat screen for this name into the Chat tab and selects that tab.
	 */
	private void doShowChat(String vname) {
		
		Intent intent = new Intent(getTabContext(), ChattingActivity.class);
		intent.putExtra("EXTRA_VNAME", vname);
		ChatPack.changeActivity("SHOW_CHATTING_ACTIVITY", intent, true);
		changeTab(VPHOConstant.TAB_CHATTING);
		
	}

	/**
	 * Analytics start pairs with activityStop in onStop.
	 */
	@Override
    protected void onStart() {
      super.onStart();
      EasyTracker.getInstance().activityStart(this);   
      Log.d(LOG_TAG, "onStart");
    }

	/**
	 * Unlike switchToChat, this needs a live instance and an existing tab host.
	 */
	public static void switchToContact() {
		sActiveFrameInstance.hideSoftInput();
		changeTab(VPHOConstant.TAB_CONTACTS);
		ContactsPack.startDefaultActivity();
	}	

	/**
	 * Leaves all six tabs in place and only resizes them to one fifth of the display each: 1080 px
	 * gives 216 px per tab.
	 */
	public void removeInCallTab() {
		TabWidget tw = getTabWidget();
		
		for (int i = 0; i < tw.getChildCount(); i++) {
			View twv = tw.getChildAt(i);
			twv.setLayoutParams(new LinearLayout.LayoutParams(DeviceCompatibility.getDisplay(this).getWidth() / 5, ViewGroup.LayoutParams.FILL_PARENT));
		}
	}
	
	/**
	 * Resizes every tab to one sixth of the display, so 1080 px gives 180 px and the six tabs span
	 * the full width.
	 */
	public void addInCallTab() {
		TabWidget tw = getTabWidget();
		for (int i = 0; i < tw.getChildCount(); i++) {
			View twv = tw.getChildAt(i);
			twv.setLayoutParams(new LinearLayout.LayoutParams(DeviceCompatibility.getDisplay(this).getWidth() / 6, ViewGroup.LayoutParams.FILL_PARENT));
		}
	}
}
