/*
 * Hosts the chat screens as child activities and gives the rest of the app static entry points to
 * switch screens and to pick photos, videos, audio or existing files for sending. These entry
 * points act on sMySelf, the pack instance created most recently. changeActivity and
 * startDefaultActivity go through getMe, while the select methods do nothing when no pack is
 * registered. Each picker starts an activity or a dialog, and the chosen path is then passed, with
 * its request code, to the registered OnFileSelectListener. onDestroy releases the handle only if
 * this instance still owns it.
 */
package com.altetia.ui.chat;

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
import com.altetia.util.Log;
import com.altetia.widget.AudioRecordDialog;

import java.io.File;

/**
 * The Class ChatPack.
 */
public class ChatPack extends ActivityPack {
	private static final String LOG_TAG = "VPHO:ChatPack";

	// ------------------------------
	// static final members
	// ------------------------------
	private final static Class<?> DEFAULT_CLASS = ChatListActivity.class;
	private final static String DEFAULT_LABLE = "Chat";

	/**
	 * Static handle used by the static entry points. The instance created last claims it.
	 */
	private static ChatPack sMySelf = null;

	/**
	 * String form of the instance that claimed sMySelf, taken from toString. onDestroy compares
	 * against it.
	 */
	private static String sMySelfName = "";

	/**
	 * Receives each chosen file path. When it is null, chosen files are dropped without notice.
	 */
	private OnFileSelectListener onFileSelectListener = null;


