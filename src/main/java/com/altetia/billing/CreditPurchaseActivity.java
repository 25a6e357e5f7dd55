/*
 * Shows a list of credit products fetched from the server and starts an in-app billing purchase
 * when one is tapped. onCreate sets up the billing service and a purchase observer, may start a
 * one-time transaction restore, then shows the progress dialog. Preparing that dialog runs
 * ProductRetrievalTask, whose background step calls getProductList to fill jElements and whose
 * completion step builds the sorted Credit list and adapter. Failures appear as dialogs keyed by
 * the error-code constants, and the observer handles billing support, purchase results and restore
 * completion.
 */
package com.altetia.billing;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.ActiveFrame;
import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.adapter.CreditAdapter;
import com.altetia.bean.Credit;
import com.altetia.constant.VPHOConstant;
import com.altetia.manager.VPHOHttpManager;
import com.altetia.ui.dialog.VPHODialog;
import com.altetia.ui.dialog.VPHOProgressDialog;
import com.altetia.util.StringUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

/**
 * Credit Purchase Activity Screen.
 * 
 */
public class CreditPurchaseActivity extends ListActivity {

	private static final String LOG_TAG = "VPHO:CreditPurchaseActivity";

	private VPHOProgressDialog pdRetrieve = null;

	/**
	 * These error codes are also passed to showDialog as dialog ids, so they must stay distinct
	 * from the IDD_ values 1 to 3.
	 */
	private static final int ERRORCODE_NOPRODUCT = 40002;
	private static final int ERRORCODE_BILLING_NOT_SUPPORTED = 70001;
	private static final int ERRORCODE_SUBSCRIPTIONS_NOT_SUPPORTED = 70002;
	private static final int ERRORCODE_INTERNETNOTAVAILABLE = 99881;

	private static final int IDD_PRODUCTRETRIEVAL_SUCCESS = 1;
	/**
	 * Showing this dialog id is what starts product retrieval, through onPrepareDialog.
	 */
	private static final int IDD_PRODUCTRETRIEVAL_PROGRESS = 2;
	private static final int IDD_PURCHASE_SUCCESS = 3;

	/**
	 * Holds the product array only after getProductList returns 1. Otherwise it stays null, and
	 * the no-product dialog is shown instead of the list.
	 */
	private JSONArray jElements = null;

	private BillingService mBillingService = null;

	private CreditPurchaseObserver mCreditPurchaseObserver = null;
	/**
	 * Created in onCreate on the UI thread and handed to the observer.
	 */
	private Handler mHandler = null;

	private CreditAdapter creditAdapter = null;

	/**
	 * Stays null until products load; onListItemClick looks up the tapped item by position, so it
	 * holds items in sorted order.
	 */
	private ArrayList<Credit> creditList = null;

