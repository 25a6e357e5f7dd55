/*
 * Holds the process-wide audio state for calls in static fields that every caller shares, and many
 * entry points are synchronized on the class. It plays three cue sounds, each with a matching stop
 * method: a looping incoming-call sound through MediaPlayer, a repeating dial tone from a
 * ToneGenerator driven by a CountDownTimer, and a looping hold sound from a static AudioTrack. For
 * call media, startAudioOut and startAudioIn create a streaming AudioTrack and AudioRecord. After
 * that, writeAudio and readAudio move 16-bit mono PCM, and isAudioOutputInited and isAudioInInited
 * gate every read, write and stop. RestartAudio relies on the rates and sizes that earlier start
 * calls stored.
 */
package com.altetia.api;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder.AudioSource;
import android.media.ToneGenerator;
import android.os.CountDownTimer;

import com.altetia.ActiveFrame;
import com.altetia.NativeLib;
import com.altetia.VPHOData;
import com.altetia.manager.VPHOConfigManager;
import com.altetia.util.DeviceCompatibility;
import com.altetia.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public class VPHOAudio {
    private static final String LOG_TAG = "VPHO:VPHOAudio";

    /**
     * Cached service, created lazily by getAudioManager; closeAudioOutput clears it so the next
     * use fetches it again.
     */
    private static AudioManager sAudioManager = null;
    
    
    public static AudioTrack sAudioTrack = null;
    /**
     * Rate of the last startAudioOut; it stays zero until then, which is how RestartAudio detects
     * that audio never started.
     */
    private static int sOutSfreq;
    
    public static AudioRecord sAudioRecord = null;
    private static int sInSfreq;
    /**
     * Samples per frame for readAudio; the byte buffer is twice this because each 16-bit sample
     * takes two bytes.
     */
    private static int sInFrameLength;
    /**
     * Requested recorder buffer length in milliseconds; startAudioIn turns it into bytes as sfreq
     * * 2 * buflength / 1000.
     */
    private static int sInBufLength;
    
    /**
     * When true, writeAudio drops incoming buffers, so playback goes silent while the track keeps
     * running.
     */
    private static boolean isSpeakerMuted = false;

    private static boolean isAudioOutputInited = false;
    private static boolean isAudioInInited = false;
    
    // Bluetooth headset support
    private static BluetoothAdapter mBluetoothAdapter = null; 
    /**
     * Set by startBluetoothReflection only when an adapter exists and is enabled;
     * stopBluetoothReflection acts only while it is true.
     */
    public static boolean isUseBluetooth = false;
    
    // constants
    public final static int EARPIECE = 0;
    public final static int SPEAKER = 1;
       
    /**
     * Stream type for the call AudioTrack; a change only affects tracks created by later
     * startAudioOut calls.
     */
    public static int mAudioStream = AudioManager.STREAM_MUSIC;

    private static ToneGenerator toneGenerator;
    
    /**
     * Created once on the voice-call stream at volume 100, then reused by the dial tone start and
     * stop methods.
     */
    private static ToneGenerator getToneGeneratorInstance() {
        if (toneGenerator == null) { 
            toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
        } 
        return toneGenerator;
    }

    private static CountDownTimer ct = null;
    private static MediaPlayer player = null;
    
    private static AudioTrack sRingtone = null;

    /**
     * Any value other than EARPIECE or SPEAKER is ignored and leaves routing unchanged.
     */
    public static void changeAudioOutput (int output) {
        if(output ==  VPHOAudio.EARPIECE) {
        	Log.d(LOG_TAG, "changeAudioOutput: Earpiece");
            getAudioManager().setSpeakerphoneOn(false);
        }
        else if (output == VPHOAudio.SPEAKER) {
           	Log.d(LOG_TAG, "changeAudioOutput: Speaker");
            getAudioManager().setSpeakerphoneOn(true);
        }
    }
    
    /**
     * Any exception, including a missing asset, is swallowed, so the ring simply does not play.
     * Releasing the previous player first keeps a repeated call from leaving an earlier looping
     * MediaPlayer alive.
     */
    public synchronized static void incomingToneStart (Context context, boolean isSpeakerPhone) {
    	try { 
    	    getAudioManager().setSpeakerphoneOn(isSpeakerPhone); 	        	        
   			getAudioManager().setStreamSolo(AudioManager.STREAM_MUSIC, true);
   			AssetFileDescriptor af = context.getAssets().openFd("incallwav.wav");
 		    if (player != null) {
 		        player.release();
 		    }
 		    player = new MediaPlayer();
 		    try {
 		        player.setDataSource(af.getFileDescriptor(), af.getStartOffset(), af.getLength());
 		    } finally {
 		        // The asset descriptor is closed once the data source is set, even when
 		        // setDataSource throws.
 		        af.close();
 		    }
 		    player.setLooping(true);
 		    player.prepare();
 		    player.start();
 		    } catch (Exception e) { 	
        } 
    }
    
    /**
     * Speakerphone and solo are reset even when no player exists, so this call is harmless without
     * a matching start.
     */
    public synchronized static void incomingToneStop () {
		getAudioManager().setSpeakerphoneOn(false);
		getAudioManager().setStreamSolo(AudioManager.STREAM_MUSIC, false); 
		 if(player != null){
			 player.stop();
			 player.release();
			 player = null;
		 }
    }
    
    public synchronized static void dialPlayerStart (Context context, 
            boolean isSpeakerPhone)
    {
        getAudioManager().setSpeakerphoneOn(isSpeakerPhone);
        getAudioManager().setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);

        // Runs for 40 s and ticks every 3 s, playing tone 16 for 1500 ms each tick. That gives
        // roughly 1.5 s of tone, then 1.5 s of silence, until onFinish.
        ct = new CountDownTimer(40000, 3000) { 
            public void onTick(long millisUntilFinished) { 
                getToneGeneratorInstance().startTone(16, 1500);
            } 
            
            public void onFinish() { 
                getToneGeneratorInstance().stopTone(); 
            } 
        }; 
        ct.start();
    }
    
    public synchronized static void dialPlayerStop () {
    	Log.d(LOG_TAG, "DialPlayer.stop()");

		getAudioManager().setSpeakerphoneOn(false); 
		getAudioManager().setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
		
		// The timer is cancelled before stopTone so that no later tick restarts the tone.
		if (ct != null) {
		    ct.cancel();
			ct=null;
		}
		getToneGeneratorInstance().stopTone();
    }
    
    /**
     * Loads the whole hold asset into a static AudioTrack sized to the file's byte length, at 16
     * kHz mono 16-bit, and loops it forever. I/O failures are logged and leave the sound off.
     */
    public synchronized static void holdPlayerStart (Context context, 
            boolean isSpeakerPhone)
    {
    	try { 	
    	    AssetFileDescriptor af = context.getAssets().openFd("holdwav.wav");
    		long rawAudioLength = af.getLength();
    		af.close();
    		int SAMPLESPERSEC = 16000;
    		sRingtone = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLESPERSEC, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, (int)rawAudioLength, AudioTrack.MODE_STATIC);
    		
        	InputStream fis = context.getAssets().open("holdwav.wav");
        	try {

        	getAudioManager().setSpeakerphoneOn(isSpeakerPhone);
        	getAudioManager().setStreamSolo(AudioManager.STREAM_VOICE_CALL,true);
        	byte[] buffer = new byte[(int)rawAudioLength];
        	fis.read(buffer);
        	sRingtone.write(buffer, 0, (int)rawAudioLength);
        	sRingtone.setPlaybackRate(SAMPLESPERSEC);
        	// Loop points count frames, so the byte length is halved because each mono 16-bit
        	// frame is two bytes. For example, a 32000-byte asset gives 16000 frames, which is one
        	// second at 16 kHz; a loop count of -1 repeats without end.
        	sRingtone.setLoopPoints(0, (int)rawAudioLength/2, -1);
        	sRingtone.play();
        	} finally {
        	    fis.close();
        	}
        }catch (FileNotFoundException e) {
            Log.d(LOG_TAG, "file not found message:" + e.getLocalizedMessage());
        } catch (IOException e) {
            Log.d(LOG_TAG, "io message:" + e.getLocalizedMessage());
        }
    }
    
    /**
     * Does nothing when no hold sound is active; clearing sRingtone lets holdPlayerStart build a
     * fresh track.
     */
    public synchronized static void holdPlayerStop() {
        Log.d(LOG_TAG, "HoldPlayerStop.stop()");
        if(sRingtone !=null) {
        	sRingtone.stop();
        	sRingtone.release();
        	sRingtone.flush();
        	sRingtone = null;
        }
    }
    
    /**
     * Clears solo on the device-dependent incoming-call stream, stops the hold sound and hands
     * volume keys back to the default stream. It also drops the cached AudioManager.
     */
    public static void closeAudioOutput () {                    
        getAudioManager().setStreamSolo(DeviceCompatibility.getIncomingCallStream(), false);
        holdPlayerStop();
    	ActiveFrame activity = ActiveFrame.getMe();
    	if (activity != null) {
    		activity.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    	}
        sAudioManager = null;          
    }

    
    /**
     * Reads "audio_mode" as an integer; a missing entry yields "0", and a malformed one is logged
     * and gives 0.
     */
    private static int getInCallMode (Context context) {
        String target = VPHOConfigManager.getConfigString(context,
                "audio_mode",
                Integer.toString(0));
        int modeFromConfig = 0;
        try {
            modeFromConfig = Integer.parseInt(target);
        }
        catch (NumberFormatException e) {
            Log.e(LOG_TAG, "In call mode " + target + " not well formated");
        }
        return modeFromConfig;
    }
    
    /**
     * Without use_mode_api, returns the configured mode. With it, the choice between MODE_NORMAL
     * and MODE_IN_CALL follows the speaker choice, and set_audio_generate_tone swaps the two. For
     * example, use_mode_api true, the flag false and EARPIECE give MODE_IN_CALL.
     */
    private static int getAudioTargetMode (Context context, int output) {
       
        int result = AudioManager.MODE_NORMAL;
        
        int targetMode = getInCallMode(context);
        boolean userWantSpeaker = (output == SPEAKER);
        
        boolean useModeApi = VPHOConfigManager.getConfigBoolean(context, "use_mode_api", false);
        boolean useOldHtcWay = VPHOConfigManager.getConfigBoolean(context, "set_audio_generate_tone", false); 
        
        if (!useModeApi) {
            result = targetMode;
        }
        else {
            if (!useOldHtcWay) {
                result = userWantSpeaker ? AudioManager.MODE_NORMAL
                        : AudioManager.MODE_IN_CALL;
            }
            else {
                result = userWantSpeaker ? AudioManager.MODE_IN_CALL
                        : AudioManager.MODE_NORMAL;
            }
        }
        
        return result; 
    }
       
    // reflection on bluetooth     
    private static void startBluetoothReflection() {

        // The default adapter is looked up once and then cached.
        if (mBluetoothAdapter == null) {
        	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

    	if (mBluetoothAdapter == null) {
    		isUseBluetooth = false;
    	}
    	else if(!mBluetoothAdapter.isEnabled()) {
    		isUseBluetooth = false;
    	}
    	else {
    		isUseBluetooth = true;
    	}
    	
    	if (isUseBluetooth == true){
	    	getAudioManager().setBluetoothScoOn(true);
	    	
	        if(NativeLib.getSDKNumber() > 7){
	            try {
	                Class audioManager = Class.forName("android.media.AudioManager");
	                // Look the method up by reflection, it is missing on older SDKs
	                Method startBluetoothSco =
	                audioManager.getMethod("startBluetoothSco");
	                // Class.getMethod throws NoSuchMethodException instead of returning null, so a
	                // missing method ends in the catch below.
	                if (startBluetoothSco != null) {
		                // Invoke on the audio manager without arguments
		                startBluetoothSco.invoke(getAudioManager(), null);
		                Log.d(LOG_TAG, "start bluetooth SCO");
	                }else 
	              	  Log.d(LOG_TAG, "the method is null");	                
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
    	}

    	return;
    }
    
    /**
     * Acts only after startBluetoothReflection turned bluetooth on; it does not reset
     * isUseBluetooth or the SCO flag set earlier.
     */
    private static void stopBluetoothReflection (){
        if (isUseBluetooth == true && (NativeLib.getSDKNumber() > 7)){
            try {
                Class audioManager = Class.forName("android.media.AudioManager");
                // Look the method up by reflection, it is missing on older SDKs
                Method stopBluetoothSco = audioManager.getMethod("stopBluetoothSco");
                if (stopBluetoothSco != null) {
	                // Invoke on the audio manager without arguments
	                stopBluetoothSco.invoke(getAudioManager(), null);                                 
	                   Log.d(LOG_TAG, "stop bluetooth Sco");
                }else 
                	Log.d(LOG_TAG, "the method is null");
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return;
    }
    
    /**
     * Any value other than SPEAKER reports "Earpiece".
     */
    public static String getAudioOutput (int output) {
        String returnValue = "Earpiece";
        if(output == VPHOAudio.SPEAKER) {
            returnValue = "Speaker";
        }
        return returnValue;
    }
    
    public static void setAudioStream (int audioStream) {
        mAudioStream = audioStream;
    }
    
    public static int getAudioStream () {
        return mAudioStream;
    }
    
    /**
     * The first call needs VPHOData.getMe() to return a context.
     */
    public static AudioManager getAudioManager() {
        if (sAudioManager == null) { 
            sAudioManager = (AudioManager) VPHOData.getMe().getSystemService(Context.AUDIO_SERVICE);            
        }
        return sAudioManager;
    }

    /**
     * Stops input before output, then restarts both with the stored parameters. This only happens
     * when both rates were recorded by an earlier successful start.
     */
    public static void RestartAudio () {
    	Log.d(LOG_TAG, "RESTART AUDIO");
    	Log.d(LOG_TAG, "will call stopAudioIn");
    	stopAudioIn();
    	Log.d(LOG_TAG, "will call stopAudioOut");
    	stopAudioOut();
    	if (sOutSfreq > 0 && sInSfreq > 0) {
    		Log.d(LOG_TAG, "will call initAudioIn");
    		startAudioIn(1, sInSfreq, sInFrameLength, sInBufLength);
    		Log.d(LOG_TAG, "will call initAudioOut");
    		startAudioOut(1, sOutSfreq);
    	}
    	else {
    		Log.e(LOG_TAG, "RestartAudio was called before initializing audio");
    	}
    }
    
    /**
     * Leaves MODE_IN_CALL for MODE_NORMAL before releasing the streams; any other mode is left as
     * it is.
     */
    public static void restoreAudioState() {	
        int currentMode = getAudioManager().getMode();
        if (currentMode == AudioManager.MODE_IN_CALL) {
        	Log.d(LOG_TAG, "mode( MODE_IN_CALL) :" + currentMode);
            getAudioManager().setMode(AudioManager.MODE_NORMAL);
            currentMode = getAudioManager().getMode();
            Log.d(LOG_TAG, "set mode(MODE_NORMAL) :" + currentMode);
        }          
        stopAudioIn();
        stopAudioOut();

    }
    
    public static void mutespeaker(boolean mute)
    {
    	if(mute)
    	{
    		isSpeakerMuted=true;
    	}
    	else
    	{
    		isSpeakerMuted=false;
    	}
    	Log.i(LOG_TAG,"SPEAKER muted by software is :"+isSpeakerMuted);
    }
    /**
     * Flips the same flag that mutespeaker sets.
     */
    public static void switchspeaker()
    {
    	isSpeakerMuted=!isSpeakerMuted;
    }

	/**
	 * Does nothing when output is already running, and returns 0 in every case.
	 */
	public synchronized static int startAudioOut(int channels, int sfreq) {
		if (!isAudioOutputInited) {
			Log.i(LOG_TAG,"Audio Out Start");
	    	// Doubles the minimum size, with a floor of 1600 bytes. For example, a minimum of 640
	    	// doubles to 1280, which is then raised to 1600.
	    	int BufferSize = 2*AudioTrack.getMinBufferSize(sfreq,2,AudioFormat.ENCODING_PCM_16BIT);
	    	Log.i(LOG_TAG,"Audio Out Thread buffer for "+sfreq+" "+BufferSize);
			if(BufferSize < 1600) {
				BufferSize = 1600;
			}
			sAudioTrack = new AudioTrack(VPHOAudio.getAudioStream(),
					sfreq, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, BufferSize, AudioTrack.MODE_STREAM);
			sAudioTrack.setPlaybackRate(sfreq);
			// Playback starts at once, so the first writeAudio buffers are heard without a
			// separate start call.
			sAudioTrack.play();
			isAudioOutputInited = true;
			sOutSfreq = sfreq;
		}

		return 0;
	}

	/**
	 * Does nothing while input is running, and returns 0 even when recording fails to start.
	 */
	public synchronized static int startAudioIn(int channels, int sfreq, int framelen, int buflength) {
		if (!isAudioInInited) {
			Log.i(LOG_TAG,"Audio In Init sfreq="+sfreq+", framelen="+framelen+", buflength="+buflength);
			int BufferSizeIn = 2 * AudioRecord.getMinBufferSize(sfreq,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			Log.i(LOG_TAG,"Audio In Thread min buffer size is "+BufferSizeIn);
			// Doubles the minimum, then grows it to hold buflength ms of audio. For example, 8000
			// Hz and 200 ms give 8000 * 2 * 200 / 1000 = 3200 bytes.
			if (BufferSizeIn < sfreq * 2 * buflength / 1000) { // if we are requesting a big buffer
				BufferSizeIn = sfreq * 2 * buflength / 1000; // BufferSizeIn matches the length of the desired buffer
			}
			Log.i(LOG_TAG,"Audio In Thread buffer size is "+BufferSizeIn);
			// Creation of AudioRecorder
				sAudioRecord = new AudioRecord(AudioSource.MIC,
						sfreq,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT,
						BufferSizeIn);
			// Set before startRecording. If startRecording throws, the flag is cleared again and
			// the recorder released.
			isAudioInInited = true;
			
			try {	
				Log.i(LOG_TAG,"sAudioRecord.startRecording");
				sAudioRecord.startRecording();
			} catch (Exception e) {
				Log.e(LOG_TAG, "startRecording failed: " + e.getLocalizedMessage());
				isAudioInInited = false;
				sAudioRecord.release();
			}
			// Parameters are stored even when startRecording failed, so RestartAudio can try again
			// with them.
			sInSfreq = sfreq;
			sInFrameLength = framelen;
			sInBufLength = buflength;
		}

		return 0;

	}

	/**
	 * Always returns sInFrameLength * 2 bytes; when input is not running, the new array stays
	 * zero-filled, which is silence.
	 */
	public synchronized static byte[] readAudio() {
		byte[] buffer = new byte[sInFrameLength * 2];
		if (isAudioInInited) {
			sAudioRecord.read(buffer, 0, sInFrameLength * 2); // Audio data read
		}
		return buffer;
	}

	/**
	 * Buffers are dropped while output is stopped or the speaker is muted in software.
	 */
	public synchronized static void writeAudio(byte[] buffer) {
		if (isAudioOutputInited && !isSpeakerMuted) {
			sAudioTrack.write(buffer, 0, buffer.length);
		}
	}

	public synchronized static void stopAudioOut () {
		// Clearing the flag first turns a second call into a no-op, and writeAudio stops touching
		// the released track.
		if (isAudioOutputInited) {
			isAudioOutputInited = false;
			sAudioTrack.stop();
			sAudioTrack.release();		
		}
	}

	public synchronized static void stopAudioIn () {
		if (isAudioInInited) {
			// Clearing the flag first keeps readAudio from reading the released recorder.
			isAudioInInited = false;
			sAudioRecord.stop();
			sAudioRecord.release();
		}
	}
}
