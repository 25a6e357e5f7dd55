/*
 * Shows an incoming voice or video call screen and settles the call: it is accepted, rejected, or
 * rejected automatically after a timeout. onCreate reads the call id, type and caller name from
 * the intent extras, starts the ringtone or vibration according to the ringer mode, fills in the
 * caller display and arms a reject timer. Accepting, rejecting, the timer and the native cancel
 * notification all go first through cancelDialPlayer, which stops tone, vibration and timer,
 * before hanging up or opening a call screen and finishing. While resumed the activity is
 * registered with the native layer as the incoming call window; on stop it releases the service
 * wake lock and re-enables the keyguard unless a call is being accepted.
 */
package com.altetia.ui.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.ActiveFrame;
import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.VPHOData;
import com.altetia.VPHONative;
import com.altetia.api.VPHOAudio;
import com.altetia.bean.Contact;
import com.altetia.constant.VPHOConstant;
import com.altetia.manager.VPHOCallManager;
import com.altetia.manager.VPHOContactManager;
import com.altetia.service.VPHOService;
import com.altetia.util.DeviceCompatibility;
import com.altetia.util.StringUtil;

import java.util.Timer;
import java.util.TimerTask;

public class IncomingCallActivity extends Activity implements VPHONative, View.OnClickListener
{
    private static final String LOG_TAG = "VPHO:IncomingCallActivity";
    /**
     * Delay in milliseconds before an unanswered call is rejected automatically, here 20 seconds.
     */
    private static final long TIME_OUT = 20000;
    
    public static volatile boolean isProgressDialogShown = false;
    
    private Button btnAcceptCall, btnRejectCall;
    private TextView tvTitleName, tvTitleComment;
    private ImageView ivImgPhoto;
    
    /**
     * 0 means voice and 1 means video; any other value is labelled video on screen, but accepting
     * it does nothing.
     */
    private int mCallType;
    private int mVpCall;
    private String mVname;
    private AudioManager mAudioManager;
    private Vibrator mVibrator = null;
    public MediaPlayer inCallPlayer = null;
    public Timer vibratorTimer = null;
    private TimerTask incomingCallTimerTask;
    private Contact mCurContact = null;
    /**
     * Set once a call screen has been opened, so onStop leaves the keyguard disabled for that
     * screen.
     */
    private boolean isAcceptingCall = false;
    
    @Override
    protected void onStart()
    {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.btnincommingUpcall:
            doAcceptCall();
            break;
        case R.id.btnincommingEndcall:
            doRejectCall();
            break;
        default:
            break;
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        NativeLib.setIncomingCallWindow(this);
    }
    
    private void applyWidgets()
    {
        tvTitleName = (TextView) findViewById(R.id.titleName);
        tvTitleName.setText(StringUtil.removeVN(this.mVname));
        tvTitleComment = (TextView) findViewById(R.id.titleComent);
        tvTitleComment.setText(getResources().getString(R.string.incoming) + " "
                + (mCallType == 0 ? "voice" : "video") + " call");
        ivImgPhoto = (ImageView) findViewById(R.id.imgPhoto);
        if (mCurContact != null) {
            if (ivImgPhoto != null) {
                Bitmap userBitmap = mCurContact.getLastPictureBitmap();
                if (userBitmap != null) {
                    // The photo is scaled to a square two-thirds of the display width; for
                    // example, a 720 px wide display gives 480 by 480.
                    int imageSize = (int) (DeviceCompatibility.getDisplay(this).getWidth() / 1.5);
                    userBitmap = Bitmap.createScaledBitmap(userBitmap, imageSize, imageSize, true);
                    ivImgPhoto.setImageBitmap(userBitmap);
                } else if (mCurContact.getGender().equals("F")) {
                    ivImgPhoto.setImageResource(R.drawable.female_profile_picture2x);
                } else {
                    ivImgPhoto.setImageResource(R.drawable.male_profile_picture2x);
                }
            }
            // Names over 19 characters are shortened to the first initial, ". " and the last name
            // cut to 16 characters. For example, a 25-character full name with a 20-character last
            // name shows the initial plus the last name's first 16 characters.
            if (mCurContact.getFullName().length() > 19) {
                if (mCurContact.getLastName().length() > 16) {
                    tvTitleName.setText(mCurContact.getFirstName().substring(0, 1) + ". "
                            + mCurContact.getLastName().substring(0, 16));
                } else {
                    tvTitleName.setText(mCurContact.getFirstName().substring(0, 1) + ". " + mCurContact.getLastName());
                }
            } else {
                tvTitleName.setText(mCurContact.getFullName());
            }
        }
        btnAcceptCall = (Button) findViewById(R.id.btnincommingUpcall);
        btnAcceptCall.setOnClickListener(this);
        btnRejectCall = (Button) findViewById(R.id.btnincommingEndcall);
        btnRejectCall.setOnClickListener(this);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
        mAudioManager = VPHOAudio.getAudioManager();
        mVibrator = (Vibrator) getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.incoming_call);
        