	/**
	 * Preference key that is set to true only after a restore succeeds; restoreDatabase reads it
	 * to skip further restores.
	 */
	private static final String DB_INITIALIZED = "db_initialized";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d(LOG_TAG, LOG_TAG + " -- onCreate()");
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.credit_purchase);

		mHandler = new Handler();
		mCreditPurchaseObserver = new CreditPurchaseObserver(mHandler);
		mBillingService = new BillingService();

		mBillingService.setContext(ActiveFrame.getTabContext() );

		// Check if billing is supported.
		ResponseHandler.register(mCreditPurchaseObserver);

		// If either billing check returns false, restoreDatabase is called. It only restores while
		// DB_INITIALIZED is unset, and the observer's onBillingSupported also calls it when in-app
		// billing is supported.
		if (!mBillingService.checkBillingSupported()) {
			restoreDatabase();
		}

		if (!mBillingService.checkBillingSupported("subs")) {
			restoreDatabase();
		}

		// Product retrieval starts only through the progress dialog, so without internet nothing
		// is fetched and the list stays empty behind the error dialog.
		if (NativeLib.isInternetAvailable()) {
			showDialog(IDD_PRODUCTRETRIEVAL_PROGRESS);
		} else {
			showDialog(ERRORCODE_INTERNETNOTAVAILABLE);
		}
	}

	/**
	 * The activity calls this before every showing, not just the first, so each
	 * showDialog(IDD_PRODUCTRETRIEVAL_PROGRESS) starts a new ProductRetrievalTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		switch (id) {
		case IDD_PRODUCTRETRIEVAL_PROGRESS: {

			ProductRetrievalTask task = new ProductRetrievalTask();

			task.execute(IDD_PRODUCTRETRIEVAL_PROGRESS);

			break;
		}
		default:
		}
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Each dialog is built once per id and then reused by the activity, so the text set here stays
	 * fixed; unknown ids fall through to super, which returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {

		case IDD_PRODUCTRETRIEVAL_PROGRESS:

			String st = getResources().getString(R.string.retrieveproduct);

			// Kept in a field, but it is closed by id through dismissDialog in onPostExecute.
			pdRetrieve = new VPHOProgressDialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			pdRetrieve.setMessage(st);

			dialog = pdRetrieve;

			break;
		case ERRORCODE_NOPRODUCT:

			final VPHODialog alertNoProductBuilder = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			alertNoProductBuilder.setTitle(getResources().getString(R.string.problemhappen));
			alertNoProductBuilder.setPositiveButton(R.string.ok, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertNoProductBuilder.dismiss();
				}
			});
			alertNoProductBuilder.setCancelable(true);			
			alertNoProductBuilder.setDescription(getResources().getString(R.string.noproduct));

			dialog = (Dialog) alertNoProductBuilder;

			break;
		case ERRORCODE_INTERNETNOTAVAILABLE:

			final VPHODialog alertInternetBuilder = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			alertInternetBuilder.setTitle(getResources().getString(R.string.problemhappen));
			alertInternetBuilder.setPositiveButton(R.string.ok, new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					alertInternetBuilder.cancel();
				}
			});
			alertInternetBuilder.setCancelable(true);

			alertInternetBuilder.setDescription(getResources().getString(R.string.makesureinternet));

			dialog = (Dialog) alertInternetBuilder;

			break;
		case ERRORCODE_BILLING_NOT_SUPPORTED:
			final VPHODialog billingBuilder = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			billingBuilder.setTitle(getResources().getString(R.string.problemhappen));
			billingBuilder.setPositiveButton(R.string.ok, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					billingBuilder.dismiss();
				}
			});
			billingBuilder.setCancelable(true);

			billingBuilder.setDescription(getResources().getString(R.string.onlinenotsupported));
			dialog = (Dialog) billingBuilder;
			break;
		case ERRORCODE_SUBSCRIPTIONS_NOT_SUPPORTED:
			final VPHODialog subscriptionBuilder = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			subscriptionBuilder.setTitle(getResources().getString(R.string.problemhappen));
			subscriptionBuilder.setPositiveButton(R.string.ok, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					subscriptionBuilder.dismiss();
				}
			});
			subscriptionBuilder.setCancelable(true);

			subscriptionBuilder.setDescription(getResources().getString(R.string.subnotsupported));
			dialog = (Dialog) subscriptionBuilder;
			break;

		case IDD_PURCHASE_SUCCESS:
			final VPHODialog alertSuccessBuilder = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			alertSuccessBuilder.setTitle(ActiveFrame.getTabContext().getResources().getString(R.string.congratulation));
			alertSuccessBuilder.setPositiveButton(R.string.ok, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertSuccessBuilder.dismiss();
				}
			});
			alertSuccessBuilder.setCancelable(true);

			alertSuccessBuilder.setDescription(ActiveFrame.getTabContext().getResources().getString(R.string.paymentaccepted));

			dialog = (Dialog) alertSuccessBuilder;

			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Retrieve Product List from VPHO
	 * 
	 * @return result (1-Success and Other-Error)
	 */
	public int getProductList() {
		
		Log.d(LOG_TAG, LOG_TAG + " -- getProductList()");
		
		try {
			// Uses the saved login code, or an empty string if none is saved, and derives regpass
			// from it; both are sent with appType "google".
			SharedPreferences loginPrefs = getSharedPreferences(VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES, MODE_PRIVATE);
			String regcode = loginPrefs.getString("vphologin", "");
			String regpass = StringUtil.getSysPass(regcode);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

			nameValuePairs.add(new BasicNameValuePair("appType", "google"));
			nameValuePairs.add(new BasicNameValuePair("regpass", regpass));
			nameValuePairs.add(new BasicNameValuePair("regCode", regcode));

			// The server must return exactly two items: an Integer status where 0 means success,
			// and the product JSONArray. A null result, a different size, a non-zero status or a
			// null array all return ERRORCODE_NOPRODUCT.
			ArrayList<Object> results = VPHOHttpManager.getInstance().productRequest(nameValuePairs);

			if (results != null && results.size() == 2) {
				Integer rc = (Integer) results.get(0);

				if (rc == 0) {

					if (results.get(1) != null) {
						// Set on the background thread and read only in onPostExecute, after this
						// method has returned 1.
						jElements = (JSONArray) results.get(1);
					} else {
						return ERRORCODE_NOPRODUCT;
					}

					return 1;
				} else {
					return ERRORCODE_NOPRODUCT;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Also reached after any exception, such as a failed cast, once its stack trace is
		// printed.
		return ERRORCODE_NOPRODUCT;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registration here is paired with unregister in onStop, so billing callbacks reach the
		// activity only while it is started.
		ResponseHandler.register(mCreditPurchaseObserver);
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ResponseHandler.unregister(mCreditPurchaseObserver);
		
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the billing service created in onCreate.
		mBillingService.unbind();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		// Ignores taps before creditList exists or past its end; with 3 credits, position 3 gives
		// 2 >= 3, which is false, so nothing happens.
		if (creditList != null && (creditList.size() - 1) >= position) {
			// Only the exact, case-sensitive value "SUBSCRIPTION" uses subscription billing; every
			// other purchase type goes through the "inapp" branch.
			if (creditList.get(position).getPurchaseType().equals("SUBSCRIPTION")) {

				Log.d(LOG_TAG, LOG_TAG + " -- onClick() Item is subscription.");

				if (!mBillingService.checkBillingSupported("subs")) {

					Log.d(LOG_TAG, LOG_TAG + " -- onClick() Check Billing is not supported.");

					showDialog(ERRORCODE_SUBSCRIPTIONS_NOT_SUPPORTED);
				} else {

					// Lowercases the product id and sends an empty payload; a false result shows
					// the same dialog as a failed support check.
					boolean result = mBillingService.requestPurchase(creditList.get(position).getId().toLowerCase(), "subs", "");

					if (result == false) {
						Log.d(LOG_TAG, LOG_TAG + " -- onClick() Request Purchase is not supported.");

						showDialog(ERRORCODE_SUBSCRIPTIONS_NOT_SUPPORTED);
					}

				}
			} else {

				Log.d(LOG_TAG, LOG_TAG + " -- onClick() Item is not subscription.");

				if (!mBillingService.checkBillingSupported()) {
					Log.d(LOG_TAG, LOG_TAG + " -- onClick() Check Billing is not supported.");

					showDialog(ERRORCODE_BILLING_NOT_SUPPORTED);
				} else {

					boolean result = mBillingService.requestPurchase(creditList.get(position).getId().toLowerCase(), "inapp", "");

					if (result == false) {
						Log.d(LOG_TAG, LOG_TAG + " -- onClick() Check Billing is not supported.");
						showDialog(ERRORCODE_BILLING_NOT_SUPPORTED);
					}

				}
			}
		}
	}

	/**
	 * Restores previous transactions once, until the restore has completed.
	 */
	private void restoreDatabase() {
		// Reads this activity's private preferences. The flag is set only when a restore returns
		// RESULT_OK, so until then every call requests another restore and shows the toast again.
		boolean initialized = getPreferences(MODE_PRIVATE).getBoolean(DB_INITIALIZED, false);

		if (!initialized) {
			mBillingService.restoreTransactions();
			Toast.makeText(CreditPurchaseActivity.this, getResources().getString(R.string.restoretransaction), Toast.LENGTH_LONG).show();
		}		
	}

	/**
	 * Receives billing callbacks for this activity while it is registered with ResponseHandler.
	 */
	private class CreditPurchaseObserver extends PurchaseObserver {
		public CreditPurchaseObserver(Handler handler) {
			super(CreditPurchaseActivity.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported, String type) {
			// A subscription support result has no effect here; only a null or "inapp" type that
			// is supported triggers a restore.
			if (type == null || type.equals("inapp")) {
				if (supported) {
					restoreDatabase();
				}
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload) {
			Log.i(LOG_TAG, LOG_TAG + " -- onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);

			// Only the PURCHASED state shows the success dialog; every other state is only logged.
			if (purchaseState == Consts.PurchaseState.PURCHASED) {
				showDialog(IDD_PURCHASE_SUCCESS);

			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
			// These responses are only logged; the success dialog comes from onPurchaseStateChange
			// instead.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.i(LOG_TAG, " -- purchase was successfully sent to server");

			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				Log.i(LOG_TAG, " -- user canceled purchase");
			} else {
				Log.i(LOG_TAG, LOG_TAG + " -- purchase failed");
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
			// Any response other than RESULT_OK leaves the flag unset, so the next restoreDatabase
			// call tries again.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.d(LOG_TAG, LOG_TAG + "completed RestoreTransactions request");

				// Update the shared preferences so that we
				// don't perform
				// a RestoreTransactions again.
				SharedPreferences prefs = getPreferences(MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(DB_INITIALIZED, true);
				edit.commit();
			}
		}

	}
	
	private class ProductRetrievalTask extends AsyncTask<Integer, Integer, Long> {
		/**
		 * Starts at -1, so any outcome other than getProductList returning 1 leads to the
		 * no-product dialog.
		 */
		int retrievalResult = -1;

		@Override
		protected Long doInBackground(Integer... params) {
			// Runs off the UI thread; the result goes only into retrievalResult, and the returned
			// Long is always null.
			retrievalResult = getProductList();
			return null;
		}

		protected void onPostExecute(Long result) {
			try {
				// Any exception from dismissing the progress dialog is ignored, so the retrieval
				// result is still handled.
				dismissDialog(IDD_PRODUCTRETRIEVAL_PROGRESS);
			} catch (Exception e) {
				
			}
			if (retrievalResult != 1) {
				showDialog(ERRORCODE_NOPRODUCT);
				return;
			}

			// onPostExecute already runs on the UI thread, so this Runnable runs right away.
			CreditPurchaseActivity.this.runOnUiThread(new Runnable() {
				public void run() {

					try {
						creditList = new ArrayList<Credit>();

						// A missing key or a non-numeric price throws here. The catch below
						// swallows it, and the view is left without an adapter.
						for (int i = 0; i < jElements.length(); i++) {

							// With "###.##" a price keeps at most two decimals and drops trailing
							// zeros, using the default locale's separator: 4.50 shows as "$4.5"
							// and 0.99 as "$.99".
							DecimalFormat dec = new DecimalFormat("###.##");

							double price = Double.parseDouble(jElements.getJSONObject(i).getString("price"));

							creditList.add(new Credit(jElements.getJSONObject(i).getString("prodId"), jElements.getJSONObject(i).getString("prodName"), "$"
									+ dec.format(price), jElements.getJSONObject(i).getString("purchaseType")));
						}

						creditAdapter = new CreditAdapter(CreditPurchaseActivity.this, creditList);

						// Sorting needs Credit to be Comparable and happens after the adapter is
						// created.
						Collections.sort(creditList);

						getListView().setAdapter(creditAdapter);

					} catch (Exception e) {
					}
				}
			});
		}
	}
}
