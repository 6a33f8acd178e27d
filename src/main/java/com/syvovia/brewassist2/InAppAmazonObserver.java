/*
 * Receives Amazon in-app purchasing callbacks and keeps the mash-tab entitlement in step with
 * them. Flags go into a SharedPreferences file named after the user id held by RecipeMash_frag,
 * and receipts go into the purchase database. Each callback passes its response to an AsyncTask:
 * doInBackground updates preferences and the database, then onPostExecute tells the fragment
 * whether the feature is owned. A successful user-id response stores the id and then requests
 * purchase updates, so the id is in place before the updates handler compares against it.
 */
package com.syvovia.brewassist2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

public class InAppAmazonObserver extends BasePurchasingObserver {
	private final Context baseActivity;
	private final RecipeMash_frag callingClass;

	private static final String TAG = "Amazon-IAP";
	private static final String OFFSET = "offset";
	private static final String START_DATE = "startDate";

	/**
	 * The context serves preferences, resources, toasts and the database; the fragment holds the
	 * current user id and the requestIds map, and receives the owned or not-owned outcome.
	 */
	public InAppAmazonObserver(Context buyActivity, RecipeMash_frag calling) {
		super(buyActivity);
		this.baseActivity = buyActivity;
		this.callingClass = calling;
	}