	/**
	 * Absolute path given to the camera as its output target and read back in onActivityResult to
	 * resolve the photo.
	 */
	protected String mFileNameFromCamera = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "ChatPack DEBUG . . . onCreate");

		// A later instance (the pack of a newer main frame) takes over the handle.
		sMySelf = this;
		sMySelfName = "" + sMySelf;
		Intent intent = new Intent(this, DEFAULT_CLASS);
		// The chat list becomes the first child, under the SHOW_CHAT_LIST label.
		startChildActivity(Actions.SHOW_CHAT_LIST, intent);
	}

	// ------------------------------
	// supporting functions
	// ------------------------------

	/**
	 * Gets the me.
	 * 
	 * @return the me
	 */
	private static ChatPack getMe() {
		if (sMySelf == null) {
			// With nothing registered, the main frame's Chat tab is shown, which makes its pack;
			// the pack claims the handle in onCreate.
			ActiveFrame.changeTab(VPHOConstant.TAB_CHATTING);
		}
		return sMySelf;
	}



	public OnFileSelectListener getOnFileSelectListener() {
		return onFileSelectListener;
	}

	public void setOnFileSelectListener(OnFileSelectListener onFileSelectListener) {
		this.onFileSelectListener = onFileSelectListener;
	}

	// ------------------------------
	// important functions
	// ------------------------------

	/**
	 * Change activity.
	 * 
	 * @param lable
	 *             the lable
	 * @param activity
	 *             the activity
	 */

	public static void changeActivity(String lable, Intent activity) {
		getMe().startChildActivity(lable, activity);
	}

	/**
	 * With nextAfterDefault true, the default chat list is restored first so that the new screen
	 * is placed after it.
	 */
	public static void changeActivity(String lable, Intent activity, boolean nextAfterDefault) {

		if (nextAfterDefault) {
			startDefaultActivity();
		}
		getMe().startChildActivity(lable, activity);
	}

	/**
	 * Start default activity.
	 */
	public static void startDefaultActivity() {
		// Tries three steps in order: first setFirstActivity. If that returns false,
		// startChildActivityAtFirst with a new chat-list intent. If that also returns false,
		// startChildActivity with the same kind of intent.
		if (!getMe().setFirstActivity()) {
			if (!getMe().startChildActivityAtFirst(DEFAULT_LABLE,
					new Intent(getMe(), DEFAULT_CLASS))) {
				getMe().startChildActivity(DEFAULT_LABLE, new Intent(getMe(), DEFAULT_CLASS));
			}
		}
	}

	/**
	 * Clear static members.
	 */
	public static void clearStaticMembers() {
		if (sMySelf != null) {
			sMySelf = null;
		}
	}

	public static void selectPhotoFile() {
		System.gc();
		// Like the other select methods, this does nothing when no pack is registered, rather than
		// bringing up the chat tab as getMe would.
		if (sMySelf != null) {
			sMySelf.selectPhoto();
		}

	}

	public static void selectVideoFile() {
		if (sMySelf != null) {
			sMySelf.selectVideo(0, false);
		}
	}

	public static void selectAudioFile() {
		if (sMySelf != null) {
			sMySelf.selectAudio();
		}
	}

	public static void selectExistFile() {
		if (sMySelf != null) {
			sMySelf.selectFile();
		}

	}

	public static void selectExistFile(String fileType) {
		if (sMySelf != null) {
			sMySelf.selectFile(fileType);
		}
	}

	private void selectAudio() {
		// The audio recorder is a managed dialog, built in onCreateDialog under AUDIO_DIALOG.
		showDialog(AUDIO_DIALOG);

	}

	public class Actions {
		public static final String SHOW_CHAT_LIST = "SHOW_CHAT_LIST";
		public static final String SHOW_CHAT_FORWARD = "SHOW_CHAT_FORWARD";
		public static final String SHOW_CHATTING_ACTIVITY = "SHOW_CHATTING_ACTIVITY";
		public static final String SHOW_MEDIA_GALLERY = "SHOW_MEDIA_GALLERY";
		public static final String SHOW_ADD_NEW_CHAT = "SHOW_ADD_NEW_CHAT";
	}

	// Dialog ids
	private final static int AUDIO_DIALOG = 8001;
	private final static int NO_FILE_EXIST_DIALOG = 8002;
	private final static int LARGE_FILE_DIALOG = 8003;

	protected void selectPhoto() {
		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Any leftover file at the temp path is deleted, so the camera writes a new file there.
		final File file = new File(BitmapUtil.getTempFileName());
		if (file.exists()) {
			file.delete();
		}
		mFileNameFromCamera = file.getAbsolutePath();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

		startActivityForResult(intent, PICK_FILE_PHOTO);
	}

	protected void selectVideo(int camId, boolean isControlableCrash) {
		final Intent intent = new Intent(this, VideoRecorderActivity.class);
		intent.putExtra("VIDEO_CAMERA", camId);
		intent.putExtra("CONTROLABLE_CRASH_VIDEO", isControlableCrash);

		startActivityForResult(intent, PICK_FILE_VIDEO);
	}

	protected void selectFile() {
		final Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("*/*");
		int types = -1;
		intent.putExtra("mediaTypes", types);
		startActivityForResult(intent, PICK_FILE_EXIST);
	}

	protected void selectFile(String mediaType) {
		final Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(mediaType);

		startActivityForResult(intent, PICK_FILE_EXIST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/*
		 * Free the memory by collecting the garbage off from the memory heap
		 */
		System.gc();

		switch (requestCode) {
		case PICK_FILE_PHOTO:
			if (resultCode == RESULT_OK) {
				String selectedFilePath = BitmapUtil.getFileNameFromCamera(this, data,
						mFileNameFromCamera);

				if (onFileSelectListener != null) {
					onFileSelectListener.onSelect(requestCode, selectedFilePath);
				}
			}
			break;

		case PICK_FILE_VIDEO:
			if (resultCode == RESULT_OK) {
				// An intermediate result relaunches the recorder with the camera id and flag it
				// returned. The listener is called only for a final result with a non-empty
				// VIDEO_FILE_PATH.
				boolean isIntermediate = data.getBooleanExtra("INTERMEDIATE", false);
				if (isIntermediate) {
					selectVideo(data.getIntExtra("VIDEO_CAMERA", 0), data.getBooleanExtra(
							"CONTROLABLE_CRASH_VIDEO", false));
				} else {
					String filePath = data.getStringExtra("VIDEO_FILE_PATH");
					if (!filePath.equals("")) {
						if (onFileSelectListener != null) {
							onFileSelectListener.onSelect(requestCode, filePath);
						}
					}
				}
			}
			break;

		case PICK_FILE_EXIST:
			if (resultCode == RESULT_OK) {
				String selectedFilePath = BitmapUtil.getFileNameFromGallery(this, data);

				// A null path shows the no-file dialog. A path to a file that does not exist is
				// dropped without any dialog.
				if (selectedFilePath == null) {
					showDialog(NO_FILE_EXIST_DIALOG);
				} else {
					File tmpFile = new File(selectedFilePath);

					if (tmpFile.exists()) {
						// Files over MAXIMUM_FILE_SIZE trigger the large-file dialog and return at
						// once, so the listener never receives them.
						if (tmpFile.length() > VPHOConstant.MAXIMUM_FILE_SIZE) // Bigger than approx 3 mb.
						{
							showDialog(LARGE_FILE_DIALOG);
							return;
						}

						if (onFileSelectListener != null) {
							onFileSelectListener.onSelect(requestCode, selectedFilePath);
						}

					}
				}
			}
			break;
		default:
			// Other request codes are handled by ActivityPack.
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case AUDIO_DIALOG: {
			AudioRecordDialog audioRecordDialog = new AudioRecordDialog(ActiveFrame.getTabContext());
			// A managed dialog is created once and reused. The listener reads the
			// onFileSelectListener field at click time, so a listener set later is still used. It
			// reports PICK_FILE_AUDIO as the request code.
			audioRecordDialog.setOnSendClickListener(new AudioRecordDialog.OnSendClickListener() {

				@Override
				public void onClick(Dialog dialog, String filePathName) {
					if (onFileSelectListener != null) {
						onFileSelectListener.onSelect(PICK_FILE_AUDIO, filePathName);
					}
				}
			});
			dialog = audioRecordDialog;
			break;
		}
		case NO_FILE_EXIST_DIALOG: {
			// Both error dialogs use the tab context and the transparent theme and close on OK;
			// only the description text differs.
			final VPHODialog inCallBuilder = new VPHODialog(ActiveFrame
					.getTabContext(), R.style.Theme_Transparent);
			dialog = inCallBuilder;
			inCallBuilder.setTitle(getResources().getString(R.string.sorry));
			inCallBuilder.setPositiveButton(R.string.ok, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					inCallBuilder.dismiss();
				}
			});
			inCallBuilder.setDescription(getResources().getString(R.string.unablesendfile));

			break;
		}
		case LARGE_FILE_DIALOG: {
			final VPHODialog inCallBuilder = new VPHODialog(ActiveFrame
					.getTabContext(), R.style.Theme_Transparent);
			dialog = inCallBuilder;
			inCallBuilder.setTitle(getResources().getString(R.string.sorry));
			inCallBuilder.setPositiveButton(R.string.ok, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					inCallBuilder.dismiss();
				}
			});
			inCallBuilder.setDescription(getResources().getString(R.string.unablesendfilelarge));

			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}

		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Comparing against the recorded name means that destroying an older pack leaves a newer
		// pack's handle in place.
		if (sMySelfName.equals("" + this)) {
			ChatPack.clearStaticMembers();
		}
	}
}
