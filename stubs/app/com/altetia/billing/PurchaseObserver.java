// Stand-in for Android Market in-app billing v2 (com.altetia.billing.PurchaseObserver): the base of the
// observer that ResponseHandler calls back on the UI thread, through the observer's Handler.
package com.altetia.billing;

import android.app.Activity;
import android.os.Handler;

public abstract class PurchaseObserver {

	final Activity mActivity;
	final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported, String type);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);
}
