/*
 * Shows and edits the owner's profile: country, birthday, gender, address and picture. On create
 * the views are bound, and the stored country, gender and birthday are turned into fields of this
 * activity. Each resume and each native callback redraws the views from those fields and from the
 * owner profile held by VPHOContactManager. Clicks either open managed dialogs or hand intents to
 * ProfilePack to start sibling screens. The date and gender pickers write the new value back to
 * VPHOContactManager and then redraw, and the picture dialog either starts PhotoCropActivity or
 * resets the picture to the default.
 */
package com.altetia.ui.profile;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.ActiveFrame;
import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.VPHONative;
import com.altetia.adapter.CountryAdapter;
import com.altetia.adapter.CustomDialogInfoAdapter;
import com.altetia.adapter.GenderAdapter;
import com.altetia.bean.Country;
import com.altetia.bean.DialogEntry;
import com.altetia.bean.Gender;
import com.altetia.constant.VPHOConstant;
import com.altetia.manager.VPHOContactManager;
import com.altetia.ui.dialog.VPHODialog;
import com.altetia.ui.dialog.VPHOListDialog;
import com.altetia.ui.misc.PhotoCropActivity;
import com.altetia.ui.viewholder.ProfileHeader;
import com.altetia.util.Log;
import com.altetia.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ProfileFullActivity extends Activity implements
		View.OnClickListener,
		VPHONative {

  private static final String LOG_TAG = "VPHO:AccountProfileActivity";

  /**
   * One pattern serves both for parsing the stored birthday and for writing a picked one back, so
   * 17 March 1985 is held as "19850317".
   */
  private final SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyyMMdd");

  // Dialog ids
  private static final short IDD_SHOW_CALENDAR = 3;
  private static final short IDD_SHOW_GENDER = 4;
  private static final short IDD_CHANGE_PICTURE = 5;
  private static final short IDD_NO_EXTERNAL = 6;
  private static final short IDD_ACCOUNT_OFFLINE = 7;

  // Text Views
  private TextView tvCountries = null;
  private TextView tvBithday = null;
  private TextView tvGender = null;
  private TextView tvAddress = null;

  private Button btnChangeName = null;

  // Layout
  private LinearLayout llBirthday = null;
  private LinearLayout llGender = null;
  private LinearLayout llAddress = null;

  //menu
  private ImageView btnAdd = null;
  private ImageView btnGear = null;

  private ImageView ivAdd = null;

  // Countries Variables
  private ArrayList<Country> mCountryList = null;
  private CountryAdapter mCountryAdapter = null;
  /**
   * Stays null when the owner country prefix is empty, and then updateDisplay leaves the country
   * text as it is.
   */
  private Country mCurrCountry = null;

  // Gender Variables
  private ArrayList<Gender> mGenderList = null;
  private GenderAdapter mGenderAdapter = null;
  /**
   * Set from the stored gender prefix in applyWidgets and from the gender dialog. While it is null
   * the gender view shows the "don't know" string.
   */
  private Gender mCurrGender = null;

  // Birthday Variables
  private int mBirthdayYear = -1;
  /**
   * The month is zero-based, as in Calendar. All three fields stay -1 until a stored birthday
   * parses or the user picks a date, and updateDisplay treats any -1 as unknown.
   */
  private int mBirthdayMonth = -1;
  private int mBirthdayDay = -1;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.profile_account);

    // The stored values are loaded once here, while updateDisplay runs on every resume.
    applyWidgets();
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Google Analytics tracking
    EasyTracker.getInstance().activityStart(this);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Registers this screen with NativeLib only while it is in the foreground, and onPause clears
    // it with null.
    NativeLib.setSettingWindow(this);

    // Reads the owner profile again on every resume, so values changed in other screens appear
    // when this one returns.
    updateDisplay();
  }

  @Override
  protected void onPause() {
    super.onPause();

    NativeLib.setSettingWindow(null);
  }

  @Override
  protected void onStop() {
    super.onStop();

    EasyTracker.getInstance().activityStop(this);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.portrait:
        // The portrait checks run in order, and a missing external storage is reported before
        // being offline. Each failed check shows its own notice and stops, so the picture dialog
        // opens only when storage, logon and internet are all available.
        if (!NativeLib.isExternalStorageAvailable()) {
          if (!isFinishing())
            showDialog(IDD_NO_EXTERNAL);
          break;
        }
        if (!NativeLib.svpIsLoggedOn() || !NativeLib.isInternetAvailable()) {
          if (!isFinishing())
            showDialog(IDD_ACCOUNT_OFFLINE);
          break;
        }
        if (NativeLib.isExternalStorageAvailable()
            && NativeLib.svpIsLoggedOn()
            && NativeLib.isInternetAvailable()
            && !isFinishing())
          showDialog(IDD_CHANGE_PICTURE);
        break;

      case R.id.change_name_solo:
        // Built with the parent activity as context and started by ProfilePack inside its child
        // stack. If no ProfilePack instance is recorded, changeActivity does nothing and the click
        // has no effect.
        Intent toChangeName = new Intent(getParent(), ProfileChangeNameActivity.class);
        ProfilePack.changeActivity(ProfilePack.Actions.SHOW_PROFILE_CHANGE_NAME, toChangeName);

        break;

      case R.id.lay_birthday:
        if (!isFinishing())
          showDialog(IDD_SHOW_CALENDAR);
        break;

      case R.id.lay_gender:
        if (!isFinishing())
          showDialog(IDD_SHOW_GENDER);
        break;

      case R.id.lay_address:
        Intent toAddress = new Intent(getParent(), ProfileChangeAddressActivity.class);
        ProfilePack.changeActivity(ProfilePack.Actions.SHOW_CHANGE_ADDRESS, toAddress);
        break;

      default:
        break;
    }
  }

  /**
   * Binds views and click listeners and loads the starting country, gender and birthday. Called
   * once from onCreate, before any updateDisplay, which needs the views found here.
   */
  private void applyWidgets() {
    // Layout
    llBirthday = (LinearLayout) findViewById(R.id.lay_birthday);
    llGender = (LinearLayout) findViewById(R.id.lay_gender);
    llAddress = (LinearLayout) findViewById(R.id.lay_address);

    // Text Views
    tvBithday = (TextView) findViewById(R.id.txt_birthday);
    tvGender = (TextView) findViewById(R.id.txt_gender);
    tvAddress = (TextView) findViewById(R.id.txt_address);
    tvCountries = (TextView) findViewById(R.id.country);

    btnAdd = (ImageView) findViewById(R.id.btn_add);
    btnGear = (ImageView) findViewById(R.id.arrow);
    btnChangeName = (Button) findViewById(R.id.change_name_solo);
    ivAdd = (ImageView)findViewById(R.id.btn_add);

    btnChangeName.setVisibility(View.VISIBLE);
    btnAdd.setVisibility(View.GONE);
    btnGear.setVisibility(View.GONE);
    ivAdd.setVisibility(View.VISIBLE);


    llBirthday.setOnClickListener(this);
    llGender.setOnClickListener(this);
    llAddress.setOnClickListener(this);

    btnChangeName.setOnClickListener(this);

    // Initialize Countries List
    mCountryList = Country.getList();
    mCountryAdapter = new CountryAdapter(this, mCountryList);

    // Initialize Gender List
    mGenderList = Gender.getList(this);
    mGenderAdapter = new GenderAdapter(this, mGenderList);

    // The country is looked up only when an owner prefix exists; otherwise mCurrCountry stays
    // null.
    String prefix = VPHOContactManager.getInstance().getOwnerCountry();
    if (!TextUtils.isEmpty(prefix))
      mCurrCountry = mCountryAdapter.getItemByPrefix(prefix);

    prefix = VPHOContactManager.getInstance().getOwnerProfile().getGender();
    // Resolves the stored gender prefix to an entry of mGenderList through the adapter built on
    // that list.
    mCurrGender = mGenderAdapter.getItemByPrefix(prefix);

    String str = VPHOContactManager.getInstance().getOwnerProfile().getBirthday();
    try {
      // An empty value or the string "00000000" counts as no birthday. Throwing here jumps to the
      // catch, just as a parse failure does, and leaves all three fields at -1.
      if (TextUtils.isEmpty(str) || str.equalsIgnoreCase("00000000"))
        throw new Exception();
      Date date = FORMATTER.parse(str);

      /* Calendar to match desired date. */
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(date);
      // Calendar.MONTH is zero-based, so "19850317" gives year 1985, month 2 and day 17, the form
      // that DatePickerDialog and updateDisplay expect.
      mBirthdayYear = calendar.get(Calendar.YEAR);
      mBirthdayMonth = calendar.get(Calendar.MONTH);
      mBirthdayDay = calendar.get(Calendar.DAY_OF_MONTH);

    } catch (Exception e) {
      Log.d(LOG_TAG, "Can not parse Birthday");
    }

  }

  private void updateDisplay() {
    // Wraps the layout root, which is the first child of the content frame, in a new ProfileHeader
    // on each call. It routes the photo click back to onClick and fills the header from the owner
    // profile.
    View root = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    ProfileHeader header = new ProfileHeader(root);
    header.setOnPhotoClickListener(this);
    header.fillFields(VPHOContactManager.getInstance().getOwnerProfile());

    Resources rc = getResources();

    if (mCurrCountry != null)
      tvCountries.setText(mCurrCountry.getCountry());

    // Format Birthday
    String str = rc.getString(R.string.dontknow);
    // The birthday is shown only when all three parts are known.
    if (mBirthdayYear != -1 && mBirthdayMonth != -1 && mBirthdayDay != -1) {
      Calendar c = Calendar.getInstance();
      c.set(mBirthdayYear, mBirthdayMonth, mBirthdayDay);
      str = StringUtil.getLocaleDate(this, c.getTime());
    }
    tvBithday.setText(str);

    // Format Gender
    str = rc.getString(R.string.dontknow);
    if (mCurrGender != null)
      str = mCurrGender.getName();
    tvGender.setText(str);

    // Format Address
    str = rc.getString(R.string.dontknow);

    String state = VPHOContactManager.getInstance().getOwnerProfile()
        .getState();
    String city = VPHOContactManager.getInstance().getOwnerProfile()
        .getCity();

    // Both parts give "state, city", so "Ontario" and "Ottawa" show as "Ontario, Ottawa". A single
    // part is shown alone, and with no parts the "don't know" text stays.
    if (!TextUtils.isEmpty(state) && !TextUtils.isEmpty(city))
      str = String.format("%1s, %2$s", state, city);
    else {
      if (!TextUtils.isEmpty(state))
        str = state;

      if (!TextUtils.isEmpty(city))
        str = city;
    }

    tvAddress.setText(str);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dlg = null;
    switch (id) {

      // Managed dialogs are created once per id and then reused. This today-default applies only
      // when the dialog is first built with no known birthday, and it only sets the picker's
      // starting date; the stored fields stay unset.
      case IDD_SHOW_CALENDAR:
        int pickYear = mBirthdayYear;
        int pickMonth = mBirthdayMonth;
        int pickDay = mBirthdayDay;
        if (mBirthdayYear < 0 || mBirthdayMonth < 0 || mBirthdayDay < 0) {
          /* Calendar to get date today. */
          Calendar c = Calendar.getInstance();
          pickYear = c.get(Calendar.YEAR);
          pickMonth = c.get(Calendar.MONTH);
          pickDay = c.get(Calendar.DAY_OF_MONTH);
        }

        dlg = new DatePickerDialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent, dateSetListener,
            pickYear, pickMonth, pickDay);
        break;

      case IDD_SHOW_GENDER:
        final VPHOListDialog genderDialog = new VPHOListDialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);

        final ArrayList<DialogEntry> customDialogEntries = new ArrayList<DialogEntry>();

        // Needs mGenderList to hold at least three entries. Each entry id is the index into
        // mGenderList that the click handler uses.
        customDialogEntries.add(new DialogEntry(mGenderList.get(0).getName(),
            R.drawable.list_logo_male, 0));

        customDialogEntries.add(new DialogEntry(mGenderList.get(1).getName(),
            R.drawable.list_logo_female, 1));

        customDialogEntries.add(new DialogEntry(mGenderList.get(2).getName(),
            R.drawable.list_logo_cancel, 2));

        genderDialog.setListEntries(new CustomDialogInfoAdapter(this, customDialogEntries));

        genderDialog
            .setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

              @Override
              public void onItemClick(AdapterView<?> parent, View view,
                  int position, long id) {

                // The row id picks the entry, and the entry id maps back to mGenderList.
                // mCurrGender is set before updateDisplay, which reads it, and its prefix is
                // stored through VPHOContactManager.
                DialogEntry selectedEntry = customDialogEntries
                    .get((int) id);

                mCurrGender = mGenderList.get(selectedEntry.getId());
                VPHOContactManager.getInstance().setOwnerGender(
                    mCurrGender.getPrefix());
                updateDisplay();

                genderDialog.dismiss();
              }
            });

        genderDialog.setTitle(getResources().getString(R.string.choose_gender));
        genderDialog.setCancelable(true);
        dlg = genderDialog;
        break;

      case IDD_CHANGE_PICTURE:

        final VPHOListDialog chPictDialog = new VPHOListDialog(ActiveFrame.getTabContext(),
            R.style.Theme_Transparent);

        final ArrayList<DialogEntry> chPictEntries = new ArrayList<DialogEntry>();

        chPictEntries.add(new DialogEntry(getResources().getString(
            R.string.change_img_profile_picture_camera),
            R.drawable.list_logo_camera, 0));
        chPictEntries.add(new DialogEntry(getResources().getString(
            R.string.change_img_profile_picture_lib),
            R.drawable.list_logo_library, 1));
        // The default-picture entry has id 3, not 2, and the click switch below matches on that
        // id, so the two must change together.
        chPictEntries.add(new DialogEntry("Default", R.drawable.list_logo_cancel, 3));

        chPictDialog.setListEntries(new CustomDialogInfoAdapter(this, chPictEntries));

        chPictDialog
            .setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
              @Override
              public void onItemClick(AdapterView<?> parent, View view,
                  int position, long id) {

                DialogEntry selectedEntry = chPictEntries
                    .get((int) id);

                // Ids 0 and 1 both start PhotoCropActivity, with EXTRA_CROP_TYPE 0 for capture and
                // 1 for the library, and id 3 resets the picture. The dialog is dismissed
                // whichever entry is chosen.
                switch (selectedEntry.getId()) {
                  case 0: { // Capture
                    Intent intent = new Intent(getParent(), PhotoCropActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("EXTRA_CROP_TYPE", 0);
                    intent.putExtras(bundle);
                    startActivity(intent);
                  }
                  break;

                  case 1: { // Select
                    Intent intent = new Intent(getParent(), PhotoCropActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("EXTRA_CROP_TYPE", 1);
                    intent.putExtras(bundle);
                    startActivity(intent);
                  }
                  break;

                  case 3: {
                    doSetDefaultProfilePicture();
                  }
                  break;

                  default:
                    break;
                }

                chPictDialog.dismiss();
              }
            });

        chPictDialog.setTitle(getResources().getString(
            R.string.change_img_profile_picture_title));
        chPictDialog.setCancelable(true);
        dlg = chPictDialog;

        break;

      case IDD_NO_EXTERNAL: {
        final VPHODialog noExternalDialog = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);

        noExternalDialog.setTitle(getResources().getString(
            R.string.problemhappen));
        noExternalDialog
            .setDescription(getResources().getString(
                R.string.noexternalstorage));
        // Not cancelable, so this notice and the offline one close only through their OK buttons.
        noExternalDialog.setCancelable(false);

        noExternalDialog.setPositiveButton(R.string.ok,
            new View.OnClickListener() {

              @Override
              public void onClick(View v) {
                noExternalDialog.dismiss();
              }
            });

        dlg = noExternalDialog;
      }
      break;

      case IDD_ACCOUNT_OFFLINE: {
        final VPHODialog offlineDialog = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);

        offlineDialog.setTitle(getResources().getString(R.string.problemhappen));
        offlineDialog.setDescription(getResources().getString(R.string.account_offline));
        offlineDialog.setCancelable(false);

        offlineDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            offlineDialog.dismiss();
          }
        });

        dlg = offlineDialog;
      }
      break;

      default:
        // Ids not handled here are passed to the base class.
        dlg = super.onCreateDialog(id);
        break;
    }
    return dlg;
  }

  /**
   * Keeps the picked date in the fields, still zero-based from DatePicker, and saves it as
   * yyyyMMdd before redrawing. Year 1990, month 0 and day 5 are saved as "19900105".
   */
  private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
      mBirthdayYear = year;
      mBirthdayMonth = month;
      mBirthdayDay = day;

      Calendar c = Calendar.getInstance();
      c.set(mBirthdayYear, mBirthdayMonth, mBirthdayDay);

      VPHOContactManager.getInstance().setOwnerBirthday(
          FORMATTER.format(c.getTime()));
      updateDisplay();
    }
  };

  /**
   * Resets the owner picture through VPHOContactManager, shows a notice and switches to the
   * contacts tab.
   */
  private void doSetDefaultProfilePicture() {
    VPHOContactManager.getInstance().setOwnerDefaultPicture();
    Toast.makeText(ActiveFrame.getTabContext(), "Your profile picture will be set to default", Toast.LENGTH_LONG).show();
    ActiveFrame.changeTab(VPHOConstant.TAB_CONTACTS);
  }

  @Override
  public void NotifyRoutine(int uparam, int msg, int pcall, int param) {
  }

  @Override
  public void onCallBack() {
    // Posts the redraw to the UI thread, so the views are only changed there, whatever thread
    // delivers the callback.
    runOnUiThread(new Runnable() {

              @Override
              public void run() {
                updateDisplay();
              }
            });
  }

  @Override
  public Context getContext() {
    return null;
  }
}
