package com.amazon.inapp.purchasing;

/**
 * Stand-in for the Amazon in-app purchasing SDK's Receipt (billing is not rebuilt here): no store fills it, so
 * every value reads as empty.
 */
public class Receipt {
	private String sku, purchaseToken;
	private Item.ItemType itemType;
	private SubscriptionPeriod subscriptionPeriod;

	public String getSku() {
		return sku;
	}

	public Item.ItemType getItemType() {
		return itemType;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public SubscriptionPeriod getSubscriptionPeriod() {
		return subscriptionPeriod;
	}
}
