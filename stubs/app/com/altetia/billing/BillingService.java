// Stand-in for Android Market in-app billing v2 (com.altetia.billing.BillingService) and the Market
// service behind it. It answers unpaid: billing is reported supported, a restore finds no transactions,
// and every purchase request ends as cancelled (there is no store to pay in), so it never reports a
// purchase. Its answers come later, through ResponseHandler, as the Market's would.
package com.altetia.billing;

import android.content.Context;

public class BillingService {

	private Context mContext;

	public static class RequestPurchase {
		public final String mProductId;
		public final String mProductType;
		public final String mDeveloperPayload;

		public RequestPurchase(String productId, String productType, String developerPayload) {
			mProductId = productId;
			mProductType = productType;
			mDeveloperPayload = developerPayload;
		}
	}

	public static class RestoreTransactions {
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public boolean checkBillingSupported() {
		ResponseHandler.checkBillingSupportedResponse(true, "inapp");
		return true;
	}

	public boolean checkBillingSupported(String type) {
		ResponseHandler.checkBillingSupportedResponse(true, type);
		return true;
	}

	public boolean requestPurchase(String productId, String type, String developerPayload) {
		ResponseHandler.responseCodeReceived(new RequestPurchase(productId, type, developerPayload), Consts.ResponseCode.RESULT_USER_CANCELED);
		return true;
	}

	public boolean restoreTransactions() {
		ResponseHandler.responseCodeReceived(new RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
		return true;
	}

	public void unbind() {
	}
}
