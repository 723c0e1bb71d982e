/*
 * Connects the app's in-app purchases to the Amazon purchasing SDK and keeps per-user purchase
 * state in SharedPreferences files named after the Amazon user ID. Requests go out through
 * PurchasingManager, and each response comes back to the inner observer, which hands it to a
 * matching AsyncTask. The usual startup chain runs in this order: SDK available, then user ID,
 * then item data and purchase updates, which page through the stored offset. The cached user ID is
 * shared by all tasks; responses for a different user are either dropped or switch the cache to
 * that user.
 */
package com.privotec.mobile.services.billing.amazon;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.google.inject.Singleton;
import com.privotec.mobile.services.AnalyticsService;
import com.privotec.mobile.services.billing.InAppPurchaseServiceBase;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;

@Singleton
public class AmazonInAppPurchaseService extends InAppPurchaseServiceBase 
{
	/**
	 * Static, so each call to registerObservers or activityStart replaces the observer for every
	 * instance of this service.
	 */
	private static AmazonPurchaseObserver mPurchaseObserver = null;
	
	// responses are checked against this cached user ID before they are applied
	private String currentUser = null;	
	
	@Override
	protected void registerObservers() 
	{
		// Uses the application context rather than the activity so the observer does not hold the
		// activity itself.
		mPurchaseObserver = new AmazonPurchaseObserver(mMainActivity.getApplicationContext());
		PurchasingManager.registerObserver(mPurchaseObserver);
	}
	
	@Override
	public void purchaseImpl()
	{
		try
		{
			String productId = mSku;
			// Only starts the request; the result arrives later in onPurchaseResponse, and any
			// exception here is swallowed after a log line.
			PurchasingManager.initiatePurchaseRequest(productId);
		}
		catch (Exception ex)
		{
			System.out.println("in app purchase: purchaseImpl() Exception");	
		}
	}
	
	public void activityStart(Context appContext)
	{
		// Same registration as registerObservers, but with a caller-supplied context; the new
		// observer replaces the previous one in the static field.
		mPurchaseObserver = new AmazonPurchaseObserver(appContext);
		PurchasingManager.registerObserver(mPurchaseObserver);
	}

	@Override
	public void activityResumes()
	{
		// Re-reads the user on every resume, since a different Amazon account may be active; this
		// restarts the user ID → item data → purchase updates chain.
		PurchasingManager.initiateGetUserIdRequest();
	}
	
	String getCurrentUser()
	{
		return currentUser;
	}
	
	void setCurrentUser(String currentUser)
	{
		this.currentUser = currentUser;
	}
	
	private SharedPreferences getSharedPreferencesForCurrentUser()
	{
		// The user ID is the preferences file name and mode 0 is private, so each Amazon user gets
		// a separate file for subscriptions and the purchase-updates offset.
		SharedPreferences settings = mMainActivity.getSharedPreferences(getCurrentUser(), 0);
		return settings;
	}
	
	private SharedPreferences.Editor getSharedPreferencesEditor()
	{
		return getSharedPreferencesForCurrentUser().edit();
	}
	
	@Override
	protected void setUserPreferences(String subscriptionName, String strResult)
	{
		SharedPreferences.Editor editor =  getSharedPreferencesEditor();
		editor.putString(subscriptionName, strResult);
		// Committed synchronously on every write, which is why saveUserPreferences has nothing
		// left to do.
		editor.commit();
	}
	
	@Override
	protected String getUserPreferences(String subscriptionName)
	{
		return getSharedPreferencesForCurrentUser().getString(subscriptionName, null);	
	}
	
	/**
	 * Empty on purpose: setUserPreferences already commits each value as it is written.
	 */
	@Override
	protected void saveUserPreferences() {}
	
