/*
 * Lets the user search a directory by name and an optional country while running inside a parent
 * activity. onCreate inflates the layout, and setupWidgets wires the search button, the country
 * field and the keyboard listener. A tap on the country field opens a managed list dialog, and its
 * click listener stores the chosen SearchCountry and its index. The search button checks
 * connectivity, then searchResults validates the text, calls
 * SearchResultListActivity.executeSearch and shows a progress dialog. The completion callback,
 * showSearchResult, closes that dialog and then either reports that nothing was found or switches
 * to the result screen with the name and country prefix as extras.
 */
package com.altetia.ui.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.ActiveFrame;
import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.bean.Contact;
import com.altetia.bean.Country;
import com.altetia.ui.dialog.VPHODialog;
import com.altetia.ui.dialog.VPHOProgressDialog;
import com.altetia.widget.LinearLayoutSKB;
import com.altetia.widget.SoftKeyboardShownListener;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchActivity extends Activity implements
		View.OnClickListener {
	/**
	 * Ids for the managed dialogs, passed to showDialog and matched in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int IDD_SHOW_COUNTRY = 1;
	private static final int IDD_PROGRESS_DIALOG = 2;
	private static final int IDD_USER_NOTFOUND = 3;
	private static final int ERROR_INVNAME = 4;
	private static final int ERROR_INTERNETNOTAVAIL = 5;
	/**
	 * Each search token is checked against this: one character from the first class, then 1 to 20
	 * from a class that also allows apostrophe and hyphen. A token is therefore 2 to 21 characters
	 * long, so "O'Neil" passes and "J" fails.
	 */
	private static final String NAME_PATTERN = "^[A-z\\p{L}][A-z\\p{L}'-]{1,20}$";
	private EditText etCountry = null;
	private EditText etSearch = null;

	/**
	 * Captured from the country dialog the first time it is prepared, then reused to restore the
	 * selection on later showings.
	 */
	private ListView lvCountries = null;
	private Button btnDone=null;

	private VPHOProgressDialog pdDialog = null;

	private Handler mHandler = new Handler();
	// Country
	private ArrayList<SearchCountry> mSearchCountryList = null;
	/**
	 * Shares mSearchCountryList with countryClickListener, so a row position in the dialog is also
	 * an index into that list.
	 */
	private CountryAdapter mCountryOrderAdapter = null;

	/**
	 * Last country picked in the dialog; while it is null the search runs without a country.
	 */
	private SearchCountry mSearchCountry = null;

	/**
	 * Name sent to the search and later put in the result intent; it is only overwritten when the
	 * text passes validation.
	 */
	private String searchString = "";
	/**
	 * Country prefix for the search, reset to empty at the start of every searchResults call.
	 */
	private String searchCountry = "";
	/**
	 * Index of the picked country, -1 until a pick is made; used to scroll the country list back
	 * to that row.
	 */
	private int mCurrentPosition = -1;

	/**
	 * Lets the window sizing and button styling in onPrepareDialog run only for the first showing
	 * of the reused country dialog.
	 */
	private boolean isFirstTime = true;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Inflates through the parent activity's inflater, so this activity has to run embedded
		// with a non-null getParent().
		View viewToLoad = LayoutInflater.from(getParent())
				.inflate(R.layout.searchdirlast, null);
		setContentView(viewToLoad);

		setupWidgets();

	}

	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	public void onResume(){
		super.onResume();
		ActiveFrame.getMe().setTabVisibility(true);
	}
	/**
	 * Only the search button is registered with this listener. Without a connection the search is
	 * not started and the internet error dialog is shown instead.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.startsearch) {
			if (NativeLib.isInternetAvailable()) {
				searchResults();
			} else {
				// This isFinishing check, like the ones below, keeps showDialog from being called
				// on an activity that is closing.
				if (!isFinishing()) {
					showDialog(ERROR_INTERNETNOTAVAIL);
				}
			}
		}			
	}

	private void setupWidgets() {

		etCountry = (EditText) findViewById(R.id.country);
		etSearch = (EditText) findViewById(R.id.searchstr);
		btnDone=(Button)findViewById(R.id.startsearch);
		btnDone.setOnClickListener(this);
	
		// Country
		mSearchCountryList = new ArrayList<SearchCountry>();
		// Each row of the shared country table becomes one SearchCountry; a row with fewer than
		// four entries gives an object whose fields are all null.
		for (int i = 0; i < sCountryList.length; i++) {
			mSearchCountryList.add(new SearchCountry(sCountryList[i]));
		}
		mCountryOrderAdapter = new CountryAdapter(this, mSearchCountryList);

		if (etCountry != null) {
			// Touching the country field hides the keyboard and opens the country picker instead
			// of letting the user type.
			etCountry.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						mgr.hideSoftInputFromWindow(etCountry.getWindowToken(),
								0);

						if (!isFinishing()) {
							showDialog(IDD_SHOW_COUNTRY);
						}
					}
					// Returning false leaves the touch unconsumed, so the EditText still gets its
					// normal touch handling.
					return false;
				}
			});

		}

		
		DisplayMetrics metrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Only low-density screens get keyboard handling. There, if the root is a LinearLayoutSKB,
        // the title header is hidden while the soft keyboard is shown and made visible again when
        // it hides.
        switch (metrics.densityDpi) {

        case DisplayMetrics.DENSITY_LOW :  {
        	 View mainLayout = findViewById(R.id.rootview);
             if(mainLayout instanceof com.altetia.widget.LinearLayoutSKB) 
             {
                 final LinearLayoutSKB rootview = (com.altetia.widget.LinearLayoutSKB)mainLayout;
                 rootview.setSoftKeyboardShownListener(new SoftKeyboardShownListener(){

         			public void onSoftKeyboardShown(boolean shown) {
         				final LinearLayout header = (LinearLayout)findViewById(R.id.titleLay);
         				if(shown){
         					header.setVisibility(View.GONE);
         				}
         				else{
         					header.setVisibility(View.VISIBLE);	
         				}	         				
         			}
         		});

            }
       	
       	break;
       }
        default:break;
        }
		
		
	}

	/**
	 * Any key press, back included, first restores tab visibility as onResume does, then falls
	 * through to default handling so the key still takes effect.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		ActiveFrame.getMe().setTabVisibility(true);

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Refers to the same array as Country.sCountries; SearchCountry reads each row as prefix,
	 * country, code and phone code.
	 */
	private static String[][] sCountryList = Country.sCountries;

	

	/**
	 * This adapter renders the country items
	 * 
	 */
	private class CountryAdapter extends BaseAdapter implements ListAdapter {
		/**
		 * Holds the activity's list itself rather than a copy, so getCount and getItem follow any
		 * change to mSearchCountryList.
		 */
		private List<SearchCountry> searchCountryList;

		public int getCount() {
			return searchCountryList.size();
		}

		public SearchCountry getItem(int position) {
			return searchCountryList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public CountryAdapter(Activity context, ArrayList<SearchCountry> items) {
			searchCountryList = items;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) { // if it's not recycled, initialize some
								// attributes
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.spinnerline, null);

			}

			// Every field is set again on each call, because a recycled view still shows the
			// previous row's content.
			SearchCountry selectedSearchCountry = searchCountryList
					.get(position);
			if (selectedSearchCountry != null) {
				TextView tvPhone = (TextView) view.findViewById(R.id.stPhone);
				TextView tvCountry = (TextView) view
						.findViewById(R.id.stCountry);
				ImageView ivFlag=(ImageView)view.findViewById(R.id.flag);
				// The flag drawable is looked up by the lower-cased prefix used as a resource name
				// in the com.altetia package, so a prefix "AB" selects drawable "ab".
				String countryCode = selectedSearchCountry.getPrefix()
						.toLowerCase();
				
				int resID = getResources().getIdentifier(countryCode,
						"drawable", "com.altetia");
				if(ivFlag!=null)ivFlag.setImageResource(resID);
				if (tvCountry!=null){
					tvCountry.setText(selectedSearchCountry.getCountry());}
				if (tvPhone!=null){tvPhone.setText(selectedSearchCountry
						.getPhoneCd());}
			}
			return view;
		}
	}

	/**
	 * Handle country selection.
	 */
	private DialogInterface.OnClickListener countryClickListener = new DialogInterface.OnClickListener() {

		// Ignores positions outside the list, such as -1 or any position at or past its size.
		public void onClick(DialogInterface dialog, int position) {
			if ((mSearchCountryList == null)
					|| position >= mSearchCountryList.size() || position <= -1)
				return;

			SearchCountry selectedCountry = mSearchCountryList.get(position);
			if (selectedCountry != null) {
				// Remembers the pick and its index so the next showing of the dialog can scroll to
				// it, and puts the country name in the field.
				mSearchCountry = selectedCountry;
				mCurrentPosition = position;
				etCountry.setText(selectedCountry.getCountry());
			}
		}
	};

	/**
	 * Validates the input and starts the search. The text is split on spaces into one or two
	 * tokens and passes if any token matches NAME_PATTERN, so "123 Smith" passes on its second
	 * token, while three tokens or spaces only fail. Failing text is cleared and the invalid-name
	 * dialog is shown. Empty text leaves formatFlag true but ends in the user-error dialog, even
	 * when a country is picked, because the search also needs non-empty text.
	 */
	private void searchResults() {
		boolean succeed = false;
		boolean formatFlag = true;
		searchCountry = "";

	
		if (etSearch != null) {
			String text = etSearch.getText().toString();

			if (text.length() > 0) {
				StringTokenizer searchToken = new StringTokenizer(text, " ");
				if (searchToken.countTokens() > 0&& searchToken.countTokens() <= 2) {
					// stops at the first token that matches the name format
					while (searchToken.hasMoreTokens()) {
						Pattern pattern = Pattern.compile(
								NAME_PATTERN,Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE);
					    Matcher matcher = pattern.matcher(searchToken.nextToken());

						// Overwritten for each token, so after the loop it holds true from the
						// first match or, if nothing matched, false from the last token.
						formatFlag = matcher.matches();
						if(formatFlag){break;}
					}
				} else {
					formatFlag = false;
				}
				if (formatFlag) {
					searchString = text;
					succeed = true;
				} else {
					etSearch.setText("");
				}
			} else {
				etSearch.setText("");
			}
		}
		// A country counts only if its code is non-empty, yet the search receives its prefix, not
		// its code.
		if (mSearchCountry != null && mSearchCountry.getCode() != null
				&& mSearchCountry.getCode().length() >= 1) {
			searchCountry = mSearchCountry.getPrefix();
			succeed = true;
		}

		if (!formatFlag) {

			if (!isFinishing()) {

				showDialog(ERROR_INVNAME);
			}
		} else if (succeed && !etSearch.getText().toString().equals("")) {

			
			if (etSearch != null) {
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
			}

			// executeSearch reports whether the search started, and the progress dialog is shown
			// only in that case. The listener later passes the outcome to showSearchResult.
			boolean resultStart = SearchResultListActivity.executeSearch(
					searchString,
					searchCountry,
					new SearchResultListActivity.OnSearchCompletedListner() {
						public void onCompleted(int result, long totalResult,
								ArrayList<Contact> listSearch) {
							showSearchResult(result, totalResult);
						}

					}, getApplication());

			if (resultStart) {
				if (!isFinishing()) {
					showDialog(IDD_PROGRESS_DIALOG);
				}
			}

		} else {
			// Reached when the text is empty: a one-off dialog created directly rather than
			// through showDialog, and closed by its own button.
			final Resources res = getApplicationContext().getResources();
			final VPHODialog dlg = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			dlg.setTitle(res.getString(R.string.usererror));
			dlg.setDescription(res.getString(R.string.toentsoda));
			dlg.setPositiveButton(R.string.ok, new View.OnClickListener() {
				public void onClick(View v) {
					dlg.dismiss();
				}
			});
			dlg.show();
		}

	}

	/**
	 * Ends the progress display and routes on the outcome. A non-zero result code, or fewer than
	 * one total result, shows the not-found dialog; otherwise the result screen is opened.
	 */
	private void showSearchResult(int result, long totalResult) {
		try {
			// dismissDialog throws IllegalArgumentException if this id was never shown; that
			// exception is ignored here.
			dismissDialog(IDD_PROGRESS_DIALOG);
		} catch (Exception e) {
		}

		if (result != 0) {
			if (!isFinishing()) {
				showDialog(IDD_USER_NOTFOUND);
			}
		} else {
			if (totalResult < 1) {
				if (!isFinishing()) {
					showDialog(IDD_USER_NOTFOUND);
				}
			} else {
				// The result screen receives the name and country prefix as validated in
				// searchResults, plus a flag set to true.
				Bundle bundle = new Bundle();
				bundle.putString("EXTRA_SEARCH_NAME",
						searchString);
				bundle.putString("EXTRA_SEARCH_COUNTRY",
						searchCountry);
				bundle.putBoolean(
						"EXTRA_SEARCH_ONLY_RESULT", true);
				Intent extSearchIntent = new Intent().setClass(getParent(),
						SearchResultListActivity.class);
				extSearchIntent.putExtras(bundle);
				// Hands the intent to ContactsPack under the key "SEARCHRESULTACTIVITY" instead of
				// calling startActivity.
				ContactsPack
						.changeActivity("SEARCHRESULTACTIVITY", extSearchIntent);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: the Activity calls this once per id and reuses the returned dialog on
		// later showDialog calls, so work needed on every showing belongs in onPrepareDialog.
		Dialog dialog = null;
		Context appContext = getApplicationContext();
		Resources res = appContext.getResources();
		switch (id) {
		case IDD_SHOW_COUNTRY:

			// Built on ActiveFrame's tab context rather than on this activity. Its rows come from
			// mCountryOrderAdapter and its clicks go to countryClickListener.
			AlertDialog.Builder adBuilder = new AlertDialog.Builder(ActiveFrame
					.getTabContext());

			adBuilder.setTitle(R.string.choose_country);
			adBuilder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			
			adBuilder.setCancelable(true);
			adBuilder.setAdapter(mCountryOrderAdapter, countryClickListener);
		
			dialog = adBuilder.create();

			break;

		case IDD_PROGRESS_DIALOG:
			String loadingMsg = res.getString(R.string.msg_loading);
			pdDialog = new VPHOProgressDialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			pdDialog.setMessage(loadingMsg);
            dialog = pdDialog;
			break;

		case IDD_USER_NOTFOUND:
			String msg = res.getString(R.string.search_nofound);
			final VPHODialog notFoundDialog = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			notFoundDialog.setTitle(res.getString(R.string.title_searchres));
			notFoundDialog.setDescription(msg);
			
            notFoundDialog.setNegativeButton(R.string.ok, new View.OnClickListener(){
            	public void onClick(View v){
            		notFoundDialog.dismiss();
            	}
            });
			notFoundDialog.setCancelable(true);
			dialog = notFoundDialog;			
			break;

		case ERROR_INVNAME:

			String invNameMsg = res.getString(R.string.search_invName);
			final VPHODialog invNameDialog = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			invNameDialog.setTitle(res.getString(R.string.title_searchres));
			invNameDialog.setDescription(invNameMsg);
			
			// No button is set, so this dialog closes only by being cancelled.
			invNameDialog.setCancelable(true);
			dialog = invNameDialog;
				
			
			break;
		case ERROR_INTERNETNOTAVAIL:

			String internetMsg = res.getString(R.string.makesureinternet);
			final VPHODialog internetDialog = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			internetDialog.setTitle(res.getString(R.string.problemhappen));
			internetDialog.setDescription(internetMsg);
			
			// Like the invalid-name dialog, this one has no button and closes only by being
			// cancelled.
			internetDialog.setCancelable(true);
			dialog = internetDialog;
				
			
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
		
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case IDD_SHOW_COUNTRY:
			// First showing only: the dialog window is widened to fill the parent in both
			// directions, the Cancel button is restyled and the list view is captured. Later
			// showings skip this because the Activity reuses the same dialog.
			if (isFirstTime) {
				WindowManager.LayoutParams params = new WindowManager.LayoutParams();
				params.copyFrom(dialog.getWindow().getAttributes());

				params.width = WindowManager.LayoutParams.FILL_PARENT;

				params.height = WindowManager.LayoutParams.FILL_PARENT;

				dialog.getWindow().setAttributes(params);

				Resources res = getApplicationContext().getResources();
				Button negButton = ((AlertDialog) dialog)
						.getButton(AlertDialog.BUTTON_NEGATIVE);

				if (negButton != null) {
					negButton.setBackgroundResource(R.drawable.button_yellow_l);
					negButton
							.setTypeface(negButton.getTypeface(), Typeface.BOLD);
					negButton.setTextSize(res
							.getDimension(R.dimen.unit_desc_size));
					ViewGroup.LayoutParams viewParams = negButton
							.getLayoutParams();
					// Only LinearLayout params are changed; weight 0 with FILL_PARENT makes the
					// button take the full row.
					if (viewParams instanceof LinearLayout.LayoutParams) {
						LinearLayout.LayoutParams linParams = (LinearLayout.LayoutParams) viewParams;
						linParams.height = ViewGroup.LayoutParams.FILL_PARENT;
						linParams.width = ViewGroup.LayoutParams.FILL_PARENT;
						linParams.weight=0;
						negButton.setLayoutParams(viewParams);
					}
				}

				lvCountries = ((AlertDialog) dialog).getListView();

				// Cleared even when the button lookup returned null, so the styling is not
				// attempted again.
				isFirstTime = false;
			}

			// On every showing, scrolls to the last picked country if one has been picked and the
			// list view was captured.
			if (lvCountries != null && mCurrentPosition > -1) {
				lvCountries.setSelection(mCurrentPosition);
			}

			break;
		default:
			super.onPrepareDialog(id, dialog);
			break;
		}
	}

	/**
	 * Dismisses the given dialog after time milliseconds, using a Handler tied to the calling
	 * thread's looper.
	 */
	public void timerDelayRemoveDialog(long time, final Dialog dialog) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				dialog.dismiss();
			}
		}, time);
	}

	

}
