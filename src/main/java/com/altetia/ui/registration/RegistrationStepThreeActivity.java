/*
 * Final registration screen. It collects a first and last name, checks them locally, and sends
 * them with the phone number, country code and a derived syspass to the server on a background
 * AsyncTask. On success it opens the welcome screen with the stored credentials and a direct-login
 * flag. The phone number, country code, user name and password come from intent extras, or from
 * the login shared preferences when the activity was started without extras. Progress and errors
 * are shown as managed dialogs keyed by int IDs, an analytics event is sent at each stage, and
 * back navigation is held on this screen.
 */
package com.altetia.ui.registration;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.constant.AnalyticsConstant;
import com.altetia.constant.VPHOConstant;
import com.altetia.manager.VPHOConfigManager;
import com.altetia.manager.VPHOHttpManager;
import com.altetia.ui.dialog.VPHODialog;
import com.altetia.ui.dialog.VPHOProgressDialog;
import com.altetia.util.Log;
import com.altetia.util.StringUtil;
import com.altetia.widget.LinearLayoutSKB;
import com.altetia.widget.SoftKeyboardShownListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegistrationStepThreeActivity extends Activity {

    private static final String LOG_TAG = "VPHO:RegistrationStepThree";

    /**
     * 0 and 1 double as the result codes compared against the server's rc value. ERRORCODE_UNKNOWN
     * also serves as a dialog ID and as the default result when the request fails.
     */
    private static final int SUCCESSFULL_UPDATE = 0;
    private static final int ERRORCODE_UNKNOWN = 1;
    /**
     * Dialog IDs passed to showDialog and resolved in onCreateDialog; they sit apart from the 0/1
     * result codes, apart from ERRORCODE_UNKNOWN, which is both.
     */
    private static final int NAME_PROBLEM_EMPTY = 1001;
    private static final int NAME_PROBLEM_INVREGEX = 1002;
    private static final int LOGIN_PROBLEM = 1003;
    private static final int IDD_PROGRESS_DIALOG = 100;

    /**
     * The credentials are forwarded unchanged to the welcome screen on success. The two name
     * fields are set on each Continue click and then read by the background task.
     */
    private String mUserName = null;
    private String mPassword = null;
    private String mFirstName = null;
    private String mLastName = null;
    private String mPhoneNumber = null;
    private String mCountryCode = null;

    private EditText etFirstName = null;
    private EditText etLastName = null;
    private Button btnContinue = null;
    /**
     * Holds the progress dialog built in onCreateDialog; the framework then reuses that same
     * instance for later showDialog calls with that ID.
     */
    private VPHOProgressDialog pdLoad = null;

    private GoogleAnalytics mGaInstance;
    private Tracker mGaTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Initialize Bugsense
        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

        Log.d(LOG_TAG, "Registration step 3 onCreate");

        /**
         * Get an Analytics tracker.
         */
        mGaInstance = GoogleAnalytics.getInstance(this);
        // This tracker is used by every sendEvent call in the class and is also handed to the HTTP
        // manager with the request.
        mGaTracker = mGaInstance.getTracker("UA-00000000-0");

        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_registration_step3);

        // With extras, only keys that are present are read, so a missing key leaves its field null
        // and the preferences are not consulted. Without extras, each value comes from preferences
        // with "" as the default.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("EXTRA_REGISTRATION_USER_NAME")) {
                mUserName = bundle.getString("EXTRA_REGISTRATION_USER_NAME");
            }
            if (bundle.containsKey("EXTRA_REGISTRATION_PASSWORD")) {
                mPassword = bundle.getString("EXTRA_REGISTRATION_PASSWORD");
            }

            if (bundle.containsKey("EXTRA_REGISTRATION_PHONE_NUMBER")) {
                mPhoneNumber = bundle.getString("EXTRA_REGISTRATION_PHONE_NUMBER");
            }
            if (bundle.containsKey("EXTRA_REGISTRATION_COUNTRY_CODE")) {
                mCountryCode = bundle.getString("EXTRA_REGISTRATION_COUNTRY_CODE");
            }
        } else {
            //Get from shared prefs.
            mPhoneNumber = VPHOConfigManager.getConfigString(this,
                    VPHOConstant.VPHO_REGISTRATION_PHONE_NUMBER, "", VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES);
            mCountryCode = VPHOConfigManager.getConfigString(this,
                    VPHOConstant.VPHO_REGISTRATION_COUNTRY_CODE, "", VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES);
            mUserName = VPHOConfigManager.getConfigString(this,
                    VPHOConstant.VPHO_REGISTRATION_USERNAME, "", VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES);
            mPassword = VPHOConfigManager.getConfigString(this,
                    VPHOConstant.VPHO_REGISTRATION_PASSWORD, "", VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES);
        }

        // All four values must be non-null and non-empty. For example, extras that carry a user
        // name but no password leave mPassword null, so the location is not saved.
        if (mPhoneNumber != null && mCountryCode != null && mUserName != null & mPassword != null
                && mPhoneNumber.length() > 0 && mCountryCode.length() > 0 && mPassword.length() > 0
                && mUserName.length() > 0) {
            // Records step three as the saved registration location in the login preferences.
            VPHOConfigManager.setConfigString(this, VPHOConstant.VPHO_REGISTRATION_LOCATION,
                    LogInPack.Actions.SHOW_REGISTRATION_STEP_THREE, VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES);
        }
        // This must run after setContentView, because applyWidgets looks up views in that layout.
        applyWidgets();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // EasyTracker start and stop are paired with the activity's visible lifetime.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    private void applyWidgets() {
        etFirstName = (EditText) findViewById(R.id.new_reg_3_firstname);
        etLastName = (EditText) findViewById(R.id.new_reg_3_lastname);
        btnContinue = (Button) findViewById(R.id.new_reg_3_continue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mFirstName = etFirstName.getText().toString();
                mLastName = etLastName.getText().toString();
                // Empty strings pass this check. An empty or blank name is rejected later by the
                // length rule in isValidName, so it gets the format dialog, not the empty-name
                // one.
                if (mFirstName == null || mLastName == null || mUserName == null | mPassword == null) {
                    // When both names are null the empty-name dialog is shown. Any other null goes
                    // to the unknown-error dialog, for example a typed name while mPassword was
                    // never supplied.
                    if (mFirstName == null && mLastName == null) {
                        // Dialogs are skipped while the activity is finishing, since its window
                        // may already be going away.
                        if (!RegistrationStepThreeActivity.this.isFinishing()) {
                            // GA stuff
                            mGaTracker.sendEvent(LogInPack.ANALYTICS_CATEGORY_TAG, LogInPack.ANALYTICS_ACTION_TAG_STEP_THREE,
                                    "CONTINUE_CLICKED.NAME_PROBLEM_EMPTY", AnalyticsConstant.REGISTRATION_STEP_THREE_EMPTY_NAME);
                            showDialog(NAME_PROBLEM_EMPTY);
                        }
                    } else {
                        if (!RegistrationStepThreeActivity.this.isFinishing()) {
                            // GA stuff
                            mGaTracker.sendEvent(LogInPack.ANALYTICS_CATEGORY_TAG, LogInPack.ANALYTICS_ACTION_TAG_STEP_THREE,
                                    "CONTINUE_CLICKED.UNKNOWN_ERROR", AnalyticsConstant.REGISTRATION_STEP_THREE_UNKNOWN);
                            showDialog(ERRORCODE_UNKNOWN);
                        }
                    }
                } else {
                    // Only names that pass isValidName start the network request; anything else
                    // shows the format dialog.
                    if (isValidName(mFirstName, mLastName)) {
                        doUpdatingProfileAsyncTask();
                    } else {
                        if (!isFinishing()) {
                            // GA stuff
                            mGaTracker.sendEvent(LogInPack.ANALYTICS_CATEGORY_TAG, LogInPack.ANALYTICS_ACTION_TAG_STEP_THREE,
                                    "CONTINUE_CLICKED.NAME_PROBLEM_REGEX", null);
                            showDialog(NAME_PROBLEM_INVREGEX);
                        }
                    }
                }
            }
        });

        // Only on low-density screens, and only when the root view is a LinearLayoutSKB, the
        // header is hidden while the soft keyboard is up and shown again when it closes. On every
        // other density the header stays visible.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                View mainLayout = findViewById(R.id.rootview);

                if (mainLayout instanceof LinearLayoutSKB) {
                    ((LinearLayoutSKB) mainLayout).setSoftKeyboardShownListener(new SoftKeyboardShownListener() {
                        @Override
                        public void onSoftKeyboardShown(boolean isShowing) {
                            Log.d(LOG_TAG, "VPHO:RegistrationStepThree -- Keyboard listener activated. Showing: " + isShowing);
                            LinearLayout header = (LinearLayout) findViewById(R.id.titleLay);
                            if (isShowing) {
                                header.setVisibility(View.GONE);
                            } else {
                                header.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
                break;

            default:  //Skip for other densityDpi
                break;
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // For managed dialogs the framework calls this once per ID and caches the result, so each
        // builder below runs only on the first showDialog for its ID.
        Dialog dialog = null;
        String msg;
        switch (id) {
            case IDD_PROGRESS_DIALOG:
                msg = getResources().getString(R.string.updatingprofile);
                // The progress dialog is not cancelable, so it stays up until onPostExecute
                // dismisses it.
                pdLoad = new VPHOProgressDialog(this, R.style.Theme_Transparent);
                pdLoad.setMessage(msg);
                pdLoad.setCancelable(false);
                dialog = pdLoad;
                break;
            case ERRORCODE_UNKNOWN:
                // Each error dialog closes either through its cancel button or, because it is
                // cancelable, with the back key.
                final VPHODialog unknownErrorBuilder = new VPHODialog(this, R.style.Theme_Transparent);
                unknownErrorBuilder.setTitle(getResources().getString(R.string.problemhappen));
                unknownErrorBuilder.setNegativeButton(R.string.cancel, new View.OnClickListener() {
                    public void onClick(View v) {
                        unknownErrorBuilder.cancel();
                    }
                });
                unknownErrorBuilder.setCancelable(true);
                unknownErrorBuilder.setDescription(getResources().getString(R.string.problemprofile));
                dialog = unknownErrorBuilder;
                break;

            case LOGIN_PROBLEM:
                final VPHODialog loginErrorBuilder = new VPHODialog(this, R.style.Theme_Transparent);
                loginErrorBuilder.setTitle(getResources().getString(R.string.problemhappen));
                loginErrorBuilder.setNegativeButton(R.string.cancel, new View.OnClickListener() {
                    public void onClick(View v) {
                        loginErrorBuilder.cancel();
                    }
                });
                loginErrorBuilder.setCancelable(true);
                loginErrorBuilder.setDescription(getResources().getString(R.string.problemlogin));
                dialog = loginErrorBuilder;
                break;

            case NAME_PROBLEM_EMPTY:
                final VPHODialog emptyBuilder = new VPHODialog(this, R.style.Theme_Transparent);
                emptyBuilder.setTitle(getResources().getString(R.string.problemhappen));
                emptyBuilder.setNegativeButton(R.string.cancel, new View.OnClickListener() {
                    public void onClick(View v) {
                        emptyBuilder.cancel();
                    }
                });
                emptyBuilder.setCancelable(true);
                emptyBuilder.setDescription(getResources().getString(R.string.namenoempty));
                dialog = emptyBuilder;
                break;

            case NAME_PROBLEM_INVREGEX:
                final VPHODialog invalidBuilder = new VPHODialog(this, R.style.Theme_Transparent);
                invalidBuilder.setTitle(getResources().getString(R.string.problemhappen));
                invalidBuilder.setNegativeButton(R.string.cancel, new View.OnClickListener() {
                    public void onClick(View v) {
                        invalidBuilder.cancel();
                    }
                });
                invalidBuilder.setCancelable(true);
                invalidBuilder.setDescription(getResources().getString(R.string.invalidnameformat));
                dialog = invalidBuilder;
                break;

            default:
                // IDs not handled here are passed to the base implementation.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    private void doUpdatingProfileAsyncTask() {
        // A new task is created for each valid click, because an AsyncTask instance can be
        // executed only once.
        UpdatingProfileTask task = new UpdatingProfileTask();
        task.execute(2);
    }


    private class UpdatingProfileTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread, so the progress dialog is on screen before the
            // request starts.
            if (!RegistrationStepThreeActivity.this.isFinishing()) {
                showDialog(IDD_PROGRESS_DIALOG);
            }
        }

        @Override
        protected Integer doInBackground(Integer... urls) {
            //Profile update call to the HTTP server
            return doUpdatingProfile();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            Log.d(LOG_TAG, "onProgressUpdate");
        }

        @Override
        protected void onPostExecute(Integer result) {
            // GA stuff
            mGaTracker.sendEvent(LogInPack.ANALYTICS_CATEGORY_TAG, LogInPack.ANALYTICS_ACTION_TAG_STEP_THREE,
                    "FINISH_UPDATING_PROFILE_" + result, null);

            // Code to modify screen.
            try {
                // dismissDialog throws IllegalArgumentException when no dialog with that ID was
                // shown, for example if onPreExecute skipped it because the activity was
                // finishing. That exception is caught and dropped.
                dismissDialog(IDD_PROGRESS_DIALOG);
            } catch (IllegalArgumentException e) {
            }
            // Result mapping: 1 shows the unknown-error dialog, 0 moves on to login when both
            // credentials are set, and any other code (say 5) also shows the unknown-error dialog.
            if (result == ERRORCODE_UNKNOWN) {
                Log.d(LOG_TAG, "ERRORCODE_UNKNOWN");
                if (!RegistrationStepThreeActivity.this.isFinishing()) {
                    showDialog(ERRORCODE_UNKNOWN);
                }
            } else if (result == SUCCESSFULL_UPDATE) {
                if (mUserName != null && mPassword != null) {
                    completeRegistration();
                }
            } else {
                if (!RegistrationStepThreeActivity.this.isFinishing()) {
                    showDialog(ERRORCODE_UNKNOWN);
                }
            }
        }
    }

    // The first back key press is reported as not handled
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(LOG_TAG, "onKeyDown");
        // Only the first, non-repeated back press returns false; repeated key events go to the
        // base handler.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    // Perform actual profile update with the hTTO servers
    private int doUpdatingProfile() {
        // Starts as ERRORCODE_UNKNOWN and stays that way on an exception, a null response, a
        // missing rc key or any extra key. For example, {rc:"0"} yields 0, but {rc:"0", msg:"x"}
        // has size 2 and stays 1.
        int result = ERRORCODE_UNKNOWN;
        try {
            // The initial capacity of six matches the six parameters added below.
            List<NameValuePair> params = new ArrayList<NameValuePair>(6);
            params.add(new BasicNameValuePair("firstName", mFirstName));
            params.add(new BasicNameValuePair("lastName", mLastName));
            params.add(new BasicNameValuePair("clientOs", new StringBuilder().append(NativeLib.getOSVersion()).toString()));
            params.add(new BasicNameValuePair("mobileNumber", mPhoneNumber));
            // The syspass value is derived from the phone number by StringUtil, not entered by the
            // user.
            params.add(new BasicNameValuePair("syspass", StringUtil.getSysPass(mPhoneNumber)));
            params.add(new BasicNameValuePair("country", mCountryCode));

            // GA stuff
            mGaTracker.sendEvent(LogInPack.ANALYTICS_CATEGORY_TAG, LogInPack.ANALYTICS_ACTION_TAG_STEP_THREE,
                    "START_UPDATING_PROFILE", null);

            HashMap<String, String> response = VPHOHttpManager.getInstance().registrationRequest(VPHOConstant.REGISTRATION_VERIFY_NAME,
                    params, mGaTracker);
            if (response != null) {
                if (response.containsKey("rc")) {
                    if (response.size() == 1) {
                        result = StringUtil.stringToInteger(response.get("rc"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Each name must contain none of / \ * ' " and must have a trimmed length from 3 to 20. The
     * character checks use the untrimmed text, while the length checks use the trimmed text. For
     * example, "Al" fails on length, " Bob " passes with a trimmed length of 3, and "O'Neil" fails
     * on the apostrophe. Both arguments must be non-null; the caller passes text read from the
     * fields.
     */
    private boolean isValidName(String fName, String lName) {
        return !fName.contains("/") && !fName.contains("\\")
                && !fName.contains("*") && !fName.contains("'")
                && !fName.contains("\"") && (fName.trim().length() >= 3)
                && (fName.trim().length() <= 20)
                && !lName.contains("/") && !lName.contains("\\")
                && !lName.contains("*") && !lName.contains("'")
                && !lName.contains("\"") && (lName.trim().length() >= 3)
                && (lName.trim().length() <= 20);
    }

    // Move to the login screen with the registration credentials
    private void completeRegistration() {
        // GA stuff
        mGaTracker.sendEvent(LogInPack.ANALYTICS_CATEGORY_TAG, LogInPack.ANALYTICS_ACTION_TAG_STEP_THREE,
                "COMPLETE_REGISTRATION_OPEN_LOGIN_SCREEN", null);

        // The keyboard is hidden for both name fields before leaving, so it does not stay open
        // over the next screen.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etLastName.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(etFirstName.getWindowToken(), 0);
        // The welcome screen receives the credentials and the direct-login flag. finish() then
        // removes this screen, so back cannot return to it.
        Intent intent = new Intent(getApplicationContext(),
                WelcomeScreenActivity.class);
        intent.putExtra("EXTRA_REGISTRATION_USER_NAME", mUserName);
        intent.putExtra("EXTRA_REGISTRATION_PASSWORD", mPassword);
        intent.putExtra("EXTRA_REGISTRATION_DIRECT_LOGIN", true);
        startActivity(intent);
        finish();
    }

}
