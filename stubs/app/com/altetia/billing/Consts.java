// Stand-in for Android Market in-app billing v2 (com.altetia.billing.Consts): the purchase states and
// response codes its callers compare with.
package com.altetia.billing;

public class Consts {

	public enum PurchaseState {
		PURCHASED
	}

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED
	}
}
