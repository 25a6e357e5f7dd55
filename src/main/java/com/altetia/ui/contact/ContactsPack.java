/*
 * Runs the contacts tab as a stack of child activities and acts as the file-picking front end for
 * them. The instance created while none is registered stores itself in a static field, so static
 * helpers such as changeActivity and selectPhotoFile route through it and do nothing when no
 * instance is registered. Each select helper launches the camera, a video recorder, a gallery
 * picker or an audio-record dialog. onActivityResult or the dialog's send callback then hands the
 * chosen path to the one OnFileSelectListener, with the request code saying which source it came
 * from. onDestroy drops the registration only in the instance that made it.
 */
package com.altetia.ui.contact;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.altetia.ActiveFrame;
import com.altetia.R;
import com.altetia.constant.VPHOConstant;
import com.altetia.ui.dialog.VPHODialog;
import com.altetia.ui.misc.ActivityPack;
import com.altetia.ui.misc.VideoRecorderActivity;
import com.altetia.util.BitmapUtil;
import com.altetia.widget.AudioRecordDialog;

import java.io.File;

public class ContactsPack extends ActivityPack {

	private static final String LOG_TAG = "VPHO:ContactsPack";
	/**
	 * Labels passed to startChildActivity to name each child screen; SHOW_DEFAULT is the one
	 * started on create and by startDefaultActivity.
	 */
	public class Actions {
		public static final String SHOW_DEFAULT = "CONTACTLIST";
		public static final String SHOW_ALL_CONTACT = "ALLCONTACTACTIVITY";
		public static final String SHOW_CONTACT_PROFILE = "CONTACTPROFILEACTIVITY";
		public static final String SHOW_CONTACT_FULL_PROFILE = "CONTACTPROFILEFULLACTIVITY";
		public static final String SHOW_PHONE_CONTACT_PROFILE = "PHONECONTACTPROFILEACTIVITY";
		public static final String SHOW_CANDIDATE_PROFILE = "CANDIDATEPROFILE";
		public static final String SHOW_CONTACT_EDIT_NAME = "EDITCONTACTNAMEACTIVITY";
		public static final String SHOW_ADD_FRIENDS = "ADDFRIENDS";
		public static final String SHOW_FRIEND_CONTACT_LIST = "FRIENDCONTACTLIST"; 
		public static final String SHOW_SEARCH = "SEARCHACTIVITY"; 
		public static final String SHOW_SEARCH_RESULT = "SEARCHRESULTACTIVITY"; 
	}

	private static final Class<?> DEFAULT_CLASS = (Class<?>)ContactListActivity.class;

	/**
	 * Holds the string form of the registered instance; onDestroy compares against it so that only
	 * that instance clears the registration.
	 */
	private static String sMySelfName = "";
	private static ContactsPack sMySelf = null;
	
	/**
	 * Path the camera is asked to write to when BitmapUtil reports the capture bug, or empty
	 * otherwise; onActivityResult passes it back to BitmapUtil to locate the photo.
	 */
	protected String mFileNameCamera = "";

	/**
	 * Single receiver for every selection result; each setter call replaces the previous one, and
	 * while it is null, results are dropped without any message.
	 */
	private OnFileSelectListener onFileSelectListener = null; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only an instance created while none is registered becomes the static target; later
		// instances still start their own default child but the static helpers never reach them.
		if(sMySelf == null)
		{
			sMySelf = this;
			// Concatenating with "" yields Object.toString, used here as an identity tag for the
			// check in onDestroy.
			sMySelfName = sMySelf + "";
		}
		
