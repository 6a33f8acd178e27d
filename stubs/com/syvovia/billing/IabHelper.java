package com.syvovia.billing;

import android.app.Activity;

/**
 * Stand-in for the Google Play in-app billing helper (billing is not rebuilt here). It answers
 * unpaid: every purchase flow reports a failure.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (listener != null) {
			// Answers before returning; the real helper reports later.
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Billing is not available"), null);
		}
	}

	public void dispose() {
	}
}
