/*
 * Shows one contact's profile: the action buttons for voice call, video call and chat, and a list
 * of that contact's phone numbers, each with a per-minute price. onCreate looks the contact up by
 * the EXTRA_VNAME extra and wires the widgets. Each onResume starts a background thread that
 * rebuilds the number list from the phone book and hands the finished list back to the UI thread.
 * The UI thread then installs the list and asks NativeLib for a price per number; prices arrive
 * through updateCallPrice, which finds the row through mapNumberToPosition. Clicks on the actions
 * and on list rows check connectivity, blocked state, active calls or call credit before switching
 * tabs through the pack helpers, and onCreateDialog builds each warning dialog from its IDD id.
 */
package com.altetia.ui.contact;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.ActiveFrame;
import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.adapter.PhoneNumberAdapter;
import com.altetia.bean.Contact;
import com.altetia.bean.Country;
import com.altetia.bean.PhoneNumberEntry;
import com.altetia.billing.CreditPurchaseActivity;
import com.altetia.constant.VPHOConstant;
import com.altetia.manager.VPHOCallManager;
import com.altetia.manager.VPHOContactManager;
import com.altetia.ui.call.CallPack;
import com.altetia.ui.call.VideoCallActivity;
import com.altetia.ui.call.VoiceCallActivity;
import com.altetia.ui.chat.ChatPack;
import com.altetia.ui.chat.ChattingActivity;
import com.altetia.ui.dialog.VPHODialog;
import com.altetia.ui.misc.ActivityPack;
import com.altetia.ui.profile.ProfilePack;
import com.altetia.ui.viewholder.ProfileHeader;
import com.altetia.util.Log;
import com.altetia.util.PhoneContactUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class ContactProfileActivity extends ListActivity implements OnClickListener {
    private static final String LOG_TAG = "VPHO:ContactProfileActivity";
    private LinearLayout llVoiceCall = null;
    private LinearLayout llVideoCall = null;
    private LinearLayout llChat = null;
    private Button btnViewProfile = null;
    private Button btnChangeName = null;
    private Button btnWhatToDo = null;
    private Button btnFriendContact = null;
    private ImageView btnAdd = null;
    /**
     * Null when no contact matches mVname. In that case setupWidgets is skipped and onResume
     * finishes the activity before any widget field is used.
     */
    private Contact mCurContact = null;
    /**
     * The contact's vname, taken from the launching intent. It is passed on as EXTRA_VNAME to the
     * change-name, full-profile and friend-list screens.
     */
    private String mVname = "";
    private ProfileHeader mProfileHeader = null;
    /**
     * Null until the first background build in onResume has been published; updateCallPrice checks
     * for that and only logs.
     */
    private PhoneNumberAdapter phoneNumberAdapter = null;
    /**
     * Rows shown in the list, in the same order as the adapter. onListItemClick indexes into this
     * by list position.
     */
    private ArrayList<PhoneNumberEntry> phoneEntries = null;
    /**
     * Maps a cleaned phone number to its row index in phoneEntries, so a price reply for a number
     * can be written into the right row.
     */
    private HashMap<String, Integer> mapNumberToPosition = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("VPHO:ContactProfileActivity", "ContactProfileActivity DEBUG onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.whattodo);
        // The same EXTRA_VNAME key is used by every screen this activity opens, so the contact
        // identity flows through unchanged.
        mVname = this.getIntent().getExtras().getString("EXTRA_VNAME");
        mCurContact = VPHOContactManager.getInstance().getContactByVName(mVname);
        // Widgets are only looked up when a contact exists. When none does, they stay null and
        // onResume finishes the activity instead of enabling them.
        if (null != mCurContact)
            setupWidgets();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the reference NativeLib holds to this activity, which onResume set.
        NativeLib.setContactProfileActivity(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity with NativeLib on each resume; onPause clears it again.
        NativeLib.setContactProfileActivity(this);
        // The else branch relies on setupWidgets having run, which happens only when mCurContact
        // is non-null.
        if (mCurContact == null) {
            this.finish();
        } else {
            /* check to see if this contact match of phone book */
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Finds the phone-book entry holding the contact's mobile number, then reads
                    // all of that entry's numbers. They come back keyed by number type, as the
                    // loop further down uses the keys as type labels.
                    String key = PhoneContactUtil.getLookUpKeyByNumber(ContactProfileActivity.this,
                            mCurContact.getMobilePhone());
                    HashMap<String, String> phoneNumberList = PhoneContactUtil.getPhoneNumberByLookUpKey(key,
                            ContactProfileActivity.this);
                    // The owner's country phone code is used to clean phone-book numbers into the
                    // same form as getMobilePhone, so the equality checks below can match them.
                    final String country = Country.getPhoneCodeByCountyPrefix(VPHOContactManager.getInstance().getOwnerCountry());
                    int i = 0;
                    final HashMap<String, Integer> mapNumberToPosition = new HashMap<String, Integer>();
                    // Capacity is one row for the contact's mobile number plus one for each
                    // phone-book number.
                    final ArrayList<PhoneNumberEntry> phoneEntries = new ArrayList<PhoneNumberEntry>(phoneNumberList.size() + 1);
                    boolean isToAddOtherPhone = false;

                    // Sets isToAddOtherPhone only if some phone-book number, once cleaned, equals
                    // the contact's mobile number. That confirms the looked-up entry belongs to
                    // this contact. The loop stops at the first match.
                    for (String phoneNumber : phoneNumberList.values()) {
                        String buffer = PhoneContactUtil.cleanNumber(phoneNumber, country);
                        if (buffer.equals(mCurContact.getMobilePhone())) {
                            isToAddOtherPhone = true;
                            break;
                        }
                    }
                    Log.d(LOG_TAG, "currentcontact:" + mCurContact.getFullName() + " flags:" + mCurContact.getFlags());
                    // The mobile row is added when flags is exactly 0 or 0x20, or when the
                    // phone-book entry matched. For example, with flags 0x20 and no match, the
                    // list holds only "Mobile" at index 0. A match always adds the mobile row
                    // first, so other numbers start at index 1.
                    if (mCurContact.getFlags() == 0 || mCurContact.getFlags() == 0x20 || isToAddOtherPhone) {
                        mapNumberToPosition.put(mCurContact.getMobilePhone(), i);
                        phoneEntries.add(new PhoneNumberEntry("Mobile", mCurContact.getMobilePhone(), "---"));
                        i++;
                    }
                    // Other numbers are only listed when the entry matched. i keeps counting from
                    // the mobile row, so the map and the list stay aligned. Example: the entry
                    // holds the mobile and a "Home" number; "Mobile" goes to 0 and "Home" to 1.
                    if (phoneNumberList.size() > 0 && isToAddOtherPhone) {
                        for (String type : phoneNumberList.keySet()) {
                            String buffer = PhoneContactUtil.cleanNumber(phoneNumberList.get(type), country);
                            /* skip the contact's own mobile number, it is already in the list */
                            if (!buffer.equals(mCurContact.getMobilePhone())) {
                                // "---" is the price text each row shows until updateCallPrice
                                // replaces it with a real rate.
                                phoneEntries.add(new PhoneNumberEntry(type, buffer, "---"));
                                mapNumberToPosition.put(buffer, i);
                                ++i;
                            }
                        }
                    }
                    // The adapter is built on the worker thread but only attached to the ListView
                    // on the UI thread.
                    final PhoneNumberAdapter phoneNumberAdapter = new PhoneNumberAdapter(ContactProfileActivity.this, phoneEntries);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The map, the list and the adapter are swapped in together on the UI
                            // thread, so updateCallPrice and onListItemClick always see a matching
                            // set.
                            ContactProfileActivity.this.mapNumberToPosition = mapNumberToPosition;
                            ContactProfileActivity.this.phoneEntries = phoneEntries;
                            ContactProfileActivity.this.phoneNumberAdapter = phoneNumberAdapter;
                            getListView().setAdapter(phoneNumberAdapter);
                            // Price requests go out only after the map and adapter are installed,
                            // so any reply passed to updateCallPrice can find its row.
                            for (PhoneNumberEntry entry : phoneEntries) {
                                NativeLib.svpGetPrice(entry.getPhoneNumber());
                            }
                        }
                    });
                }
            }).start();

            // Re-enables the actions that the call and chat launchers disable before leaving this
            // screen.
            llVoiceCall.setEnabled(true);
            llVideoCall.setEnabled(true);
            llChat.setEnabled(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports the start and stop of this activity to Google Analytics through EasyTracker.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    /**
     * Binds the layout views, registers this activity as the click listener for the actions, shows
     * the profile and change-name buttons, and fills the profile header from mCurContact. It needs
     * mCurContact to be non-null.
     */
    private void setupWidgets() {

        llVideoCall = (LinearLayout) findViewById(R.id.whattodovideocall);
        llVoiceCall = (LinearLayout) findViewById(R.id.whattodovoicecall);
        llChat = (LinearLayout) findViewById(R.id.chat);
        btnViewProfile = (Button) findViewById(R.id.viefullprofile);
        btnChangeName = (Button) findViewById(R.id.change_name);
        btnWhatToDo = (Button) findViewById(R.id.whattodo);
        btnFriendContact = (Button) findViewById(R.id.friend_contact);
        ImageView nameArrow = (ImageView) findViewById(R.id.arrow);
        btnAdd = (ImageView) findViewById(R.id.btn_add);

        btnViewProfile.setVisibility(View.VISIBLE);
        btnChangeName.setVisibility(View.VISIBLE);
        llVideoCall.setOnClickListener(this);
        llVoiceCall.setOnClickListener(this);
        llChat.setOnClickListener(this);
        btnViewProfile.setOnClickListener(this);
        btnFriendContact.setOnClickListener(this);
        nameArrow.setVisibility(View.GONE);
        btnAdd.setVisibility(View.GONE);

        // The two header buttons each take half the display width. For example, a 720-pixel-wide
        // screen gives 360 pixels each.
        int width = getWindowManager().getDefaultDisplay().getWidth();
        btnWhatToDo.setWidth(width / 2);
        btnFriendContact.setWidth(width / 2);
        // Both titles are format strings filled with the contact's last name.
        btnWhatToDo.setText(String.format(getResources().getString(R.string.whattodo_title), mCurContact.getLastName()));
        btnFriendContact.setText(String.format(getResources().getString(R.string.friendcontact_title),
                mCurContact.getLastName()));


        // ProfileHeader is bound to the first child of the content frame, which is the root of the
        // inflated whattodo layout.
        View root = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        mProfileHeader = new ProfileHeader(root);

        mProfileHeader.setOnPhotoClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialogs throughout this class are only shown while the activity is not
                // finishing, because adding a dialog window to a finishing activity can fail.
                if (true != ContactProfileActivity.this.isFinishing())
                    showDialog(IDD_SHOW_PROFILE_PICT);
            }
        });

        mProfileHeader.setOnUserNameClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                doContactChangeNameActivity();
            }
        });

        // Fills the header fields from the contact after both header click listeners are set.
        mProfileHeader.fillFields(mCurContact);

        btnChangeName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doContactChangeNameActivity();
            }
        });

        // Video and voice are enabled here, while chat is only enabled in onResume.
        llVoiceCall.setEnabled(true);
        llVideoCall.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        // Voice and video share one path. A missing internet connection is checked first, then
        // whether the contact is blocked, and only then is the call type chosen by view id. Chat
        // only checks the blocked state.
        switch (v.getId()) {
            case R.id.friend_contact:
                doShowFriendContactActivity();
                break;
            case R.id.whattodovoicecall:
            case R.id.whattodovideocall:
                if (!NativeLib.isInternetAvailable()) {
                    if (true != this.isFinishing())
                        showDialog(IDD_INTERNET_NOT_AVAILABLE);
                } else if (VPHOContactManager.getInstance().isBlocked(mCurContact)) {
                    if (true != this.isFinishing())
                        showDialog(IDD_SHOW_CONTACT_BLOCKED);
                } else {
                    if (v.getId() == R.id.whattodovoicecall) {
                        doShowVoiceCall();
                    } else {
                        doShowVideoCall();
                    }
                }
                break;
            case R.id.chat:
                if (VPHOContactManager.getInstance().isBlocked(mCurContact)) {
                    if (true != this.isFinishing())
                        showDialog(IDD_SHOW_CONTACT_BLOCKED);
                } else {
                    doShowChattingActivity();
                }
                break;
            case R.id.viefullprofile:
                doShowFullProfileActivity();
                break;
        }
    }

    /**
     * Android's managed-dialog mechanism calls this once per id and reuses the result on later
     * showDialog calls. So text built here, such as the contact's name, is fixed at first
     * creation. Most dialogs use ActiveFrame's tab context rather than this activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case IDD_SHOW_CONTACT_BLOCKED: {
                // Shown when the contact is blocked; it only offers cancel.
                final VPHODialog alertErrorBuilder = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
                alertErrorBuilder.setTitle(ActiveFrame.getTabContext().getResources().getString(R.string.sorry));
                alertErrorBuilder.setNegativeButton(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertErrorBuilder.cancel();
                    }
                });
                alertErrorBuilder.setCancelable(true);
                alertErrorBuilder.setDescription(ActiveFrame.getTabContext().getString(R.string.notauthorized));
                return alertErrorBuilder;
            }
            // Shown by doShowVoiceCall when calls are active but none is with this contact. It
            // offers to add the contact as a conference participant or to return to the current
            // call.
            case IDD_SHOW_IN_CALL: {
                final VPHODialog inCallBuilders = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
                inCallBuilders.setTitle(ActiveFrame.getTabContext().getResources().getString(R.string.whoa));
                inCallBuilders.setPositiveButton(R.string.makeconference, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doMakeVoiceConference();
                        inCallBuilders.dismiss();
                    }
                });
                inCallBuilders.setNegativeButton(R.string.gotocall, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Returns to the existing voice-call screen with no extras and switches to
                        // the call tab.
                        Intent intent = new Intent(ContactProfileActivity.this.getParent(), CallPack.SHOW_VOICE_CALL_CLASS);
                        CallPack.changeActivity("SHOW_VOICE_CALL", intent, true);
                        ActiveFrame.changeTab(VPHOConstant.TAB_CALL);
                        inCallBuilders.dismiss();
                    }
                });
                // Built as "urcurrently", a space, the contact's full name, then "toconference".
                inCallBuilders.setDescription(ActiveFrame.getTabContext().getResources().getString(R.string.urcurrently) +
                        " " + mCurContact.getFullName() +
                        ActiveFrame
                                .getTabContext().getResources().getString(R.string.toconference));
                return inCallBuilders;
            }
            // Shown by doShowVideoCall whenever any call is active. Its OK button leads back to
            // the current voice call.
            case IDD_SHOW_IN_CALL_BLOCKED: {
                final VPHODialog inCallBuilder = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
                inCallBuilder.setTitle(ActiveFrame.getTabContext().getResources().getString(R.string.sorry));
                inCallBuilder.setPositiveButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ContactProfileActivity.this.getParent(), CallPack.SHOW_VOICE_CALL_CLASS);
                        CallPack.changeActivity("SHOW_VOICE_CALL", intent, true);
                        ActiveFrame.changeTab(VPHOConstant.TAB_CALL);
                        inCallBuilder.dismiss();
                    }
                });
                inCallBuilder.setDescription(ActiveFrame.getTabContext().getResources().getString(R.string.middleofcall));
                return inCallBuilder;
            }
            case IDD_SHOW_PROFILE_PICT: {
                // A plain Dialog that shows the contact's last picture; tapping outside it closes
                // it.
                Dialog dialog = new Dialog(ActiveFrame.getTabContext());
                dialog.setCanceledOnTouchOutside(true);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.photo_dialog);
                ImageView previewImage = (ImageView) dialog.findViewById(R.id.ivPreviewImage);
                previewImage.setImageBitmap(mCurContact.getLastPictureBitmap());
                return dialog;
            }
            case IDD_SHOW_NOT_ARMV7: {
                final VPHODialog notArmBuilder = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
                notArmBuilder.setTitle(ActiveFrame.getTabContext().getResources().getString(R.string.sorry));
                notArmBuilder.setNegativeButton(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notArmBuilder.cancel();
                    }
                });
                notArmBuilder.setCancelable(true);
                notArmBuilder.setDescription(ActiveFrame.getTabContext().getResources().getString(R.string.armnotsupport));
                return notArmBuilder;
            }
            // Not cancelable, so the user must press OK to close it. It is shown from onClick and
            // onListItemClick when NativeLib reports no connection.
            case IDD_INTERNET_NOT_AVAILABLE: {
                final VPHODialog noInternetDialog = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
                noInternetDialog.setTitle(getResources().getString(R.string.problemhappen));
                noInternetDialog.setDescription(getResources().getString(R.string.makesureinternet));
                noInternetDialog.setCancelable(false);
                noInternetDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        noInternetDialog.dismiss();
                    }
                });
                return noInternetDialog;
            }
            case IDD_EXTERNAL_STORAGE_UNAVAIL: {
                final VPHODialog noExternalDialog = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
                noExternalDialog.setTitle(getResources().getString(R.string.problemhappen));
                noExternalDialog.setDescription(getResources().getString(R.string.noexternalstorage));
                noExternalDialog.setCancelable(false);
                noExternalDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        noExternalDialog.dismiss();
                    }
                });
                return noExternalDialog;
            }
            // Shown by doCall when credit is zero or below. Buy credit leads to the purchase
            // screen on the profile tab.
            case IDD_SHOWCREDIT: {
                final VPHODialog showCreditDialog = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
                showCreditDialog.setTitle(getResources().getString(R.string.app_name));
                showCreditDialog.setDescription(getResources().getString(R.string.dialpad_alert));
                showCreditDialog.setCancelable(false);
                showCreditDialog.setPositiveButton(R.string.buy_credit, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doShowCredit();
                        showCreditDialog.dismiss();
                    }
                });
                showCreditDialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCreditDialog.dismiss();
                    }
                });
                return showCreditDialog;
            }
            default:
                // Unknown ids fall back to the framework's default handling.
                return super.onCreateDialog(id);
        }

    }

    /**
     * Opens the rename screen inside the contacts tab, passing the contact's vname.
     */
    private void doContactChangeNameActivity() {
        Intent i = new Intent(getParent(), ContactChangeNameActivity.class);
        Bundle b = new Bundle();
        b.putString("EXTRA_VNAME", mCurContact.getVname());
        i.putExtras(b);
        ContactsPack.changeActivity("EDITCONTACTNAMEACTIVITY", i);
    }

    /**
     * Dialog ids used with showDialog and onCreateDialog. They are short constants that widen to
     * the int id those methods take.
     */
    private static final short IDD_SHOW_CONTACT_BLOCKED = 4, IDD_SHOW_IN_CALL = 5, IDD_SHOW_IN_CALL_BLOCKED = 6,
            IDD_SHOW_PROFILE_PICT = 7, IDD_SHOW_NOT_ARMV7 = 8, IDD_INTERNET_NOT_AVAILABLE = 9, IDD_EXTERNAL_STORAGE_UNAVAIL = 10,
            IDD_SHOWCREDIT = 11;

    /**
     * Launch chat activity
     */
    private void doShowChattingActivity() {
        Log.d(LOG_TAG, "doShowChattingActivity");
        // Video and voice are disabled while leaving for chat; onResume enables them again.
        llVideoCall.setEnabled(false);
        llVoiceCall.setEnabled(false);
        Intent i = new Intent(getParent(), ChattingActivity.class);
        Bundle b = new Bundle();

        b.putString("EXTRA_VNAME", mCurContact.getVname());
        i.putExtras(b);
        // Queues the chat screen in ChatPack, then switches to the chatting tab so it becomes
        // visible.
        ChatPack.changeActivity("SHOW_CHATTING_ACTIVITY", i, true);
        ActiveFrame.changeTab(VPHOConstant.TAB_CHATTING);
    }

    private void doShowFullProfileActivity() {
        Intent i = new Intent(getParent(), ContactFullProfileActivity.class);
        Bundle b = new Bundle();

        b.putString("EXTRA_VNAME", mCurContact.getVname());
        i.putExtras(b);
        ContactsPack.changeActivity("CONTACTPROFILEFULLACTIVITY", i);
    }

    private void doShowFriendContactActivity() {
        Intent i = new Intent(getParent(), FriendContactListActivity.class);
        Bundle b = new Bundle();
        b.putString("EXTRA_VNAME", mCurContact.getVname());
        i.putExtras(b);
        ContactsPack.changeActivity("FRIENDCONTACTLIST", i);

    }

    /**
     * Make video call to contact
     */
    private void doShowVideoCall() {
        // The loading spinner is dismissed here only on the active-call path. On the success path
        // it stays up while the video call screen starts.
        ActiveFrame.getMe().ShowLoadingSpinner();
        llVoiceCall.setEnabled(false);
        llChat.setEnabled(false);
        // Any active call blocks a video call. The disabled actions are restored and the
        // IDD_SHOW_IN_CALL_BLOCKED dialog is shown instead.
        if (VPHOCallManager.getActiveCallSet() != null) {
            llVoiceCall.setEnabled(true);
            llChat.setEnabled(true);
            if (true != this.isFinishing())
                showDialog(IDD_SHOW_IN_CALL_BLOCKED);
            ActiveFrame.getMe().DismissLoadingSpinner();
        } else {
            // NativeLib.svpfreeVideoBuffers(0) is called before the video screen is launched, and
            // call id 0 is passed in the extras.
            NativeLib.svpfreeVideoBuffers(0);
            Intent i = new Intent(getParent(), VideoCallActivity.class);
            Bundle b = new Bundle();
            b.putInt("EXTRA_CALLID", 0);
            b.putString("EXTRA_VNUMBER", mCurContact.getVnumber());
            b.putString("EXTRA_VNAME", mCurContact.getVname());
            i.putExtras(b);
            // The video call is started through the parent activity, which must be an ActivityPack
            // or the cast throws.
            ActivityPack parentActivity = (ActivityPack) this.getParent();
            parentActivity.startActivity(i);
        }
    }

    /**
     * Make voice call to contact
     */
    private void doShowVoiceCall() {
        Log.d(LOG_TAG, "doShowVoiceCall");
        ActiveFrame.getMe().ShowLoadingSpinner();
        llVideoCall.setEnabled(false);
        llChat.setEnabled(false);
        // There are three outcomes. With no active calls, a new call opens with call id 0 and an
        // in-call tab is added. If this contact is already in a call, the call screen is simply
        // shown. If only others are in calls, the spinner is dismissed and the conference dialog
        // is offered.
        Set<String> activeCalls = VPHOCallManager.getActiveCallSet();
        if (activeCalls != null) {
            if (activeCalls.contains(mCurContact.getVname())) {
                Intent i = new Intent(getParent(), VoiceCallActivity.class);
                CallPack.changeActivity("SHOW_VOICE_CALL", i, true);
                ActiveFrame.changeTab(VPHOConstant.TAB_CALL);
            } else {
                llVideoCall.setEnabled(true);
                llChat.setEnabled(true);
                ActiveFrame.getMe().DismissLoadingSpinner();
                if (true != this.isFinishing())
                    showDialog(IDD_SHOW_IN_CALL);
            }
        } else {
            Intent i = new Intent(getParent(), CallPack.SHOW_VOICE_CALL_CLASS);
            Bundle b = new Bundle();
            b.putInt("EXTRA_CALLID", 0);
            b.putString("EXTRA_VNUMBER", mCurContact.getVnumber());
            b.putString("EXTRA_VNAME", mCurContact.getVname());
            i.putExtras(b);
            CallPack.changeActivity("SHOW_VOICE_CALL", i, true);
            ActiveFrame.getMe().addInCallTab();
            ActiveFrame.changeTab(VPHOConstant.TAB_CALL);
        }
    }

    /**
     * Opens the voice-call screen with the contact's vnumber and vname, and no EXTRA_CALLID. It
     * sets the shared VPHOCallManager.isAddParticipant flag before the screen is switched in.
     */
    private void doMakeVoiceConference() {
        Intent i = new Intent(getParent(), CallPack.SHOW_VOICE_CALL_CLASS);
        Bundle b = new Bundle();
        b.putString("EXTRA_VNUMBER", mCurContact.getVnumber());
        b.putString("EXTRA_VNAME", mCurContact.getVname());
        i.putExtras(b);
        VPHOCallManager.isAddParticipant = true;
        CallPack.changeActivity("SHOW_VOICE_CALL", i, true);
        ActiveFrame.changeTab(VPHOConstant.TAB_CALL);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Positions outside phoneEntries are ignored. The list is empty until the worker thread
        // has published the entries.
        if (position >= 0 && position <= phoneEntries.size() - 1) {
            if (NativeLib.isInternetAvailable()) {
                doCall(phoneEntries.get(position).getPhoneNumber());
            } else {
                if (true != this.isFinishing())
                    showDialog(ContactProfileActivity.IDD_INTERNET_NOT_AVAILABLE);
            }
        }
    }

    private void doShowCredit() {
        Intent i = new Intent(this.getParent(), CreditPurchaseActivity.class);
        ProfilePack.changeActivity("SHOW_CREDIT", i);
        ActiveFrame.changeTab(VPHOConstant.TAB_PROFILE);
    }

    private void doCall(String phoneNumber) {
        // Only address type 0x1 skips the credit check. Any other type needs positive call credit,
        // otherwise the credit dialog is shown and no call starts.
        int addressType = NativeLib.svpgetAddressType(phoneNumber);
        if (addressType != 0x1) {
            int callcredits = NativeLib.svpGetCallCredit();
            if (callcredits <= 0) {
                this.showDialog(IDD_SHOWCREDIT);
                return;
            }
        }
        Intent intent = new Intent(getParent(), CallPack.SHOW_VOICE_CALL_CLASS);
        Bundle b = new Bundle();
        b.putInt("EXTRA_CALLID", 0);
        b.putString("EXTRA_VNUMBER", phoneNumber);
        // The dialed number fills both the number and name extras, and the call is marked as a
        // calling-out-service call.
        b.putString("EXTRA_VNAME", phoneNumber);
        b.putBoolean("EXTRA_CALLING_OUT_SERVICE", true);
        intent.putExtras(b);
        CallPack.changeActivity("SHOW_VOICE_CALL", intent, true);
        ActiveFrame.getMe().addInCallTab();
        ActiveFrame.changeTab(VPHOConstant.TAB_CALL);
    }

    /**
     * May be called from any thread; the row update is posted to the UI thread. The price is
     * divided by 10000 and shown with two decimals in the default locale, so 2500 becomes
     * "0.25$/min". A zero price leaves "---", and numbers not in mapNumberToPosition are ignored.
     */
    public void updateCallPrice(final String number, final long price) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != phoneNumberAdapter) {
                    if (null != mapNumberToPosition && null != mapNumberToPosition.get(number)) {
                        double credit = price / 10000.0;
                        if (credit != 0) {
                            String creditString = String.format("%.2f", credit);
                            phoneNumberAdapter.getItem(mapNumberToPosition.get(number)).setPrice(creditString + "$/min");
                            phoneNumberAdapter.notifyDataSetChanged();
                            Log.d(LOG_TAG, "update:" + number + " price:" + price);
                        }
                    }
                } else {
                    Log.d(LOG_TAG, "list adapter is null");
                }
            }
        });
    }

}
