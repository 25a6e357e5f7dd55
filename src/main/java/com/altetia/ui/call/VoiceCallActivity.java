/*
 * Runs the voice-call screen: it places an outgoing call or takes over an accepted one from intent
 * extras, or, with no extras, reattaches to a call already in progress through the participant
 * list and adapter shared in VPHOCallManager. The native library reports call events through
 * NotifyRoutine once setVoiceCallWindow registers this screen. Those events start the per-second
 * display timer in doUpdatecallTime, show or hide the hold banner, end calls through doHangupCall,
 * or offer a switch to video. The buttons flip the mute, speaker and hold flags kept in
 * VPHOCallManager and pass them to the native layer. Managed dialogs, built in onCreateDialog and
 * filled in onPrepareDialog, confirm ending one participant, the call or a conference; ending the
 * last call closes the screen after a short delay through closeActivityWithTimer.
 */
package com.altetia.ui.call;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.ActiveFrame;
import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.VPHONative;
import com.altetia.adapter.ParticipantAdapter;
import com.altetia.api.VPHOAudio;
import com.altetia.bean.CallParticipant;
import com.altetia.bean.Contact;
import com.altetia.constant.VPMSG;
import com.altetia.manager.VPHOCallManager;
import com.altetia.manager.VPHOContactManager;
import com.altetia.manager.VPHOLockManager;
import com.altetia.service.VPHOService;
import com.altetia.ui.dialog.VPHODialog;
import com.altetia.util.AnimationUtil;
import com.altetia.util.DeviceCompatibility;
import com.altetia.util.Log;
import com.altetia.util.StringUtil;
import com.altetia.widget.VoiceCallPopupWindow;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A ListActivity whose list shows the call participants. As a VPHONative it receives native call
 * events, the onCallBack signal and getContext requests.
 */
public class VoiceCallActivity extends ListActivity implements VPHONative {

	/**
	 * CLASS MEMBER DECLARES
	 */
	private static final String				LOG_TAG						= "VPHO:VoiceCall";
	/**
	 * Dialog ids for showDialog; onCreateDialog and onPrepareDialog switch on them, so each value
	 * must stay distinct.
	 */
	private static final int				IDD_ENDCALL_CONTACT			= 1;
	private static final int				IDD_ENDCALL					= 2;
	private static final int				IDD_USER_NOTFOUND			= 3;
	private static final int			    IDD_CALL_OFFLINE			= 5;
	private static final int			    IDD_SWITCH_TO_VIDEO			= 6;
	private static final int				IDD_ENDCONFERENCE     		= 4;
	private TextView					tvTitle					= null;
	private TextView					tvComent				= null;
	private Button				    btnMute					= null;
	private Button				    btnPause					= null;
	private Button				    btnEndcall				= null;
	private Button				    btnVolume				= null;
	private Button				    btnVideocall				= null;
	private ImageView                ivUserImage		    = null;
	private ImageView                ivNetworkQuality		= null;
	private ListView lvContactList 				           = null;
	private RelativeLayout           rrLowQuality              = null;
	private RelativeLayout           rrOnHold              = null;
	
	private ImageView                ivCall              = null;
	
	/**
	 * Set by onPrepareDialog for IDD_ENDCALL_CONTACT from the adapter's selected item and read by
	 * that dialog's end-call button; stays null when no call is active or nothing is selected.
	 */
	private CallParticipant			mDeletedParticipant		= null;
	/**
	 * Last delayed-close task from closeActivityWithTimer or onCallBackWithTimer. Each run cancels
	 * itself first, so the 2000 ms repeat never fires.
	 */
	private TimerTask dismissTimerTask;
	/**
	 * Timeout hang-up task from closeActivityWhenTimeout; NotifyRoutine cancels it when the call
	 * is accepted, so an answered call is not dropped.
	 */
	private TimerTask dismissTimeoutTask;
	/**
	 * Drives the one-second display ticks. doUpdatecallTime replaces it rather than reusing it,
	 * because a cancelled java.util.Timer cannot schedule new tasks.
	 */
	private Timer	callTimer = new Timer();

	/**
	 * Native call handle. It stays -1 until a call is known, is 0 from the extras for an outgoing
	 * call that still has to be placed, and is positive once makeNewVoiceCall succeeds.
	 */
	private int				mVpCall					= -1;
	private String			mVname					= "";
	private String			mCallNumber				= "";

	/**
	 * Record whether the low-quality and on-hold banners were faded in, so each fade runs once per
	 * change instead of on every tick or event.
	 */
	private boolean                hasNetBeenAnimated = false;
	private boolean                hasHoldBeenAnimated = false;

	/**
	 * From the extras; when true, the video button stays disabled and an unknown callee is shown
	 * with the calling-out image instead of a photo.
	 */
	private boolean					         isCallingOutService = false;

	/**
	 * True when the screen is opened without extras, which means it is reattaching to an ongoing
	 * call.
	 */
	private boolean              isContinueCall               = false;
	/**
	 * True when neither the number nor the name matched a contact; applyWidgets then takes the
	 * title from the number or from the native remote name.
	 */
	private boolean              isNewCallNotFromContactList  = false;
   
   private AudioManager mAudioManager;
   

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	      
	    BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY"); 