        // The extras carry the call type, native call id and caller name that every later step
        // uses.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mCallType = bundle.getInt("EXTRA_CALL_TYPE");
            mVpCall = bundle.getInt("EXTRA_CALLID");
            mVname = bundle.getString("EXTRA_VNAME").trim();
        }
        // The caller name is matched as either a name or a number to find a saved contact for the
        // photo and the display name.
        mCurContact = VPHOContactManager.getInstance().getContactByVNameOrVnumber(mVname);
        
        // Normal or unknown ringer modes play the tone and fall back to vibration if starting it
        // throws. Vibrate mode only vibrates, and silent mode does neither.
        int ringerMode = mAudioManager.getRingerMode();
        switch (ringerMode)
        {
        case AudioManager.RINGER_MODE_NORMAL:
        default:
            try
            {
                VPHOAudio.incomingToneStart(VPHOData.getMe(), true);
            }
            catch (Exception ex)
            {
                doVibratorTimer(true);
            }
            break;
        
        case AudioManager.RINGER_MODE_VIBRATE:
            doVibratorTimer(true);
            break;
        case AudioManager.RINGER_MODE_SILENT:
            break;
        }
        applyWidgets();
        runTimerEndCall();
    }
    
    private void runTimerEndCall()
    {
        try
        {
            incomingCallTimerTask = new TimerTask() {
                @Override
                public void run()
                {
                    doRejectCall();
                }
            };
            
            Timer uploadCheckerTimer = new Timer(true);
            // The task first fires after TIME_OUT and then every 2 seconds until cancelDialPlayer
            // cancels it. The timer is a daemon, so it does not keep the process alive.
            uploadCheckerTimer.scheduleAtFixedRate(incomingCallTimerTask, TIME_OUT, 2000);
        }
        catch (Exception e)
        {
        }
    }
    
    private void doRejectCall()
    {
        cancelDialPlayer();
        VPHOCallManager.getMe().hangupCall(mVpCall, mVname);
        finish();
    }
    
    private void doAcceptCall()
    {
        cancelDialPlayer();
        // Voice calls are answered natively here; a non-zero status leaves the screen open with
        // the alert already stopped. Video calls are answered later by the video screen, which
        // EXTRA_NEED_TO_ACCEPT_CALL tells to do so.
        if (mCallType == 0) {
            int callstatus = NativeLib.svpAnswerCall(mVpCall);
            if (callstatus != 0) {
                return;
            }
        }
        
        switch (mCallType)
        {
        case 0:
            doShowVoiceCall();
            break;
        case 1:
            doShowVideoCall();
            break;
        default:
            return;
        }
        finish();
    }
    
    private void doShowVideoCall()
    {
        Intent callIntent = new Intent(ActiveFrame.getTabContext(), VideoCallActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("EXTRA_CALLID", mVpCall);
        bundle.putString("EXTRA_VNAME", mVname);
        bundle.putBoolean("EXTRA_NEED_TO_ACCEPT_CALL", true);
        callIntent.putExtras(bundle);
        startActivity(callIntent);
        isAcceptingCall = true;
    }
    
    private void doShowVoiceCall()
    {
        Intent intent = new Intent(ActiveFrame.getTabContext(), VoiceCallActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("EXTRA_CALLID", mVpCall);
        bundle.putString("EXTRA_VNAME", mVname);
        intent.putExtras(bundle);
        // The voice call screen is pushed into the call tab's container and that tab is selected,
        // whereas the video path starts a standalone activity.
        CallPack.changeActivity("SHOW_VOICE_CALL", intent, true);
        ActiveFrame.changeTab(VPHOConstant.TAB_CALL);
        isAcceptingCall = true;
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        // The wake lock taken by the service to show this screen is released once it is no longer
        // visible.
        if (VPHOService.wakeLock != null && VPHOService.wakeLock.isHeld()) VPHOService.wakeLock.release();
        
        // The keyguard is restored only when the call was not accepted, so an accepted call's
        // screen is not hidden behind the lock screen.
        if (VPHOService.manageKeyGuard && !isAcceptingCall) VPHOService.keyguardLock.reenableKeyguard();
        
        NativeLib.setIncomingCallWindow(null);
        EasyTracker.getInstance().activityStop(this);
    }
    
    /**
     * Back does nothing, so the screen is left only through accept, reject, timeout or the caller
     * cancelling.
     */
    @Override
    public void onBackPressed()
    {
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    
    /*
     * Starts or stops the incoming call vibration
     */
    public synchronized void doVibratorTimer(boolean start)
    {
        if (start)
        {
            // Off 0 ms, on 200, off 200, on 200, off 2000; repeat index 0 makes the pattern loop
            // until cancel.
            long[] pattern = {
                    0, 200, 200, 200, 2000
            };
            if (mVibrator != null) mVibrator.vibrate(pattern, 0);
        }
        else
        {
            if (mVibrator != null) mVibrator.cancel();
        }
    }
    
    @Override
    public Context getContext()
    {
        return this;
    }
    
    @Override
    public void onCallBack()
    {
    }
    
    @Override
    public void NotifyRoutine(int uparam, int msg, final int pcall, int param)
    {
        // 17: the caller cancelled the call
        if (msg == 17)
        {
            // The notification is handled on the UI thread, which stops the alert, hangs up the
            // call id given by the notification and finishes.
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    cancelDialPlayer();
                    VPHOCallManager.getMe().hangupCall(pcall, mVname);
                    finish();
                }
            });
            
        }
    }
    
    /**
     * Every exit path uses this, and it relies on onCreate having created the timer task.
     */
    private void cancelDialPlayer()
    {
        VPHOAudio.incomingToneStop();
        this.doVibratorTimer(false);
        this.incomingCallTimerTask.cancel();
    }
}