	@Override
	public void onSdkAvailable(boolean isSandboxMode) {
		Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
		Log.v(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
		GetUserIdAsyncTask task = new GetUserIdAsyncTask();
		task.execute(getUserIdResponse);
	}

	private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(GetUserIdResponse... params) {
			Boolean success;
			GetUserIdResponse getUserIdResponse = params[0];
			// Only a successful status stores the id; any other status leaves the current user
			// unchanged and requests no updates.
			if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
				String currentUserId = getUserIdResponse.getUserId();
				callingClass.setCurrentUser(currentUserId);
				success = true;
			} else {
				// If we could not get the user's id. Then the user may not
				// have a valid account with Amazon on the device.
				Log.v(TAG, "onGetUserIdResponse: Unable to get user ID.");
				success = false;
			}
			return success;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result){
				// The offset comes from the user's own preferences file and defaults to
				// Offset.BEGINNING when none is saved, so that user's full purchase history is
				// requested.
				PurchasingManager.initiatePurchaseUpdatesRequest(Offset.fromString(baseActivity.getApplicationContext().getSharedPreferences(callingClass.getCurrentUser(), Context.MODE_PRIVATE).getString(OFFSET, Offset.BEGINNING.toString())));
			}
		}
	}

	@Override
	public void onItemDataResponse(ItemDataResponse itemDataResponse) {
		ItemDataAsyncTask task = new ItemDataAsyncTask();
		task.execute(itemDataResponse);
	}

	private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void> {

		@Override
		protected Void doInBackground(ItemDataResponse... params) {
			ItemDataResponse itemDataResponse = params[0];
			switch (itemDataResponse.getItemDataRequestStatus()) {
			
			// There is no break here: after the unavailable SKUs are logged, control falls through
			// to SUCCESSFUL so the available items are logged as well.
			case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
				// SKUs that cannot be purchased are listed here
				for (String s : itemDataResponse.getUnavailableSkus()) {
					Log.v(TAG, "Unavailable SKU:" + s);
				}
				
			case SUCCESSFUL:
				 Map<String, Item> items = itemDataResponse.getItemData();
				for (String key : items.keySet()) {
					Item i = items.get(key);
					Log.v(
							TAG,
							String.format(
									"Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
									i.getTitle(), i.getItemType(), i.getSku(),
									i.getPrice(), i.getDescription()));
				}
				break;
			// Any other status logs nothing.
			default: 
			}
			return null;
		}
	}
	

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
		
		PurchaseAsyncTask task = new PurchaseAsyncTask();
		task.execute(purchaseResponse);

	}

	private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, String[]> {
		@Override
		protected String[] doInBackground(PurchaseResponse... params) {
			PurchaseResponse purchaseResponse = params[0];
			String currentUserId = callingClass.getCurrentUser();
			// Index 0 is the outcome and index 1 the reason; this failure default remains for any
			// status not handled below, and onPostExecute treats it as not owned.
			String[] retVal = {"fail", "other"};
			// A response for a different user first switches the current user and requests that
			// user's purchase updates, so the editor fetched below writes to the new user's
			// preferences file.
			if (!purchaseResponse.getUserId().equals(currentUserId)) {
				callingClass.setCurrentUser(purchaseResponse.getUserId());
				PurchasingManager.initiatePurchaseUpdatesRequest(Offset.fromString(baseActivity.getSharedPreferences(callingClass.getCurrentUser(), Context.MODE_PRIVATE).getString(OFFSET, Offset.BEGINNING.toString())));
			} // Get the shared preferences for the current user.
			getSharedPreferencesForCurrentUser();
			SharedPreferences.Editor editor = getSharedPreferencesEditor();
			Log.d(TAG, purchaseResponse.getPurchaseRequestStatus().toString());
			switch (purchaseResponse.getPurchaseRequestStatus()) {
			case SUCCESSFUL:

				Receipt receipt = purchaseResponse.getReceipt();

				switch (receipt.getItemType()) {
				case ENTITLED:
					// Check the SKU of the purchased item and grant entitlement
					// accordingly.
					String key = getKey(receipt.getSku());
					// Save the item locally.
					editor.putBoolean(key, true);
					editor.commit();
					break;
				case SUBSCRIPTION:
					break;
				default:
					// Do nothing
				}
				// Set for every successful receipt, whatever its item type.
				retVal[0] = "success";
				retVal[1] = "entitled";
				// Record the purchase in the local database.
				printReceipt(purchaseResponse.getReceipt());
				break;
			case FAILED:
				retVal[0] = "fail";
				retVal[1] = "failed";
				break;
			case INVALID_SKU:
				retVal[0] = "fail";
				retVal[1] = "invalid_sku";
				break;
			case ALREADY_ENTITLED:
				// Mark the requested item as entitled.
				String requestId = purchaseResponse.getRequestId();
				// The preference key is looked up from the request id through the fragment's
				// requestIds map; the response carries no receipt to read the SKU from in this
				// case.
				editor.putBoolean(callingClass.requestIds.get(requestId), true);
				editor.commit();
				retVal[0] = "success";
				retVal[1] = "already_entitled";
			}
			return retVal;
		}
		
		
		
		@Override
		protected void onPostExecute(String[] success) {
			super.onPostExecute(success);
			// Both entitled outcomes mark the feature as owned, and only a new purchase shows the
			// thank-you toast; every other reason marks it not owned and leaves the mash screen.
			if (success[1].equalsIgnoreCase("entitled")){
				callingClass.owned();
				Toast.makeText(baseActivity, "Thank you for purchasing the mash capability", Toast.LENGTH_LONG).show();
			} else if (success[1].equalsIgnoreCase("already_entitled")) {
				callingClass.owned();
			} else {
				callingClass.notOwned();
				callingClass.leaveMash();
				Toast.makeText(baseActivity, "We're sorry, but mash editing must be purchased to be used.", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
		PurchaseUpdatesAsyncTask task = new PurchaseUpdatesAsyncTask();
		task.execute(purchaseUpdatesResponse);
	}

	private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, String[]> {
		@Override
		protected String[] doInBackground(PurchaseUpdatesResponse... params) {
			PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];
			SharedPreferences.Editor editor = getSharedPreferencesEditor();
			String currentUserId = callingClass.getCurrentUser();
			ArrayList<String> revokedSkus = new ArrayList<String>();
			// This default is kept when the response belongs to another user or carries no
			// revocations, receipts or failure, and onPostExecute then reports not owned without a
			// toast.
			String[] retVal =  {"fail", "other"};
			// Only apply the update if it belongs to the current user, so an
			// entitlement is not given to an account that shouldn't have it.
			if (purchaseUpdatesResponse.getUserId().equals(currentUserId)) {
				// If any items have been revoked. Set the entitlement to false.
				for (String sku : purchaseUpdatesResponse.getRevokedSkus()) {
					// Each revoked SKU has its database row removed under its key and its flag
					// cleared. A later ENTITLED receipt in the same response can overwrite the
					// revoked result with success.
					String key = getKey(sku);
					revokeReceipt(key);
					revokedSkus.add(key);
					editor.putBoolean(key, false);
					editor.commit();
					retVal[0] = "fail";
					retVal[1] = "revoked";
				}
				switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
				case SUCCESSFUL:
					// Tracks the newest subscription start date seen, with every period sharing
					// it. For example, starts t1, t2 and t2 with t1 before t2 leave both t2
					// periods in the list.
					SubscriptionPeriod latestSubscriptionPeriod = null;
					LinkedList<SubscriptionPeriod> currentSubscriptionPeriods = new LinkedList<SubscriptionPeriod>();

					// Process receipts
					for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
						String sku = receipt.getSku();
						String key = getKey(sku);
						switch (receipt.getItemType()) {
						case ENTITLED:
							// Make entitlement for the user
							editor.putBoolean(key, true);
							editor.commit();
							retVal[0] = "success";
							retVal[1] = "entitled";
							break;
						case SUBSCRIPTION:
							SubscriptionPeriod subscriptionPeriod = receipt.getSubscriptionPeriod();
							Date startDate = subscriptionPeriod.getStartDate();
							if (latestSubscriptionPeriod == null || startDate.after(latestSubscriptionPeriod.getStartDate())) {
								// If this is the first pass through the loop or
								// the start date is after the
								// start date we have already processed then
								// clear our lists and set start
								// date as the latest subscription period.
								currentSubscriptionPeriods.clear();
								latestSubscriptionPeriod = subscriptionPeriod;
								currentSubscriptionPeriods.add(latestSubscriptionPeriod);
							} else if (startDate.equals(latestSubscriptionPeriod.getStartDate())) {
								// If the start date is equal to the latest
								// start date we are currently tracking then
								// we should add it to the list.
								currentSubscriptionPeriods.add(receipt.getSubscriptionPeriod());
							}
							// Success is reported for a subscription receipt even when its period
							// is older than the latest one kept.
							retVal[0] = "success";
							retVal[1] = "subscription";
							break;
								
						default:
							// Do Nothing
						}
						// Record the purchase in the local database.
						printReceipt(receipt);
					}
					break;
				case FAILED:
					// A failed request overwrites any revoked result, so onPostExecute shows no
					// revocation toast.
					retVal[0] = "fail";
					retVal[1] = "failed";
				}
			}
			return retVal;
		}
		
		@Override
		protected void onPostExecute(String[] success) {
			super.onPostExecute(success);
			// Only failure outcomes act here; a success leaves the fragment's current state as it
			// is.
			if (success[0].equalsIgnoreCase("fail")){
				callingClass.notOwned();
				if (success[1].equalsIgnoreCase("revoked")) {
					Toast.makeText(baseActivity, "We're sorry, but it looks like your mash purchase was revoked.", Toast.LENGTH_LONG).show();
				}
			} 
		}
	}

	/**
	 * Adds a row only when the purchase token is not yet stored, so repeated update responses do
	 * not duplicate it. Any database exception is caught and ignored, so recording cannot stop the
	 * task.
	 */
	private void printReceipt(Receipt receipt) {
		try {
			DBAdapter dbPurchases = new DBAdapter(baseActivity);
			dbPurchases.open();
			
			if(!dbPurchases.purchaseExists(receipt.getPurchaseToken())){
				dbPurchases.insertPurchaseInfo(receipt.getPurchaseToken(), receipt.getSku(), "amazon");
			}
			
			dbPurchases.close();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Deletes by the value passed in, which callers give as the preference key from getKey rather
	 * than the raw SKU.
	 */
	private void revokeReceipt(String sku) {
		try {
			DBAdapter dbPurchases = new DBAdapter(baseActivity);
			dbPurchases.open();
			
			dbPurchases.deletePurchase(sku);
			
			dbPurchases.close();
		} catch (Exception e) {

		}
	}

	/**
	 * Only the SKU held in R.string.sku_mash_tab maps to mash_tab; any other SKU gets an empty
	 * key.
	 */
	private String getKey(String sku) {
		String retVal = "";
		if (sku.equals(baseActivity.getResources().getString(R.string.sku_mash_tab)))
			retVal = "mash_tab";
		return retVal;
	}

	/**
	 * The file is named after the fragment's current user id, so that id must be set before flags
	 * are read or written.
	 */
	private SharedPreferences getSharedPreferencesForCurrentUser() {
		SharedPreferences settings = baseActivity.getSharedPreferences(callingClass.getCurrentUser(), Context.MODE_PRIVATE);
		return settings;
	}

	private SharedPreferences.Editor getSharedPreferencesEditor() {
		return getSharedPreferencesForCurrentUser().edit();
	}
}