		Log.d(LOG_TAG, "VoiceCall DEBUG ... onCreate");
		// hide title-bar on this view
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.voice_caller);
		
		// Echo cancellation is set before any call is placed or accepted below.
		NativeLib.svpSetAcousticEchoCancellation(250);
		
			
		// Registers this activity as the receiver of native call events. onDestroy and
		// onCallBackWithTimer clear the registration, and onResume sets it again.
		NativeLib.setVoiceCallWindow(this);
		 
		mAudioManager = VPHOAudio.getAudioManager();
   	
	    // A microphone left muted at system level would silence the call; only the system mute is
	    // cleared here, not VPHOCallManager.isMuted.
	    if(mAudioManager.isMicrophoneMute())
   	      mAudioManager.setMicrophoneMute(false);
		
	    
        Bundle lParams = getIntent().getExtras();
		if (lParams != null) {
			// With no EXTRA_CALLID the default is 0, which sends the code below down the
			// outgoing-call path.
			mVpCall = lParams.getInt("EXTRA_CALLID", 0);
			mVname = lParams.getString("EXTRA_VNAME");
			if (mVname != null) {
				mVname = mVname.trim();
			}
			mCallNumber = lParams.getString("EXTRA_VNUMBER");
			isCallingOutService = lParams.getBoolean("EXTRA_CALLING_OUT_SERVICE", false);
		} else {
			// With no extras the screen is reopened for a call already in progress. It takes its
			// call and name from the first shared participant and shows the participants again;
			// if that list is empty, mVpCall stays -1.
			isContinueCall = true;
			if(VPHOCallManager.getActiveCallParticipant() != null
					&& VPHOCallManager.getActiveCallParticipant().size() > 0){
				mVpCall = VPHOCallManager.getActiveCallParticipant().get(0).getCall();
				mVname = VPHOCallManager.getActiveCallParticipant().get(0).getVname();
				setListAdapter(VPHOCallManager.getParticipantAdapter());
			}
		}

		if (!isContinueCall && !VPHOCallManager.isAddParticipant) {
		    Log.d(LOG_TAG, "!isContinueCall && !VPHOCallManager.isInVoiceConference()");
		    
			// The number is tried first and the name second; if both miss, a placeholder contact
			// is built from mVname.
			Contact lcontact = VPHOContactManager.getInstance().getContactByVNameOrVnumber(mCallNumber);

			if (lcontact == null) {
				lcontact = VPHOContactManager.getInstance().getContactByVNameOrVnumber(mVname);
			}

			if (lcontact == null) {
			    isNewCallNotFromContactList = true;
				lcontact = new Contact();
				lcontact.unknownContact(mVname);
			}

			CallParticipant mCallParticipant = new CallParticipant(lcontact);
			mCallParticipant.setStatusCall(getResources().getString(R.string.connecting));
			mCallParticipant.setCall(mVpCall);

			// The participant is added to the shared list before dialing, so in this path index 0
			// is this call and its handle is written back after a successful dial.
			VPHOCallManager.getActiveCallParticipant().add(mCallParticipant);
			if (mVpCall == 0) {// Made a call
                Log.d(LOG_TAG, "VoiceCall initiating call");
				mVpCall = VPHOCallManager.getMe().makeNewVoiceCall(mCallNumber,  mVname, isCallingOutService);
				// A handle of 0 or less means the dial failed; the screen shows the failure text
				// and closes after 500 ms, and the return skips all widget setup.
				if (mVpCall <= 0) {
					Log.d(LOG_TAG, "failed initiating call");
					closeActivityWithTimer(this.getResources().getString(R.string.callfail), 500);
					return;
				} else { 
					Log.d(LOG_TAG, "succesfully initiating call");
	                VPHOCallManager.getActiveCallParticipant().get(0).setCall(mVpCall);
				}
			} else {// Accepted a call
                Log.d(LOG_TAG, "VoiceCall accepting call");
				// An accepted call starts on the receiver (0 is receiver, 1 is speaker).
				NativeLib.svpSpeaker(0);
				// onResume tests getCallStart() >= 0 to choose what doUpdatecallTime(true or
				// false) updates.
				VPHOCallManager.getActiveCallParticipant().get(0).setCallStart(0);

			}
			//makes the list view
			ParticipantAdapter mAdapter = new ParticipantAdapter(this, VPHOCallManager.getActiveCallParticipant());
			// The adapter is stored in VPHOCallManager so that a reopened screen, the timer ticks
			// and the dialogs all work on the same list.
			VPHOCallManager.setParticipantAdapter(mAdapter);
			setListAdapter(mAdapter);
	        
		} else if (!isContinueCall && VPHOCallManager.isAddParticipant){ 
		    // Add-participant mode: the existing call keeps its handle from the first participant
		    // while doAddParticipant dials the new one.
		    mVpCall = VPHOCallManager.getActiveCallParticipant().get(0).getCall();
		    doAddParticipant(mCallNumber, mVname);
		}

		// so now do the user interface stuff
		applyWidgets();
        
		// Shows Conference screen if there is more than 1 participant
        showConferenceContent(VPHOCallManager.isAddParticipant || VPHOCallManager.isInVoiceConference());
        
        
        // Restores the hold banner when the screen reopens on a call that is already held.
        if(VPHOCallManager.isCallOnHold)
        	setCallerOnHoldStatus(true);	
	}

	/**
	 * Stops the dial tone and shows the message, then after `time` ms resets the call manager,
	 * ends the voice call and finishes. Timer(true) runs on a daemon thread, so it does not keep
	 * the process alive.
	 */
	private void closeActivityWithTimer(final String message, long time){
		
	    VPHOAudio.dialPlayerStop();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// tvComent is set only by applyWidgets, so it can still be null when this runs
				// early from onCreate.
				if (tvComent != null)
					tvComent.setText(message);
			}
		});
		dismissTimerTask = new TimerTask() {

			@Override
			public void run() {
				cancel();
				runOnUiThread(new Runnable() {
					public void run() {
					   
						// The manager state is reset and the call end is run before finish(), so
						// the next screen sees no leftover participants.
						VPHOCallManager.setDefaultValue();
						VPHOCallManager.doDefaultVoiceCallEnd();
						
						VoiceCallActivity.this.finish();
						
					}
				});
			}
		};
		Timer uploadCheckerTimer = new Timer(true);
		uploadCheckerTimer.scheduleAtFixedRate(dismissTimerTask, time, 2000);
	}
	
	/**
	 * Schedules a hang-up of every call from VPHOCallManager.getPCalls after `time` ms; a
	 * VPMSG_CALLACCEPTED event cancels it first.
	 */
	private void closeActivityWhenTimeout(String message, long time) {
		
		dismissTimeoutTask = new TimerTask() {
			
			@Override
			public void run() {
				dismissTimeoutTask.cancel();
				runOnUiThread(new Runnable() {
					public void run() {	
					    			    					    
				        doHangupCall(VPHOCallManager.getPCalls(), false);			        					    
					}
				});
			}
		};
		
		Timer uploadCheckerTimer = new Timer(true);
		uploadCheckerTimer.scheduleAtFixedRate(dismissTimeoutTask, time, 2000);

	}

	/**
	 * Called through onCallBack: after 1.5 s it removes the in-call tab, returns to contacts,
	 * resets call state and unregisters from native events. It does not finish this activity.
	 */
	private void onCallBackWithTimer(){

		
		dismissTimerTask = new TimerTask() {

			@Override
			public void run() {
				cancel();
				runOnUiThread(new Runnable() {
					public void run() {
					    ActiveFrame.getMe().removeInCallTab();
	                   ActiveFrame.switchToContact();
	                   
					   VPHOCallManager.setDefaultValue();
					    
	                   NativeLib.setVoiceCallWindow(null);
					}
				});
			}
		};
		
		Timer uploadCheckerTimer = new Timer(true);
		uploadCheckerTimer.scheduleAtFixedRate(dismissTimerTask, 1500, 2000);

	}

	/**
	 * Looks each view up only while its field is null, so repeated calls reuse the views; then it
	 * wires listeners, resets the buttons to their off icons (the "2" drawables, as in setMute,
	 * setSpeaker and setHold) and sets the title.
	 */
	private void applyWidgets() {
		if (btnMute == null) {
			btnMute = (Button) findViewById(R.id.btnMute);
		}

		if (btnPause == null) {
			btnPause = (Button) findViewById(R.id.btnPause);
		}

		if (btnEndcall == null) {
			btnEndcall = (Button) findViewById(R.id.btnEndcall);
		}

		if (btnVolume == null) {
			btnVolume = (Button) findViewById(R.id.btnVolume);
		}
		
		if (btnVideocall == null) {
			btnVideocall = (Button) findViewById(R.id.btnVideocall);
		}
		
		if(ivCall == null){
		    ivCall = (ImageView) findViewById(R.id.imgCallingOut);
		}
		
		if (tvTitle == null) {
			tvTitle = (TextView) findViewById(R.id.titleName);
		}
		
		if(tvComent == null) {
			tvComent = (TextView) findViewById(R.id.titleComent);
		}
		
		if(ivUserImage ==null)
		    ivUserImage = (ImageView)findViewById(R.id.imgPhoto);
		
		if (ivNetworkQuality == null){
		    ivNetworkQuality = (ImageView)findViewById(R.id.voice_call_quality);
		}
		
		if (rrLowQuality == null){
		    rrLowQuality = (RelativeLayout)findViewById(R.id.voice_call_quality_lay);
		}
		
        if (rrOnHold == null){
            rrOnHold = (RelativeLayout)findViewById(R.id.voice_on_hold_lay);
        }
        
        if(lvContactList == null){
		    lvContactList = (ListView) findViewById(R.id.listView);
		}
		// set on action for buttons
		btnMute.setOnClickListener(btnOnClickListener);
		btnPause.setOnClickListener(btnOnClickListener);
		btnEndcall.setOnClickListener(btnOnClickListener);
		btnVolume.setOnClickListener(btnOnClickListener);
		btnVideocall.setOnClickListener(btnOnClickListener);
		ivUserImage.setOnClickListener(btnOnClickListener);

		// this function switches on off the mute and pause button
		btnMute.setBackgroundResource(R.drawable.icon_square_mute2);
		btnVolume.setBackgroundResource(R.drawable.icon_square_speaker2);
		btnPause.setBackgroundResource(R.drawable.icon_square_hold2);
		
		//Cannot enable button Videocall if user use "Make Voice Call" or "Make Video call"
		if(!isCallingOutService) {
			// 8: call status live
			btnVideocall.setEnabled(NativeLib.svpGetCallStatus(mVpCall) == 8);
		} else {			
			btnVideocall.setEnabled(false);
		}

		// A touch-down anywhere on the list opens the popup menu and consumes the event; other
		// actions return false so the list handles them.
		lvContactList.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean isHandled = false;
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					showPopupVoiceCallPopupWindow(lvContactList);
					isHandled = true;
				}
				return isHandled;
			}
		});

		// The status starts as "connecting"; the timer ticks later replace it with the
		// participant's status text.
		tvComent.setText(getResources().getString(R.string.connecting));
		
		// Initial the caller's name
		if(isNewCallNotFromContactList) {
			if (mVpCall == 0) {
				tvTitle.setText(mCallNumber);	
			} else {
				
				tvTitle.setText(NativeLib.svpGetCallRemoteName(mVpCall));
				
				//show Image Calling out service
				if(isCallingOutService){
					
					ivUserImage.setVisibility(View.GONE);
					ivCall.setVisibility(View.VISIBLE);														
				}
			}		    
		} else if (!VPHOCallManager.getActiveCallParticipant().isEmpty()) {
		    tvTitle.setText(VPHOCallManager.getActiveCallParticipant().get(0).getFullName());
		    prepareUserImage(VPHOCallManager.getActiveCallParticipant().get(0));
		}
		// Keyboard or trackball selection is copied into the adapter, which onPrepareDialog reads
		// for IDD_ENDCALL_CONTACT.
		getListView().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int selectedItem, long id) {
				VPHOCallManager.getParticipantAdapter().setSelected(selectedItem);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * A stored picture is scaled to a square one and a half times narrower than the display, for
	 * example 720 px wide gives 480x480, without keeping its aspect ratio. With no picture, gender
	 * "F" picks the female placeholder and anything else the male one.
	 */
	private void prepareUserImage(Contact pContact){
	    if(ivUserImage != null){
	          Bitmap mBitmap = pContact.getLastPictureBitmap();
	          if(mBitmap != null){
	              
	             int newWidth = (int)(DeviceCompatibility.getDisplay(this).getWidth()/1.5);
	             int newHeight = newWidth;
	              
	              Bitmap resizedBitmap = Bitmap.createScaledBitmap(mBitmap, newWidth, newHeight, true);
	              
                  ivUserImage.setImageBitmap(resizedBitmap);                     
	          }else{
	              if(pContact.getGender().equals("F")){
                      ivUserImage.setImageResource(R.drawable.female_profile_picture2x);
	              }else{
	                  ivUserImage.setImageResource(R.drawable.male_profile_picture2x);
	              }
	          }
	      
	      }
	}

	/**
	 * set the mute
	 * 
	 * @param value
	 *            true or false
	 */
	private void setMute(boolean value) {
		// Acts only on a real change. The shared flag is updated first, and the native mute
		// follows it inside the button check.
		if (value != VPHOCallManager.isMuted) {
			VPHOCallManager.isMuted = value;
			if (btnMute != null) {
				if (value == true) {
					btnMute.setBackgroundResource(R.drawable.icon_square_mute);
				} else {
					btnMute.setBackgroundResource(R.drawable.icon_square_mute2);
				}
				NativeLib.svpMute(VPHOCallManager.isMuted);
			}
		}
	}
	
	/**
	 * set the speaker on off
	 * 
	 * @param value
	 *            true or false
	 */
	private void setSpeaker(boolean value) {
		// Same change-only pattern; 1 routes audio to the loudspeaker and 0 to the receiver.
		if (value != VPHOCallManager.isInSpeaker) {
			VPHOCallManager.isInSpeaker = value;
			if (btnVolume != null) {
				if (VPHOCallManager.isInSpeaker) {
					btnVolume
							.setBackgroundResource(R.drawable.icon_square_speaker);
					NativeLib.svpSpeaker(1); // change audio device
				} else {
					btnVolume
							.setBackgroundResource(R.drawable.icon_square_speaker2);
					NativeLib.svpSpeaker(0); // change audio device
				}
			}
		}
	}

	/**
	 * put the call on hold or resume it
	 * 
	 * @param value
	 *            true or false
	 */
	private void setHold(boolean value) {
		// Holding always calls svpHoldCall. Resuming calls svpResumeCall only when the native
		// layer reports the call as held (> 0).
		if (value != VPHOCallManager.isCallOnHold) {
			VPHOCallManager.isCallOnHold = value;
			if (btnPause != null) {
				if (value) {
					btnPause.setBackgroundResource(R.drawable.icon_square_hold);
					// change to hold call
					NativeLib.svpHoldCall(mVpCall);
				} else {
					btnPause.setBackgroundResource(R.drawable.icon_square_hold2);
					// resume call
					
					if(NativeLib.svpIsHeldCall(mVpCall) > 0){
						NativeLib.svpResumeCall(mVpCall);
					}
				}
			}
		}
	}

	// #region NATIVE LIB ROUTINE CALLBACK

	@Override
	public void onCallBack() {
		// The display timer is stopped before the delayed switch back to the contacts tab.
		if(callTimer != null)
		    callTimer.cancel();
		onCallBackWithTimer();
	}

	/**
	 * Posts to the UI thread because NotifyRoutine calls it. A fade-in runs only on the first hold
	 * and a fade-out only if a fade-in ran; visibility is set in both cases.
	 */
	private void setCallerOnHoldStatus(final boolean status){
	    runOnUiThread(new Runnable(){
	        @Override
	        public void run(){
	            if(status){
	                rrOnHold.setVisibility(View.VISIBLE);
	                if(!hasHoldBeenAnimated){
	                    AnimationUtil.runFadeInAnimationOn(VoiceCallActivity.this, rrOnHold);
	                    hasHoldBeenAnimated = true;
	                }
	            }else{
	                if(hasHoldBeenAnimated){
	                    AnimationUtil.runFadeOutAnimationOn(VoiceCallActivity.this, rrOnHold);
	                    hasHoldBeenAnimated = false;
	                }
	                rrOnHold.setVisibility(View.GONE);
	            }
	        }
	    });
	}
	
	/**
	 * update call-time and status...
	 */
	public void doUpdatecallTime(final boolean isUpdate) {
		// Replaces any running timer with a new one that ticks every 1000 ms after a first 1000 ms
		// delay and posts each tick to the UI thread. In a conference, or when isUpdate is false,
		// every participant's time is advanced and the list redrawn; otherwise only the first
		// participant is handled, along with the status text and the network icon.
		callTimer.cancel();
		callTimer = new Timer();
		callTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
					    // Locks the activity, the same lock that the CALLACCEPTED loop in
					    // NotifyRoutine and doVideocall use around the adapter.
					    synchronized (VoiceCallActivity.this) {
							// if there are more than one contact; a tick posted before a hang-up finds no adapter
                            if ((VPHOCallManager.isInVoiceConference() || !isUpdate) && VPHOCallManager.getParticipantAdapter() != null) {							    
								int lParticipants = VPHOCallManager.getParticipantAdapter().getCount();
								// if there are contacts then update their call times
                                if (lParticipants > 0) {
                                	for (int lindex = 0; lindex < lParticipants; lindex++) {
                                		VPHOCallManager.getParticipantAdapter().getItem(lindex).updateCallTime();
									}
                                	// update the UI
                                	VPHOCallManager.getParticipantAdapter().notifyDataSetChanged();
									// Ends this tick after the list refresh, so the single-call
									// branch is not also run.
									return;
								}
                            } else if (VPHOCallManager.getParticipantAdapter() != null) {
								// here we just have 1 contact
								int lparticipants = VPHOCallManager.getParticipantAdapter().getCount();
								if (lparticipants > 0 && VPHOCallManager.getParticipantAdapter().getItem(0) != null) {
									// important, participants update only their owns
                                    // otherway the time is going wrong
									VPHOCallManager.getParticipantAdapter().getItem(0).updateCallTime();
									tvComent.setText(VPHOCallManager.getParticipantAdapter().getItem(0).getStatusCall());
									
									// Quality below 3 shows the low icon and fades in the banner
									// on the first such tick; 3 shows the medium icon and 4 or
									// more the high icon, and both fade out or hide the banner.
									// For example, 2 then 4 fades in once, then fades out once.
									int networkQuality = NativeLib.svpGetNetworkQuality();
									
									
									// 8: call status live
									if(NativeLib.svpGetCallStatus(VPHOCallManager.getParticipantAdapter().getItem(0).getCall()) == 8){										
									    
									    // The quality icon appears only once the first
									    // participant's call is live.
									    if (ivNetworkQuality.getVisibility() != View.VISIBLE){
                                            ivNetworkQuality.setVisibility(View.VISIBLE);
                                        }
																			    									    
									    if (networkQuality < 3){
									        ivNetworkQuality.setImageResource(R.drawable.networkquality_low);
                                            rrLowQuality.setVisibility(View.VISIBLE);
                                            if(!hasNetBeenAnimated){
                                                AnimationUtil.runFadeInAnimationOn(VoiceCallActivity.this, rrLowQuality);
                                                hasNetBeenAnimated = true;
                                            }
                                        }else if (networkQuality == 3){
									        ivNetworkQuality.setImageResource(R.drawable.networkquality_med);
									        if(hasNetBeenAnimated){
									            AnimationUtil.runFadeOutAnimationOn(VoiceCallActivity.this, rrLowQuality);
									            hasNetBeenAnimated = false;
                                            }else{
                                                rrLowQuality.setVisibility(View.GONE);
                                            }
									    }else {
									        ivNetworkQuality.setImageResource(R.drawable.networkquality_high);
                                            if(hasNetBeenAnimated){
                                                AnimationUtil.runFadeOutAnimationOn(VoiceCallActivity.this, rrLowQuality);
                                                hasNetBeenAnimated = false;
                                            }else{
                                                rrLowQuality.setVisibility(View.GONE);
                                            }
									    }										    
									}
								}
							}
					    }
					}
				});
			}
		}, 1000, 1000);
	}

	/**
	 * Entry point for native call events. inmsg selects the event, pcall is the call it concerns
	 * and param carries the refusal reason. UI work here is posted with runOnUiThread.
	 */
	@Override
	public void NotifyRoutine(int winparam, int inmsg, final int pcall, int param) {

		switch (inmsg) {
		case VPMSG.VPMSG_CALLESTABLISHED: // call established
			Log.d(LOG_TAG, "VoiceCall DEBUG ... NotifyRoutine:CALLESTABLISHED");
			break;
		case VPMSG.VPMSG_CALLACCEPTED: // call accepted
		    VPHOAudio.dialPlayerStop();
		    // Once the dial tone stops, audio goes back to the route chosen by the shared speaker
		    // flag.
		    NativeLib.svpSpeaker(VPHOCallManager.isInSpeaker ? 1 : 0);
								
			if(dismissTimeoutTask!=null){
				dismissTimeoutTask.cancel();
			}
			
			runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    btnVideocall.setEnabled(!isCallingOutService);
                }
			});
			
            // In a conference only the participant whose handle matches pcall gets its start
            // reset; the others keep counting.
            int nParticipants = VPHOCallManager.getParticipantAdapter().getCount();
            synchronized(this) {
                for (int index = 0; index < nParticipants; index++) {
                    CallParticipant participant = VPHOCallManager.getParticipantAdapter().getItem(index);
                    Log.d(LOG_TAG, "VoiceCallActivity VPMSG_CALLACCEPTED update callstart for pcall:" + pcall + " participant(" + index +").getCall:" + participant.getCall());
                    if (pcall == participant.getCall()) {
                        VPHOCallManager.getParticipantAdapter().getItem(index).setCallStart(0);
                    }
                }
            }
							
			// The proximity lock is taken once the call is answered, so the screen can turn off
			// near the ear.
			VPHOLockManager.ProximityLock(this);
			
			// true sends later ticks to the single-call branch unless a conference is active.
			doUpdatecallTime(true);
			break;
		// Remote hold sets the shared flag as well as the banner, so a reopened screen restores it
		// in onCreate; the hold tone follows the speaker flag.
		case VPMSG.VPMSG_REMOTELYHELD: // remotely held
		    Log.d(LOG_TAG, "VoiceCall DEBUG ... NotifyRoutine:REMOTELYHELD");
		    setCallerOnHoldStatus(true);
		    VPHOCallManager.isCallOnHold = true;
			VPHOAudio.holdPlayerStart(ActiveFrame.getTabContext(), VPHOCallManager.isInSpeaker);
			break;
		case VPMSG.VPMSG_REMOTELYRESUMED: // remotely resumed
		    Log.d(LOG_TAG, "VoiceCall DEBUG ... NotifyRoutine:REMOTELYRESUMED");
            setCallerOnHoldStatus(false);
			VPHOCallManager.isCallOnHold = false;
			VPHOAudio.holdPlayerStop();
			break;
			
		case VPMSG.VPMSG_CALLREFUSED: // the remote have refused a
		    // call
		    Log.d(LOG_TAG, "VoiceCall DEBUG ... NotifyRoutine:CALLREFUSED param:" + param);
		    VPHOAudio.dialPlayerStop();
		    
			// Any other refusal reason does nothing here beyond stopping the dial tone.
			if(param == 6){ // rejected because the remote already has a call
			    ActiveFrame.getMe().CallIsBusy(null);
			}else if(param == 0){ // rejected because the remote is offline
			    ActiveFrame.getMe().CallOffline(null);
			}
			
			break;

		case VPMSG.VPMSG_CALLENDED: { // call ended
			Log.d(LOG_TAG, "VoiceCall DEBUG ... NotifyRoutine:CALLENDED");
			VPHOAudio.dialPlayerStop();
			
			try {
               // The sleep runs on the thread that delivered the event, delaying the hang-up by
               // two seconds.
               Thread.sleep(2000);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
			
			// Make sure if this is called on UI-Thread
			runOnUiThread(new Runnable() {
				public void run() {
                    // If the ended call is the pending video-switch request, only its dialog is
                    // closed and the voice call is kept. If dismissDialog throws because that
                    // dialog was never shown, control falls through and the call is hung up like
                    // any other.
                    if(pcall == VPHOCallManager.newPcall ){
                        try {
                            VPHOCallManager.newPcall = -1;
                            dismissDialog(IDD_SWITCH_TO_VIDEO);
                            return;
                        } catch (Exception e) {}
                    }
                    // The single ended handle is wrapped for doHangupCall; true marks the end as
                    // coming from the remote side.
                    int[] pCall = new int[]{pcall};
                    doHangupCall(pCall, true); 
				}
			});
			break;
		}
		
			
		case VPMSG.VPMSG_NEWCALL: // remote side asks to switch to video call
			   runOnUiThread(new Runnable() {
	                public void run() {
                        // newPcall is read later by the IDD_SWITCH_TO_VIDEO dialog and by
                        // doAcceptVideoCallRequest. No dialog is shown while the screen is
                        // finishing.
                        VPHOCallManager.newPcall = pcall;
	                    if (!isFinishing()) {
	                        showDialog(IDD_SWITCH_TO_VIDEO);
	                        
	                    }
	                }   
	            });
			break;
		
		}
	}

	/*
	 * Shows Conference screen if there is more than 1 participant
	 */
	private void showConferenceContent(boolean withConference) {
		// The conference and single-call layouts are mutually exclusive; exactly one is visible.
		if (withConference) { 
			View lconference = findViewById(R.id.lay_conference);
			lconference.setVisibility(View.VISIBLE);
			View lcall = findViewById(R.id.lay_call);
			lcall.setVisibility(View.GONE);
		} else { // just normal screen
			View lcall = findViewById(R.id.lay_call);
			lcall.setVisibility(View.VISIBLE);
			View lconference = findViewById(R.id.lay_conference);
			lconference.setVisibility(View.GONE);

		}
	}

	private void showPopupVoiceCallPopupWindow(View view) {
		VoiceCallPopupWindow menuWindow = new VoiceCallPopupWindow(view);
		
		menuWindow.setOnMenuItemClickListener(miOnClickListener);
		
		// The menu drops 40% of the anchor's height below it, for example 80 px for a 200 px view.
		int yOffset = (view.getHeight() * 40) / 100;
		
		menuWindow.showLikeCenterPopDownMenu(0, yOffset);
	}

	/**
	 * Refreshes the title and status from the first participant and does nothing when there is no
	 * adapter or no participant.
	 */
	private void updateDisplay() {
		if (VPHOCallManager.getParticipantAdapter() == null) return;
		int nParticipants = VPHOCallManager.getParticipantAdapter().getCount();
		if (nParticipants <=0) return;
		
		// Full names longer than 19 characters become the first initial plus ". " plus the last
		// name, cut to its first 16 characters when it is longer than 16; a 20-letter last name
		// keeps 16 letters. Shorter names are shown whole after StringUtil.removeVN.
		if (VPHOCallManager.getParticipantAdapter().getItem(0).getFullName().length() > 19) {
		    if(VPHOCallManager.getParticipantAdapter().getItem(0).getLastName().length() > 16) {
		        tvTitle.setText(VPHOCallManager.getParticipantAdapter()
                      .getItem(0).getFirstName().substring(0, 1) + ". " 
                      + VPHOCallManager.getParticipantAdapter().getItem(0).getLastName().substring(0, 16));
		    }else {
                 tvTitle.setText(VPHOCallManager.getParticipantAdapter()
                         .getItem(0).getFirstName().substring(0, 1) + ". " 
                         + VPHOCallManager.getParticipantAdapter().getItem(0).getLastName());
		    }
                            
    	} else {
    		tvTitle.setText(StringUtil.removeVN(VPHOCallManager.getParticipantAdapter().getItem(0).getFullName()));
    	}
    	tvComent.setText(VPHOCallManager.getParticipantAdapter().getItem(0).getStatusCall());
    	
	}
	/**
	 * Handles the onclick of the buttons
	 */
	private View.OnClickListener btnOnClickListener = new View.OnClickListener() {
		// Dispatches on the clicked view's id; tapping the photo opens the same popup menu as
		// touching the list.
		@Override
		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.btnMute:
				doMute();
				break;
			case R.id.btnEndcall:
				doPreEndcall();
				break;
			case R.id.btnPause:
				doPause();
				break;
			case R.id.btnVolume:
				doVolume();
				break;
			case R.id.btnVideocall:
				doVideocall();
				break;
			case R.id.imgPhoto:
			    showPopupVoiceCallPopupWindow(v);

			}
		}

	};
	
    /**
     * set the MuteOnOff
     */
    private void doMute() {
        setMute(!VPHOCallManager.isMuted);
    }

    /**
     * set the HoldOnOff
     */
    private void doPause() {
        setHold(!VPHOCallManager.isCallOnHold);
    }

    /**
     * if voice conference, pre-End conference 
     */
	private void doPreEndcall(){
		
        // A conference asks with IDD_ENDCONFERENCE and a single call with IDD_ENDCALL; both
        // confirm buttons hang up every handle from getPCalls. A finishing activity shows no
        // dialog.
        if (VPHOCallManager.isInVoiceConference()) {
            if (!isFinishing()) {
                showDialog(IDD_ENDCONFERENCE);
            }
        } else {
            if (!isFinishing()) {
                showDialog(IDD_ENDCALL);
            }
        }
	}

	/**
	 * end the given voice calls
	 * @param pcalls
	 * @param isRemoteEndcall
	 */
	private void doHangupCall(int[] pcalls, boolean isRemoteEndcall){
	    // Does nothing outside a call. hangUpVoiceCall returns a count: 0 stops the timer,
	    // restores the single layout and closes after 500 ms; 1 returns to the single layout and
	    // shows the remaining participant's name, status and picture; -1 also closes; any other
	    // value leaves the conference screen as it is.
	    if (!VPHOCallManager.isInCall()) return;
	    
        int ncalls = VPHOCallManager.hangUpVoiceCall(pcalls, isRemoteEndcall, this);
        
        if(ncalls == 0){
            Log.d(LOG_TAG, "doHangupCall activeCall == 0");
            if(callTimer != null)
                callTimer.cancel();
            showConferenceContent(false);
            closeActivityWithTimer(this.getResources().getString(R.string.callended), 500);
        } else if (ncalls == 1) {
            Log.d(LOG_TAG, "doHangupCall activeCall == 1");
            showConferenceContent(false);
            updateDisplay();
            prepareUserImage(VPHOCallManager.getParticipantAdapter().getItem(0));
        } else if (ncalls == -1){
            closeActivityWithTimer(this.getResources().getString(R.string.callended), 500);
        }
	}

	/*
	 * Set speaker on or off
	 */
	private void doVolume(){
	    setSpeaker(!VPHOCallManager.isInSpeaker);
	}
	
	/*
	 * Make a video call 
	 */
	private void doVideocall(){
	    // Allowed only for a single active call. The dial tone and saved audio state are reset
	    // before the video screen opens.
	    if(VPHOCallManager.isInVoiceConference() ||!VPHOCallManager.isInCall()){
            return;
        }

	    VPHOAudio.dialPlayerStop();
	    VPHOAudio.restoreAudioState();
	    
        synchronized (this) {
            // The first participant's name and number are passed with EXTRA_CALLID 0 and
            // EXTRA_VOICE_TO_VIDEO, under the same lock as the timer ticks.
            CallParticipant participant = VPHOCallManager.getParticipantAdapter().getItem(0);

            Intent mIntent = new Intent(ActiveFrame.getTabContext(),  VideoCallActivity.class);
            
            Bundle mBundle = new Bundle();
            mBundle.putInt("EXTRA_CALLID", 0);
            mBundle.putString("EXTRA_VNAME", participant.getVname());
            mBundle.putString("EXTRA_VNUMBER", participant.getVnumber());
            mBundle.putBoolean("EXTRA_VOICE_TO_VIDEO", true);
            Log.d(LOG_TAG, "doVideoCall vname: " + participant.getVname() + " vnumber:" + participant.getVnumber());
            mIntent.putExtras(mBundle);
            
            startActivity(mIntent);
        }
	}
	
	/**
	 * Answers the remote video request held in newPcall. The number comes from a matching contact,
	 * or from the native remote name when none matches, and EXTRA_NEED_TO_ACCEPT_CALL tells the
	 * video screen to accept that call.
	 */
	private void doAcceptVideoCallRequest(){
	    
	    VPHOAudio.dialPlayerStop();
	    VPHOAudio.restoreAudioState();
	   
        Intent mIntent = new Intent(ActiveFrame.getTabContext(),  VideoCallActivity.class);
            
        String vnumber;
        
        Contact lcontact = VPHOContactManager.getInstance().getContactByVNameOrVnumber(NativeLib.svpGetCallRemoteName(VPHOCallManager.newPcall));
        
        if (lcontact != null){
            vnumber = lcontact.getVnumber();
        }else{
            vnumber = NativeLib.
                    svpGetCallRemoteName(VPHOCallManager.newPcall);
        }
        
        Bundle mBundle = new Bundle();
        mBundle.putInt("EXTRA_CALLID", VPHOCallManager.newPcall);
        mBundle.putString("EXTRA_VNUMBER", vnumber);
        mBundle.putBoolean("EXTRA_NEED_TO_ACCEPT_CALL", true);
        mBundle.putString("EXTRA_VNAME", mVname);
            
        
        mIntent.putExtras(mBundle);
            
        startActivity(mIntent);
	}
	
	
	// #endregion

	// #region MENU EVENTS
	// #region OPTION MENU EVENTS
	/**
	 * forward to ADD-CONTACT screen of Calling
	 */
	private void doMenuAddContacts() {
	    // Opens the add-contact screen through the parent activity using CallPack.changeActivity.
	    Intent mIntent = new Intent(getParent(), CallPack.SHOW_ADD_CONTACT_VOICE_CLASS);
        CallPack.changeActivity("SHOW_ADD_CONTACT_VOICE", mIntent, true);
	}

	/**
	 * forward to DIALPAD Activity of Chatting
	 */
	private void doMenuShowDialpad() {
	    ActiveFrame.switchToChat();
	}
	
	
	// #endregion

	// #endregion

	// #region LIST EVENT HANDLERS
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Marks the tapped participant as selected and, when a selection exists, asks whether to
		// end the call with that participant.
		super.onListItemClick(l, v, position, id);

		// Get the item that was clicked
		v.setSelected(true);
		VPHOCallManager.getParticipantAdapter().setSelected(position);
		
		// if an item was selected, then ask if the call should end
		if (VPHOCallManager.getParticipantAdapter().getSelectedPosition() > -1 && !isFinishing()) {
			showDialog(IDD_ENDCALL_CONTACT);
		}

	}
	// #endregion

	// #region DIALOGS

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// Each dialog is built once per id by the activity's managed-dialog mechanism;
		// onPrepareDialog fills in the text each time one is shown. All of them are built on
		// ActiveFrame's tab context.
		Dialog dialog = null;

		switch (id) {
		case IDD_ENDCALL_CONTACT: //end a user from contact
			final VPHODialog builder = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			builder.setTitle(this.getResources().getString(R.string.voiceconference));
			builder.setDescription(this.getResources().getString(R.string.endcallwith));
			builder.setPositiveButton(R.string.endcall, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				    // mDeletedParticipant was set in onPrepareDialog just before this dialog was
				    // shown.
				    int[] pCall = new int[]{mDeletedParticipant.getCall()};
					
					doHangupCall(pCall, false);
					
					builder.cancel();
				}
			});

			// No Button
			builder.setNegativeButton(R.string.cancel, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					builder.cancel();
				}
			});
			builder.setCancelable(false);
			dialog = builder;
			break;
		case IDD_ENDCALL: //end all user from contact
		    final VPHODialog endcallBuilder = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			endcallBuilder.setTitle(this.getResources().getString(R.string.voica));
			endcallBuilder.setDescription(this.getResources().getString(R.string.endcallwith));
			
			endcallBuilder.setPositiveButton(R.string.endcall, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int[] pCall =  VPHOCallManager.getPCalls();
	                
			                
					// The dialog is cancelled before the hang-up, which can close the activity
					// through closeActivityWithTimer.
					endcallBuilder.cancel();
					
					doHangupCall(pCall, false);
				}
			});
			endcallBuilder.setNegativeButton(R.string.cancel, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				    endcallBuilder.cancel();
				}
			});
			endcallBuilder.setCancelable(false);
			dialog = endcallBuilder;
			break;

		case IDD_USER_NOTFOUND: //search nameuser		
		    String mes = this.getApplicationContext().getResources().getString(R.string.search_nofound);
		    final VPHODialog alertDialICU = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
		    alertDialICU.setTitle(this.getResources().getString(R.string.title_searchres));
		    alertDialICU.setDescription(mes);
            alertDialICU.setPositiveButton(R.string.ok, new View.OnClickListener() {
                public void onClick(View v) {
                    alertDialICU.dismiss();
                }
            });
		    alertDialICU.setCancelable(true);
		    dialog = alertDialICU;
		    break;
		case IDD_ENDCONFERENCE: //end voice conference
		    
		    final VPHODialog endconferenceBuilder = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
		    endconferenceBuilder.setTitle(this.getResources().getString(R.string.voica));
		    endconferenceBuilder.setDescription(this.getResources().getString(R.string.endcallwith));
            
		    endconferenceBuilder.setPositiveButton(R.string.endcall, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int[] pCall =  VPHOCallManager.getPCalls();
                    
                    endconferenceBuilder.cancel();
                    
                    doHangupCall(pCall, false);
                }
            });
            endconferenceBuilder.setNegativeButton(R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    endconferenceBuilder.cancel();
                }
            });
            endconferenceBuilder.setCancelable(false);
            dialog = endconferenceBuilder;
            break;
            
		case IDD_CALL_OFFLINE:
		    String name = this.getResources().getString(R.string.yourfriend);
		    final VPHODialog dialogBuilder = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
		    dialogBuilder.setTitle(this.getResources().getString(R.string.knock));
		    dialogBuilder.setDescription(name + " " + this.getResources().getString(R.string.cantbereach));
            dialogBuilder.setPositiveButton(R.string.ok, new View.OnClickListener(){
                public void onClick(View v){
                    dialogBuilder.dismiss();
                }
            });
            dialogBuilder.setCancelable(false);
            dialog = dialogBuilder;
            break;
            
		case IDD_SWITCH_TO_VIDEO:
		    final VPHODialog noticeBuilder = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
		    noticeBuilder.setTitle(this.getResources().getString(R.string.switchvideocall_title));
		    
		    String mjid = null;
		    // The request is described by the matching contact's full name, or by the native
		    // remote full name when no contact matches.
		    Contact lcontact = VPHOContactManager.getInstance().getContactByVNameOrVnumber(NativeLib.svpGetCallRemoteName(VPHOCallManager.newPcall));
		    
		    if(lcontact == null){
                mjid = StringUtil.removeVN(NativeLib.svpGetCallRemoteFullName(VPHOCallManager.newPcall));
		    } else{		        
		        mjid = lcontact.getFullName();
		    }
		    
		    noticeBuilder.setTitle(ActiveFrame.getTabContext().getResources().getString(R.string.problemhappen));
            noticeBuilder.setDescription(new StringBuilder(String.valueOf(StringUtil.removeVN(mjid))).append(" ")
                                         .append(this.getResources().getString(R.string.switchvideocall_desc))
                                         .toString());           
            								
            noticeBuilder.setPositiveButton(R.string.yes,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            noticeBuilder.dismiss();
                            doAcceptVideoCallRequest();
                            
                        }
                    });
            noticeBuilder.setNegativeButton(R.string.no,
                    new View.OnClickListener() {
                        public void onClick(View v) {     
                            // Declining disconnects only the requested new call; the voice call
                            // goes on.
                            NativeLib.svpDisconnectCall(VPHOCallManager.newPcall, "");
                            noticeBuilder.dismiss();
                        }
                    });            
            noticeBuilder.setCancelable(false);
            
            dialog = noticeBuilder;
            break;		    
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before each showing, so the question names the current participant.
		VPHODialog alertDialog;
		String messageEndcall;
		switch (id) {
		case IDD_ENDCALL_CONTACT:
			alertDialog = (VPHODialog) dialog;
			// Reset on each showing, so an earlier participant is never ended by mistake.
			mDeletedParticipant = null;
			
			alertDialog.setTitle(ActiveFrame.getTabContext().getResources().getString(R.string.problemhappen));
			
			if (VPHOCallManager.isInCall()) {
				mDeletedParticipant = VPHOCallManager.getParticipantAdapter().getSelectedItem();
			}

			if (mDeletedParticipant != null) {
				messageEndcall = this.getResources().getString( R.string.q_end_voicecall);
				messageEndcall = String.format(messageEndcall, mDeletedParticipant.getFullName());
                alertDialog.setDescription(messageEndcall);
			}else {
                messageEndcall = "Non selected item to EndCall.";
                alertDialog.setDescription(messageEndcall);
                // With nothing selected, the confirm button is hidden and the method returns
                // before super.onPrepareDialog.
                alertDialog.getButton(0).setVisibility(View.INVISIBLE);
                return;
			}

			break;

		case IDD_ENDCALL:
			alertDialog = (VPHODialog) dialog;
			CallParticipant participant = null;
	
			alertDialog.setTitle(ActiveFrame.getTabContext().getResources().getString(R.string.problemhappen));
			if (VPHOCallManager.isInCall()) {
				// The first participant's name, after StringUtil.removeVN, fills the question;
				// outside a call the placeholder is filled with an empty name.
				participant = VPHOCallManager.getParticipantAdapter().getItem(0);
			}
			messageEndcall = this.getResources().getString(R.string.q_end_voicecall);
			
			if (participant != null) {
				messageEndcall = String.format(messageEndcall, StringUtil.removeVN(participant.getFullName()));
                alertDialog.setDescription(messageEndcall);
			}else{
                messageEndcall = String.format(messageEndcall, "");
                alertDialog.setDescription(messageEndcall);
                return;
			}
			
			break;

		case IDD_ENDCONFERENCE:
            alertDialog = (VPHODialog) dialog;
            alertDialog.setTitle(ActiveFrame.getTabContext().getResources().getString(R.string.problemhappen));
            messageEndcall = this.getResources().getString(R.string.q_end_voiceconf);
                        
            messageEndcall = String.format(messageEndcall, "");
            alertDialog.setDescription(messageEndcall);
            
            break;
		}

		super.onPrepareDialog(id, dialog);
	}

	// #endregion

	// #region PRIVATE METHODES

	/**
	 * add a new participant to the voice call and switch to conference
	 * 
	 * @param vnumber
	 * @param vname
	 */
	private void doAddParticipant(String vnumber, String vname) {
		Log.d(LOG_TAG, "VoiceCall DEBUG ... doAddPaticipant");
	    // The added participant is always dialed with the calling-out flag off.
	    int pcall = VPHOCallManager.getMe().makeNewVoiceCall(vnumber, vname,false);
		
	    // On success the new participant is appended to the shared list, the adapter is rebuilt
	    // over it, the conference layout is shown and the native layer is asked to join all calls.
	    if (pcall > 0) { //curCall is successfully created
	        Contact contact = VPHOContactManager.getInstance()
	                .getContactByVNameOrVnumber(vnumber);

	        CallParticipant mCallParticipant = new CallParticipant(contact);
	        mCallParticipant.setCall(pcall);
	        mCallParticipant.setStatusCall(getResources().getString(R.string.connecting));
	        VPHOCallManager.getActiveCallParticipant().add(mCallParticipant);

            ParticipantAdapter mAdapter = new ParticipantAdapter(this,
					VPHOCallManager.getActiveCallParticipant());
			VPHOCallManager.setParticipantAdapter(mAdapter);
			setListAdapter(mAdapter);
			
			for (int i = 0; i < VPHOCallManager.getParticipantAdapter().getCount(); i++){
			    Log.d(LOG_TAG, "doAddParticipant: participant(" + i 
	                  + ") pcall:" + VPHOCallManager.getParticipantAdapter().getItem(i).getCall());
			}
			// Shows Conference screen if there is more than 1 participant
			showConferenceContent(true);
			NativeLib.svpConferenceAll();
		}

		// Cleared whether or not the dial worked, so the next onCreate takes the normal path.
		VPHOCallManager.isAddParticipant = false;
	}

	// #endregion

	// #region OVERRIDDEN METHODES
	@Override
	public void onResume() {
		// Restarts the display timer, choosing its mode from the first participant's call start.
		// It also re-registers for native events, reapplies the speaker route and takes the screen
		// and proximity locks that onStop releases.
		super.onResume();
		
		Log.d(LOG_TAG, "VoiceCall DEBUG ... onResume");
		if(VPHOCallManager.getParticipantAdapter() != null){
		    doUpdatecallTime(VPHOCallManager.getParticipantAdapter().getItem(0).getCallStart() >= 0);
		}

		updateDisplay();
		// Volume keys adjust the voice-call stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		
		ActiveFrame.getMe().setTabVisibility(false);
		
        NativeLib.setVoiceCallWindow(this);
		
		//svpSpeaker: 0: receiver, 1: speaker
        NativeLib.svpSpeaker(VPHOCallManager.isInSpeaker ? 1 : 0);
        
		VPHOLockManager.Lock(this, 0);
		VPHOLockManager.ProximityInit(this);
		VPHOLockManager.ProximityLock(this);
				
		ActiveFrame.getMe().DismissLoadingSpinner();
		
	}

	@Override
	public void onStop() {
		// Stops the display timer and releases the locks; onResume starts and takes them again.
		super.onStop();
		Log.d(LOG_TAG, "VoiceCall DEBUG ... onStop");
		if(callTimer != null)
			callTimer.cancel();
		// Release the locks
		VPHOLockManager.UnLock(this);
		VPHOLockManager.ProximityUnlock();
		
		ActiveFrame.getMe().setTabVisibility(true);
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(LOG_TAG, "VoiceCall DEBUG ... onPause");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(LOG_TAG, "VoiceCall onDestroy");
		
		// When the service manages the keyguard, it is re-enabled and a held wake lock is
		// released.
		if(VPHOService.manageKeyGuard){			
			VPHOService.keyguardLock.reenableKeyguard();
			if(VPHOService.wakeLock != null 
					&& VPHOService.wakeLock.isHeld()){				
				VPHOService.wakeLock.release();			
			}
		}	
		// Native events stop coming here, and the native mute is cleared so the next call starts
		// unmuted.
		NativeLib.setVoiceCallWindow(null);
		NativeLib.svpMute(false);
	}

	/*
	 * Consume the phone back key
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The back key is consumed without any action, so the call screen cannot be left with it;
	    // other keys report not handled.
	    return keyCode == KeyEvent.KEYCODE_BACK;
	}

	@Override
	public Context getContext() {
		// The native interface gets its context from this activity.
		return this;
	}

	// #endregion
	
    /* is receive broadcast when user plug in or out head set
     * 
     */
    public class HeadsetConnectionReceiver extends BroadcastReceiver {
		
	    /**
	     * Acts only on intents with a "state" extra and only on a change: 0 while marked connected
	     * clears the flag, 1 while marked disconnected sets it. Both changes call
	     * mutespeaker(false), and repeated states do nothing.
	     */
	    @Override
	    public void onReceive(Context context, Intent intent) {
    	
	        if(intent.hasExtra("state")) {
	        	
	            if (VPHOCallManager.isHeadSetConnected
	                    && intent.getIntExtra("state", 0) == 0) {
	                VPHOCallManager.isHeadSetConnected = false;
	                VPHOAudio.mutespeaker(false);
	            } else if (!VPHOCallManager.isHeadSetConnected
	                    && intent.getIntExtra("state", 0) == 1) {
	                VPHOCallManager.isHeadSetConnected = true;
	                VPHOAudio.mutespeaker(false);
	            } 	
	        }
    	} 	    
	}
    
	//=================== Context MENU
 	private VoiceCallPopupWindow.OnMenuItemClickListener miOnClickListener = new VoiceCallPopupWindow.OnMenuItemClickListener()
 	{
 		// Handles the popup menu: add contacts opens the add-contact screen and the dialpad item
 		// switches to the chat tab.
 		@Override
 		public void onClick(View view, int resourceId) {
 			switch (resourceId){
 			case VoiceCallPopupWindow.MI_ADDCONTACTS:
 				doMenuAddContacts();
 				break;
 			case VoiceCallPopupWindow.MI_DIALPAD:
 				doMenuShowDialpad();
 				break;
				
 			}
 		}
 	};

}