	private void printReceipt(Receipt receipt)
	{
		// Receipt details are printed only when logging is enabled; otherwise this does nothing.
		if(Cocos2dxActivity.LOG_ENABLE)
		{
			System.out.println (String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s",
					receipt.getItemType(), receipt.getSku(), receipt.getSubscriptionPeriod()));
		}
	}
	
	/**
	 * Each SDK callback logs, then moves its work to an AsyncTask so preference writes and
	 * entitlement updates run off the callback thread.
	 */
	private class AmazonPurchaseObserver extends BasePurchasingObserver	
	{

		/**
		 * Preference key under which the last purchase-updates offset is kept in the current
		 * user's file.
		 */
		private static final String OFFSET = "offset";

		public AmazonPurchaseObserver(Context appContext) 
		{
			super(appContext);
		}

		@Override
		public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) 
		{
			if (Cocos2dxActivity.LOG_ENABLE)
			{
				System.out.println("onGetUserIdResponse recieved: Response -"  + getUserIdResponse);
				System.out.println("RequestId:" +  getUserIdResponse.getRequestId());
				System.out.println("IdRequestStatus:" +  getUserIdResponse.getUserIdRequestStatus());
			}
	
			// A new task per response, because an AsyncTask instance can run only once.
			new GetUserIdAsyncTask().execute(getUserIdResponse);
		}

		@Override
		public void onItemDataResponse(ItemDataResponse itemDataResponse)
		{
			if (Cocos2dxActivity.LOG_ENABLE)
			{
				System.out.println("onItemDataResponse recieved");
	
				System.out.println("ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
				System.out.println("ItemDataRequestId" + itemDataResponse.getRequestId());
			}
			
			new ItemDataAsyncTask().execute(itemDataResponse);	
		}

		@Override
		public void onPurchaseResponse(PurchaseResponse purchaseResponse)
		{
			if (Cocos2dxActivity.LOG_ENABLE)
			{
				System.out.println("onPurchaseResponse recieved");
				System.out.println ("PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
			}
			
			new PurchaseAsyncTask().execute(purchaseResponse);			
		}

		@Override
		public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse)
		{
			if (Cocos2dxActivity.LOG_ENABLE)
			{
				System.out.println("onPurchaseUpdatesRecived recieved: Response -" + purchaseUpdatesResponse);	
				System.out.println("PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());	
				System.out.println("RequestID:" + purchaseUpdatesResponse.getRequestId());
			}
			
			new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
		}

		@Override
		public void onSdkAvailable(boolean isSandboxMode)
		{
			if (Cocos2dxActivity.LOG_ENABLE)
			{
				System.out.println("isSandboxMode: " + isSandboxMode);
			}
			// Starts the chain: the user ID response loads item data and purchase updates, and
			// billing is flagged as supported before the stored purchases are restored.
			PurchasingManager.initiateGetUserIdRequest();
			mIsBillingSupported = true;
			restoreDatabase();
		}

		//Asynch task for onPurchaseUpdatesResponse
		private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean>
		{
			@Override
			protected Boolean doInBackground(PurchaseUpdatesResponse... params) 
			{
				PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];
				// The editor writes to the file of the user cached when the task runs, which the
				// check below confirms matches the response.
				SharedPreferences.Editor editor = getSharedPreferencesEditor();
				String userId = getCurrentUser();
				
				// check that the user ID belongs to the same user that originally made the request
				if (!purchaseUpdatesResponse.getUserId().equals(userId)) 
				{
					// A response for another user is dropped, so no entitlements or offset are
					// written to the wrong user's file.
					return false;
				}
				else
				{
					// Revoked SKUs are refunded before the status is checked, so refunds apply
					// even when the status is FAILED.
					Iterator<String> revokedSkus = purchaseUpdatesResponse.getRevokedSkus().iterator();
					String revokedIterator = null;
					while (revokedSkus.hasNext())
					{
						revokedIterator = revokedSkus.next();
						if (Cocos2dxActivity.LOG_ENABLE)
						{
							System.out.println("Revoked Sku " + revokedIterator);
						}
						onItemPurchaseRefund(revokedIterator);
					}
					
					// Only SUCCESSFUL grants entitlements and returns true; FAILED and other
					// statuses return false, so updateParams does not run.
					switch(purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus())
					{
						case SUCCESSFUL:
							Iterator<Receipt> receipts = purchaseUpdatesResponse.getReceipts().iterator();
							Receipt receipt = null;
							while (receipts.hasNext())
							{
								receipt = receipts.next();
								String sku = receipt.getSku();
								switch(receipt.getItemType())
								{
									// Only ENTITLED receipts grant an item here; other item types
									// are printed but not granted.
									case ENTITLED:
										if (Cocos2dxActivity.LOG_ENABLE)
										{
											System.out.println("Restore ENTITLED" + sku);
										}
										onItemPurchased(sku);
										break;
									default:
										break;
								}
								printReceipt(receipt);
							}
							// Store the new offset
							Offset newOffset = purchaseUpdatesResponse.getOffset();
							// The offset is saved only after every receipt in this page is
							// handled, so the next request continues after this page.
							editor.putString(OFFSET, newOffset.toString());
							editor.commit();

							// When the SDK reports more results, the next page is requested from
							// the new offset; each page comes back as a new task until isMore is
							// false.
							if (purchaseUpdatesResponse.isMore()) 
							{
								if (Cocos2dxActivity.LOG_ENABLE)
								{
									System.out.println("Initiating Another Purchase Updates with offset: " +
										newOffset.toString());
								}
								PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
							}
							return true;

						case FAILED:
							System.out.println("Restore Amazon In App Failed");
							break;
							
						default:
							break;
					}
				}
				
				return false;
			}

			@Override
			protected void onPostExecute(Boolean success)
			{
				super.onPostExecute(success);
				
				// Runs on the UI thread after the background work, so updateParams sees the
				// entitlements applied above.
				if(success)
				{
					updateParams();
				}
			}
		}

		//Asynch task for onPurchaseResonse
		private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean>
		{
			@Override
			protected Boolean doInBackground(PurchaseResponse... params) 
			{
				PurchaseResponse purchaseResponse = params[0];
				String userId = getCurrentUser();
				// A purchase response for a different user switches the cache to that user and
				// syncs their history, then still handles the purchase.
				if (!purchaseResponse.getUserId().equals(userId))
				{
					// switch the current user over and request updates from the new user's saved offset
					setCurrentUser(purchaseResponse.getUserId());
					// With no saved offset the default is Offset.BEGINNING, so a first-time user's
					// updates are read from the start.
					Offset currentOffset = Offset.fromString(getSharedPreferencesForCurrentUser().getString(OFFSET, Offset.BEGINNING.toString()));
					PurchasingManager.initiatePurchaseUpdatesRequest(currentOffset);
				}

				Receipt receipt = purchaseResponse.getReceipt();
				String itemId = "";
				if (receipt != null)
				{
					itemId = receipt.getSku();
				}
				switch (purchaseResponse.getPurchaseRequestStatus())
				{
					case SUCCESSFUL:
						switch(receipt.getItemType())
						{
						  case ENTITLED:
							  onItemPurchased(itemId);
							  logAnalyticsForPurchase(itemId, AnalyticsService.FLURRY_VALUE_PURCHASE_COMPLETED_AFTER_PURCHASE);
							break;
						  default:
							break;
						}
						printReceipt(receipt);
						return true;

					// Uses mSku, the SKU of the last purchase request, and not a receipt SKU.
					case ALREADY_ENTITLED:
						onItemPurchased(mSku);
						logAnalyticsForPurchase(mSku, AnalyticsService.FLURRY_VALUE_PURCHASE_COMPLETED_ALREADY_ENTITLED);
						return true;
						
					case FAILED:
						if (Cocos2dxActivity.LOG_ENABLE)
						{
							System.out.println("Failed purchase for request");
						}
						logAnalyticsForPurchase(mSku, AnalyticsService.FLURRY_VALUE_PURCHASE_FAILED);
						break;

					case INVALID_SKU:
						Cocos2dxActivity.showMessageBox("INVALID Product ID", mSku);
						logAnalyticsForPurchase(mSku, AnalyticsService.FLURRY_VALUE_PURCHASE_INVALID_SKU);
						break;
						
					default:
						break;
				}
				// FAILED, INVALID_SKU and other statuses fall through to false.
				return false;
			}
		}

		//Asynch task for onItemDataResponse
		private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void>
		{
			@Override
			protected Void doInBackground(ItemDataResponse... params) 
			{
				ItemDataResponse itemDataResponse = params[0];
				switch (itemDataResponse.getItemDataRequestStatus()) 
				{
					// No break here: after logging the unavailable SKUs, control falls into
					// SUCCESSFUL so the available items' prices are still recorded.
					case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
						if (Cocos2dxActivity.LOG_ENABLE)
						{
							// Skus that you can not purchased through this account.
							 Iterator<String> iterator = itemDataResponse.getUnavailableSkus().iterator();
							 String sku = null;
							 while (iterator.hasNext())
							 {
								 sku = iterator.next();
								 System.out.println("Unavailable SKU:" + sku);
							 }
						}
					case SUCCESSFUL:
						// Parse acquired item data response object.
						// For example Titles and localized prices.
						Map<String, Item> items = itemDataResponse.getItemData();
						for (String key : items.keySet()) 
						{
						  Item item = items.get(key);
						  if (Cocos2dxActivity.LOG_ENABLE)
						  {
							  System.out.println (String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
									  item.getTitle(), item.getItemType(), item.getSku(), item.getPrice(), item.getDescription()));
						  }
						  // Overwrites the entry for each SKU that was requested with the store's
						  // price, keyed by SKU.
						  mStorePricesMap.put(item.getSku(), item.getPrice());
						}
						
						break;
						
					case FAILED:
						System.out.println("ItemDataResponse - fail");
						break;
					default:
						break;
				}
				return null;
			}
		}

		//Asynch task for onGetUserIdResponse
		private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean>
		{
			@Override
			protected Boolean doInBackground(GetUserIdResponse... params) 
			{
				GetUserIdResponse getUserIdResponse = params[0];
				if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL)
				{
					String userId = getUserIdResponse.getUserId();
					setCurrentUser(userId);
					// The request is built from the keys already in mStorePricesMap, so only SKUs
					// listed there get prices; e.g. keys A and B produce a request for A and B.
					Set<String> productSet = new HashSet<String>();
					for(Map.Entry<String, String> entry : mStorePricesMap.entrySet())
					{
					    String key = entry.getKey();		 
					    productSet.add(key);
					}
					// The answer arrives in onItemDataResponse and fills mStorePricesMap.
					PurchasingManager.initiateItemDataRequest(productSet);
					
					return true;
				} 
				else
				{
					System.out.println("onGetUserIdResponse: Unable to get user ID.");
				}
				return false;
			}
		
			@Override
		    protected void onPostExecute(Boolean result)
			{
		        super.onPostExecute(result);
		        
		        if(result)
		        {
					updateParams();
					
					Context context  = mMainActivity.getApplicationContext();
					// Context.MODE_PRIVATE is 0, and the name is the user ID, so this is the same
					// file that getSharedPreferencesForCurrentUser reads.
					SharedPreferences sharedPreferences = context.getSharedPreferences(getCurrentUser(), Context.MODE_PRIVATE);
					
					String offsetStr = sharedPreferences.getString(OFFSET, Offset.BEGINNING.toString());
					Offset currentOffset = Offset.fromString(offsetStr);
					
					// Starts the purchase-updates paging for this user from their saved offset;
					// when a user ID is found, this runs after item data is requested.
					PurchasingManager.initiatePurchaseUpdatesRequest(currentOffset);
		        }
		    }
		}
	};
}
