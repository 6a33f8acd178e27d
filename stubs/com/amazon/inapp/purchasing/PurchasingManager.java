package com.amazon.inapp.purchasing;

import java.util.UUID;

/**
 * Stand-in for the Amazon in-app purchasing SDK's PurchasingManager (billing is not rebuilt here).
 */
public final class PurchasingManager {
	private PurchasingManager() {
	}

	/**
	 * Hands back a request id; no store answers it, so no purchase ever arrives.
	 */
	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		return UUID.randomUUID().toString();
	}
}