		startChildActivity(Actions.SHOW_DEFAULT,			new Intent(this, DEFAULT_CLASS));
	}

	/**
	 * Returns the registered instance, or null when none is registered; the static helpers then
	 * do nothing.
	 */
	private static ContactsPack getMe()
	{
		return sMySelf;
	}
	
	public OnFileSelectListener getOnFileSelectListener() {
		return onFileSelectListener;
	}

	public void setOnFileSelectListener(OnFileSelectListener onFileSelectListener) {
		this.onFileSelectListener = onFileSelectListener;
	}

	public static void changeActivity(String lable, Intent activity) {
		if(getMe() != null)
			getMe().startChildActivity(lable, activity);
	}
	
	public static void changeActivity(String lable, Intent activity, boolean nextAfterDefault) {

		// With nextAfterDefault true, the default list is restored first, so the requested screen
		// opens on top of it rather than on whatever the stack held.
		if(nextAfterDefault)
			startDefaultActivity();
		
		if(getMe() != null)
			getMe().startChildActivity(lable, activity);
	}

	public static void startDefaultActivity() {
		if(getMe() == null)
			return;
		// Three attempts in order: setFirstActivity, then startChildActivityAtFirst, then plain
		// startChildActivity; each later one runs only when the one before returned false.
		if(!getMe().setFirstActivity())	
			if(!getMe().startChildActivityAtFirst(Actions.SHOW_DEFAULT, new Intent(getMe(), DEFAULT_CLASS)))
				getMe().startChildActivity(Actions.SHOW_DEFAULT, new Intent(getMe(), DEFAULT_CLASS));
	}
	
	public static void clearStaticMembers() {
		if(sMySelf != null)
		{
			sMySelf = null;
		}
	}

    //////////////////////////////////////Select File///////////////////////////////////////////
    
	public static void selectPhotoFile() {
		
		System.gc();
		if(sMySelf != null)
		{
			sMySelf.selectPhoto();
		}
	}
	
	public static void selectVideoFile() {
		
		if(sMySelf != null)
		{
			// The static helper always starts recording with camera index 0; another index is used
			// only when the recorder returns an intermediate result.
			sMySelf.selectVideo(0);
		}
	}
	
	public static void selectAudioFile() {
		
		if(sMySelf != null)
		{
			sMySelf.selectAudio();
		}
	}

	public static void selectExistFile() {
		if(sMySelf != null)
		{
			sMySelf.selectFile();
		}
	}

	public static void selectExistFile(String fileType) {
		if(sMySelf != null)
		{
			sMySelf.selectFile(fileType);
		}
	}

	
	private void selectAudio() {
		
			 // The IDD_RECORDER dialog is built in onCreateDialog, and its send callback reports
			 // the file under PICK_FILE_AUDIO.
			 showDialog(IDD_RECORDER);
	}
	
	protected void selectPhoto() {
		
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE"); 
		
		// With the capture-bug workaround, any old temp file is deleted and its path is passed as
		// EXTRA_OUTPUT so the camera writes there; otherwise the path is cleared and BitmapUtil
		// derives the file from the returned intent.
		if( BitmapUtil.hasImageCaptureBug() )
		{
			File f = new File(BitmapUtil.getTempFileName());
			if(f.exists())
				f.delete();
			mFileNameCamera = f.getAbsolutePath();
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f)); 
		}		
		else	
			mFileNameCamera = ""; 
		    
	    startActivityForResult(intent, PICK_FILE_PHOTO);
			
	}
	
	protected void selectVideo(int camId) {
		
		Intent intent = new Intent(this, VideoRecorderActivity.class); 
		intent.putExtra("VIDEO_CAMERA", camId);
		startActivityForResult(intent, PICK_FILE_VIDEO);
			
	}
	
	
	protected void selectFile(String mediaType) {
		Intent intent = new Intent("android.intent.action.PICK");
	    intent.setType(mediaType);
	    startActivityForResult(intent, PICK_FILE_EXIST);
	}

	
    protected void selectFile() {
    	   
		   Intent intent = new Intent("android.intent.action.PICK");
		   intent.setType("image/*");
		   startActivityForResult(intent, PICK_FILE_EXIST);
		}	

    //////////////////////////////////////File selected///////////////////////////////////////////
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	switch(requestCode)
		{
    		case PICK_FILE_PHOTO: //camera
				// For every request code handled here, a result other than RESULT_OK (for example
				// a cancelled pick) reaches no listener.
				if (resultCode == Activity.RESULT_OK) {
			
					 String filePath = BitmapUtil.getFileNameFromCamera( this, data, mFileNameCamera);
					   
					if (onFileSelectListener != null) 
						onFileSelectListener.onSelect(requestCode, filePath);
				}
				
				break;
    		case PICK_FILE_VIDEO: //record video
				if (resultCode == Activity.RESULT_OK) 
					{
						
						// The recorder can return INTERMEDIATE to ask to be relaunched with the
						// camera index it returns; each such result starts it again, and only a
						// final result carries VIDEO_FILE_PATH.
						boolean intermediate = data.getBooleanExtra("INTERMEDIATE", false);
						if(intermediate)
							selectVideo(data.getIntExtra("VIDEO_CAMERA", 0));
						else
						{
							String tempPath = data.getStringExtra("VIDEO_FILE_PATH");
							// An empty path is not reported to the listener.
							if(!tempPath.equals(""))
							{
								if (onFileSelectListener != null)
									onFileSelectListener.onSelect(requestCode, tempPath);
							}
						}
					}
    			break;
    			
        case PICK_FILE_EXIST: //gallery
				if (resultCode == Activity.RESULT_OK) {
						   String fileName = BitmapUtil.getFileNameFromGallery(this, data);
						   
						   // Gallery outcomes: a null name shows the failure dialog; an existing
						   // file over MAXIMUM_FILE_SIZE shows the too-large dialog; any other
						   // existing file goes to the listener; a path that does not exist
						   // produces no dialog and no callback.
						   if(fileName == null)
				    		{
				    			this.showDialog(IDD_SEND_FAILED);
				    		}
				    		else
				    		{
				    			File fileSrc = new File(fileName);
					            
					    	    if ( fileSrc.exists() ) 
					    	    	
					    	    	if ( fileSrc.length() > VPHOConstant.MAXIMUM_FILE_SIZE)
							    	    this.showDialog(IDD_SEND_FAILED_TOO_LARGE);
						    	    else
						    	    	if (onFileSelectListener != null)
						    	    		onFileSelectListener.onSelect(requestCode, fileName);
				    		}
				}

				break;
				
			default:
				super.onActivityResult(requestCode, resultCode, data);
				
		}
    }    
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialogs shown by id through showDialog are created once here and then reused by
        // Activity, so each builder below runs only on first show; all are built on ActiveFrame's
        // tab context.
        switch(id) {

            case IDD_RECORDER:
            	AudioRecordDialog ard = new AudioRecordDialog(ActiveFrame.getTabContext());
                dialog = ard;
                ard.setOnSendClickListener(new AudioRecordDialog.OnSendClickListener(){

					@Override
					public void onClick(Dialog dialog, String fileName) {
						if (onFileSelectListener != null)
	            			onFileSelectListener.onSelect(PICK_FILE_AUDIO, fileName);			
					}
                });
                break;
                
            case IDD_SEND_FAILED:
            	VPHODialog inCallBuilder = new VPHODialog(ActiveFrame.getTabContext(),
                        R.style.Theme_Transparent);
            	dialog = inCallBuilder;
            	inCallBuilder.setTitle(getResources().getString(
                R.string.sorry));
            	inCallBuilder.setPositiveButton(R.string.ok,
                        new View.OnClickListener() {

                            public void onClick(View v) {
                            	
                            	inCallBuilder.dismiss();
                            }
                        });
            	inCallBuilder.setDescription(getResources().getString(R.string.unablesendfile));            	
            	break;
            
            case IDD_SEND_FAILED_TOO_LARGE:
            	VPHODialog failedSendBuilder = new VPHODialog(ActiveFrame.getTabContext(),
                        R.style.Theme_Transparent);
            	failedSendBuilder.setTitle(getResources().getString(
                R.string.sorry));
            	failedSendBuilder.setPositiveButton(R.string.ok,
                        new View.OnClickListener() {

                            public void onClick(View v) {
                            	
                            	failedSendBuilder.dismiss();
                            }
                        });
            	failedSendBuilder.setDescription(getResources().getString(R.string.unablesendfilelarge));
                dialog = failedSendBuilder;
                break;
                

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;

    }    
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Only the instance whose tag was stored clears the registration, so destroying a later,
		// unregistered instance leaves the registered one reachable.
		if (sMySelfName.equals(this + ""))
			clearStaticMembers();
		
	}
    
    
}
