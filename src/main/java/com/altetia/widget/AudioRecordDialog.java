/*
 * Records a short WAV clip through NativeLib, lets the user play it back with MediaPlayer, and
 * then hands its path to an OnSendClickListener. Each Record or Play click calls onRecord or
 * onPlay and then flips a start/stop toggle. A start also sets mCurrentStatus and starts a worker
 * thread, and run() picks its loop from that status. The worker polls once per second and posts
 * Messages to handler, which updates the progress bar, the status text and the visible buttons.
 * The output path is kept in the static sFileName, which onStart clears so that init builds a
 * fresh timestamped name each time the dialog is shown.
 */
package com.altetia.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.constant.VPHOConstant;
import com.altetia.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AudioRecordDialog extends Dialog implements Runnable {

    private static final String LOG_TAG = "VPHO:AudioRecordDialog";
    
    /**
     * Used both as Message.what codes for handler and as mCurrentStatus values that select the
     * branch taken in run().
     */
    private static final int MSG_RECORDING = 0x0C351;
    private static final int MSG_RECORDED  = 0x0C352;
    private static final int MSG_PLAYING   = 0x0C353;
    private static final int MSG_PLAYED    = 0x0C354;
    
    /**
     * Recording cap in milliseconds (10000). run() stops recording once its tick count reaches it,
     * and it is the divisor for the percentage shown.
     */
    private static int sDurationMax = 10 * 1000;
    /**
     * The pattern gives a timestamp to the second, so two showings that start within the same
     * second get the same file name.
     */
    private static SimpleDateFormat sSimpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Static, so every instance shares it; the Send listener receives whatever path it holds at
     * that moment.
     */
    private static String sFileName = null;
    
    /**
     * Starts at -1, which run() treats as nothing to do; it must be set before a worker thread is
     * started.
     */
    private int   mCurrentStatus = -1;          /* current status */
    /**
     * True means the next Record click starts recording; the click handler flips it after each
     * call, and run() also flips it when the time cap ends a recording.
     */
    private boolean isStartRecording = true;    /* sequence record / stop */
    /**
     * True means the next Play click starts playback; the click handler flips it, and handling
     * MSG_PLAYED flips it again.
     */
    private boolean isStartPlaying = true;      /* sequence play / stop */
    /**
     * Loop condition of the recording worker; startRecording sets it and stopRecording clears it,
     * from either the UI thread or the worker.
     */
    private boolean isRecording = false;        /* for stop */    
    
    /**
     * Loaded in onCreate: the playing format takes two whole-second values, recording takes a
     * percentage, and stopped takes whole seconds.
     */
    private String mFormatterPlaying = "";
    private String mFormatterRecording = "";
    private String mFormatterStopped = "";
    
    private Button btnRecord = null;
    private Button btnPlay = null;
    private Button btnSend = null;
    private Button btnCancel = null;
    private TextView tvText  = null;
    private ProgressBar pbRecordProgress = null;
    private MediaPlayer mPlayer = null;
    
    private OnSendClickListener onSendClickListener = null;
    
    public interface OnSendClickListener{
        abstract void onClick(Dialog dlg, String filename);
    }
    
    public AudioRecordDialog(Context context) {
        super(context, android.R.style.Theme_Dialog);
    }
    
    public AudioRecordDialog(Context context, int theme) {
        super(context, theme);
    }
    
    protected AudioRecordDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }
    
    public OnSendClickListener getOnSendClickListener() {
        return onSendClickListener;
    }

    public void setOnSendClickListener(OnSendClickListener onSendClickListener) {
        this.onSendClickListener = onSendClickListener;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audiorecorder_dialog);
		
		/* disable cancel when click outside */
		super.setCancelable(false);
        
        setTitle(R.string.recorder);
        
        tvText  = (TextView)findViewById(R.id.recorder_text);
        pbRecordProgress = (ProgressBar) findViewById(R.id.recorder_progress);
        
        btnRecord = (Button) findViewById(R.id.recorder_rec);
        btnPlay = (Button) findViewById(R.id.recorder_play);
        btnSend = (Button) findViewById(R.id.recorder_send);
        btnCancel = (Button) findViewById(R.id.recorder_cancel);
		
		btnRecord.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Receives the toggle before it is flipped, so true starts recording and false
				// stops it.
				onRecord(isStartRecording);
				
				if (isStartRecording) 
					btnRecord.setText(R.string.stop);
				else 
					btnRecord.setText(R.string.record);
				
				isStartRecording = !isStartRecording;
			}
		});
		
		btnPlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onPlay(isStartPlaying);
				
				if (isStartPlaying)
					btnPlay.setText(R.string.stop);
				else
					btnPlay.setText(R.string.play);
				
				isStartPlaying = !isStartPlaying;
			}
		});
		
		btnSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(LOG_TAG, "Send clicked");
				// dismiss() runs onStop, which stops any recording and releases the player before
				// the listener receives the path.
				dismiss();
				doAccept();
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Log.d(LOG_TAG, "Cancel clicked");
				dismiss();
			}
		});
		
        Resources res = getContext().getResources();
        mFormatterPlaying = res.getString(R.string.rec_playing);
        mFormatterRecording = res.getString(R.string.rec_recording);
        mFormatterStopped = res.getString(R.string.rec_stopped);
	}
	
	/**
	 * Passes the static sFileName; with no listener set, Send only closes the dialog.
	 */
	protected void doAccept() {
		if (onSendClickListener != null)
			onSendClickListener.onClick(this, sFileName);
	}
	
    @Override
    protected void onStart() {
        // Clearing the name here makes init() build a new timestamped path each time the dialog is
        // shown.
        sFileName="";
        init();
        
        super.onStart();
    }

    @Override
	public void show() {
		// Window attributes are changed after super.show() so that they apply to the window now
		// shown.
		super.show();
		
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(super.getWindow().getAttributes());
		lp.width  = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		super.getWindow().setAttributes(lp);		
	}

	/**
	 * Ignores flag, so callers can never make this dialog cancelable.
	 */
	@Override
    public void setCancelable(boolean flag) {
    	/* disable cancel when click outside */
        super.setCancelable(false);
    }

	@Override
	protected void onStop() {
        super.onStop();
        
        Log.d(LOG_TAG, "onStop()");
        
        // Called whether or not a recording is running; clearing isRecording also ends a recording
        // worker's loop, and a null player ends a playback worker's loop.
        stopRecording();
        
        if (mPlayer != null) {
        	mPlayer.release();
        	mPlayer = null;
        }
	}
	
	private void onRecord(boolean start){
		if (start) {
			startRecording();		
			showPanelRecording();
			// The worker is started only when the progress bar exists, and MSG_RECORDED, which
			// reveals Play and Send, comes only from that worker.
			if (pbRecordProgress != null) {
				pbRecordProgress.setProgress(0);
				pbRecordProgress.setMax(100);
				// Set before start() so that run() takes the recording branch.
				mCurrentStatus = MSG_RECORDING; 
				(new Thread(this)).start();
			}
		}else{
			stopRecording();
		}
	}
	
	private void onPlay(boolean start){
		if (start) {
			startPlaying();
			// mPlayer is null here when startPlaying failed, so no worker starts.
			if (pbRecordProgress != null && mPlayer != null) {
				pbRecordProgress.setProgress(0);
				// The maximum is the clip length in milliseconds, matching the millisecond
				// positions that MSG_PLAYING carries.
				pbRecordProgress.setMax(mPlayer.getDuration());
				mCurrentStatus = MSG_PLAYING; 
				(new Thread(this)).start();
			}
		}else{
			stopPlaying();
		}
	}
	
    /**
     * Releases any earlier player first, then prepares and starts the file at sFileName
     * synchronously on the calling thread.
     */
    private void startPlaying() {
        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(sFileName);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
            mPlayer.release();
            mPlayer = null;
            // Resets the Play button and its toggle once the click has been handled.
            handler.sendEmptyMessage(MSG_PLAYED);
        }
    }
    
    private void stopPlaying() {
        // Releasing and nulling the player ends the playback worker's loop, which then posts
        // MSG_PLAYED.
        mPlayer.release();
        mPlayer = null;
    }
    
	private void startRecording() {
		// Set before the native call so that a worker started right after sees it true.
		isRecording = true;
		NativeLib.svpRecordWAVFile(sFileName);
	}
	
	private void stopRecording() {
		isRecording = false;
		NativeLib.svpStopWAVRecord();
	}

	private void init() {
		// Builds the path under VPHOHomeDir in a VPHOFiles folder only when sFileName is empty, so
		// the name built for a showing is kept for all of that showing's actions.
		if (TextUtils.isEmpty(sFileName)) {
				Calendar cal = Calendar.getInstance();
				sFileName = sSimpleDateFormat.format(cal.getTime()) + ".wav";
				sFileName = VPHOConstant.VPHOHomeDir + "/" + "VPHOFiles" + "/" + sFileName;
		}
		
		// Resets both toggles and shows only Record and Cancel, with the progress bar at 0 of 100.
		isStartRecording = true;
		isStartPlaying = true;
		
		if (tvText != null)
			tvText.setText(R.string.rec_start);
		
		if (pbRecordProgress != null) {
			pbRecordProgress.setProgress(0);
			pbRecordProgress.setMax(100);
		}
		
		if (btnRecord != null) {
			btnRecord.setText(R.string.record);
			btnRecord.setVisibility(View.VISIBLE);
		}
		
		if (btnPlay != null) {
			btnPlay.setText(R.string.play);
			btnPlay.setVisibility(View.GONE);
		}
		
		if (btnSend != null) {
			btnSend.setVisibility(View.GONE);
		}
		
		if (btnCancel != null) {
			btnCancel.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * While recording, only Record (labelled Stop) stays visible, so the dialog cannot be
	 * cancelled or sent mid-recording.
	 */
	private void showPanelRecording(){
		if (btnRecord != null) {
			btnRecord.setVisibility(View.VISIBLE);
		}
		
		if (btnPlay != null) {
			btnPlay.setVisibility(View.GONE);
		}
		
		if (btnSend != null) {
			btnSend.setVisibility(View.GONE);
		}
		
		if (btnCancel != null) {
			btnCancel.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Shown after a recording ends; Record stays hidden until the next showing runs init().
	 */
	private void showPanelPlay(){
		if (btnRecord != null) {
			btnRecord.setVisibility(View.GONE);
		}
		
		if (btnPlay != null) {
			btnPlay.setVisibility(View.VISIBLE);
		}
		
		if (btnSend != null) {
			btnSend.setVisibility(View.VISIBLE);
		}
		
		if (btnCancel != null) {
			btnCancel.setVisibility(View.VISIBLE);
		}		
	}
	
    /**
     * A Handler built with no arguments binds to the looper of the thread that creates the dialog,
     * so these view updates run there and not on the worker.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.getData() != null) {
                switch (msg.what){
                case MSG_RECORDING:
                    // Integer division happens before rounding, e.g. 3000 * 100 / 10000 = 30
                    // percent.
                    int curVal = Math.round(msg.arg1 * 100 /msg.arg2);
                    
                    if (pbRecordProgress != null)
                        pbRecordProgress.setProgress(curVal);
                    
                    if (tvText != null) { 
                        String text = String.format(mFormatterRecording, curVal);
                        tvText.setText(text);
                    }
                    
                    break;
                case MSG_RECORDED:
                    if (pbRecordProgress != null)
                        pbRecordProgress.setProgress(pbRecordProgress.getMax());
                    
                    if (tvText != null) {
                        // Whole seconds, truncated: a stop after four ticks posts 4000, which is
                        // shown as 4.
                        String text = String.format(mFormatterStopped, Math.round(msg.arg1/1000));
                        tvText.setText(text);
                    }
                                        
                    mCurrentStatus = MSG_RECORDED;
                    
                    showPanelPlay();
                    
                    break;                    
                case MSG_PLAYING:
                    
                    if (pbRecordProgress != null)
                        pbRecordProgress.setProgress(msg.arg1);
                    
                    if (tvText != null) { 
                        // Position and length in whole seconds, e.g. arg1 2500 and arg2 7000 show
                        // 2 and 7.
                        String text = String.format(mFormatterPlaying, Math.round(msg.arg1/1000), Math.round(msg.arg2/1000));
                        tvText.setText(text);
                    }
                    
                    break;
                    
                case MSG_PLAYED:
                    // Uses the duration for both bar and text so that the display reads as
                    // complete; for the empty message posted on a failed start both values are 0.
                    if (pbRecordProgress != null)
                        pbRecordProgress.setProgress(msg.arg2);
                    
                    if (tvText != null) { 
                        String text = String.format(mFormatterPlaying, Math.round(msg.arg2/1000), Math.round(msg.arg2/1000));
                        tvText.setText(text);
                    }
                    
                    if (btnPlay != null)
                        btnPlay.setText(R.string.play);
                    
                    mCurrentStatus = MSG_PLAYED; 
                    // Needed because playback that ends by itself never passes through the Play
                    // click handler.
                    isStartPlaying = !isStartPlaying;
                                        
                    break;
                default:
                    /* do nothing */        
                }
            }
            
        }
    };

    /*view progress while record / play, Do time-consuming work here */
	@Override
	public void run() {
		int currentPostion = 0; 
		int duration = 0; 
		
		switch (mCurrentStatus) {
		case MSG_RECORDING:
			// Time is counted from one-second sleeps, not read from the recorder, so a stop
			// between ticks drops the partial second.
			int intervel = 1000;//ms unit
			
			currentPostion = 0;
			Thread thread = Thread.currentThread();
			while (isRecording) {
				try {
					thread.sleep(intervel);
				} catch (InterruptedException e) {
					// An interrupt ends the worker without posting MSG_RECORDED.
					return;
				} catch (Exception e) {
					return;
				}

				currentPostion += intervel;

				Message msg = new Message();
				msg.what = MSG_RECORDING;
				msg.arg1 = currentPostion;
				msg.arg2 = sDurationMax;
				
				Log.v(LOG_TAG, "Send msg with " + currentPostion);
				
				handler.sendMessage(msg);

				/* stop at sDurationMax */
				if (currentPostion >= sDurationMax) {
					// After ten ticks (10000 ms) the worker stops recording itself; isRecording is
					// now false, so the loop exits after this pass.
					stopRecording();
					// Flips the toggle that a Stop click would otherwise have flipped.
					isStartRecording = !isStartRecording;
				}
			}
			
			// Posted once the loop ends, however recording was stopped, and carries the last
			// counted position.
			Message msg = new Message();
			msg.what = MSG_RECORDED;
			msg.arg1 = currentPostion;
			msg.arg2 = sDurationMax;
			
			Log.v(LOG_TAG, "Send msg total " + currentPostion);
			
			handler.sendMessage(msg);
			
			break;
		case MSG_PLAYING:
		    
			currentPostion = 0;
			// The duration is read once; each pass then reads the current position after a
			// one-second sleep.
			duration       = mPlayer.getDuration();
			
            /* mPlay can be stopped by onPlay(boolean) */
			while(mPlayer != null && mPlayer.isPlaying()) {
				try {
					Thread.sleep(1000);

					currentPostion = mPlayer.getCurrentPosition();
					
			        Message play = new Message();
			        play.what = MSG_PLAYING;
	                play.arg1 = currentPostion;
	                play.arg2 = duration;
	                
	                Log.v(LOG_TAG, "Play status:" + currentPostion + " total:" + duration);
	                
	                handler.sendMessage(play);
				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {
					// Any other exception ends the worker without posting MSG_PLAYED.
					return;
				}
			}
			
            // Posted when playback finishes or the player is released; handler then restores the
            // Play label.
            Message play = new Message();
            play.what = MSG_PLAYED;
            play.arg1 = currentPostion;
            play.arg2 = duration;
            
            Log.v(LOG_TAG, "Send msg total " + currentPostion);
            
            handler.sendMessage(play);
			
			break;

		default:
			/* do nothing */
			break;
		}			
	}
}
