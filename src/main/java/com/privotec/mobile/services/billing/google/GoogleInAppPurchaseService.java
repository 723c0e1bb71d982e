/*
 * Connects the app's store purchases to an in-app billing helper. registerObservers creates
 * mHelper with the public key and starts asynchronous setup. When setup succeeds, the callback
 * restores local data and queries the store inventory for every SKU key in
 * mStoreToUserDataBidiMap. purchaseImpl launches the purchase flow for mSku, activityResult hands
 * the returned intent back to the helper, and the two listeners report outcomes to the base class
 * through onItemPurchased and onItemPurchaseRefund. registerObservers must run before purchaseImpl
 * or activityResult, since both use mHelper directly, and destroy disposes of it.
 */
package com.privotec.mobile.services.billing.google;

import android.content.Intent;
import android.util.Log;

import com.google.inject.Singleton;
import com.privotec.mobile.services.AnalyticsService;
import com.privotec.mobile.services.billing.InAppPurchaseServiceBase;
import com.privotec.mobile.services.billing.google.v3.util.IabHelper;
import com.privotec.mobile.services.billing.google.v3.util.IabResult;
import com.privotec.mobile.services.billing.google.v3.util.Inventory;
import com.privotec.mobile.services.billing.google.v3.util.Purchase;
import com.privotec.mobile.services.billing.google.v3.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.collections.MapIterator;
import org.cocos2dx.lib.Cocos2dxActivity;

@Singleton
public class GoogleInAppPurchaseService extends InAppPurchaseServiceBase {
	
	/**
	 * Created in registerObservers and set to null in destroy. The purchase, activity-result and
	 * inventory paths all share it.
	 */
	IabHelper mHelper;
	/**
	 * Request code passed to launchPurchaseFlow, so that handleActivityResult can recognize the
	 * purchase result when it comes back through activityResult.
	 */
	static final int RC_REQUEST = 10001; 
	
	@Override
	protected void registerObservers() {
	    String base64EncodedPublicKey = "BASE64_ENCODED_PUBLIC_KEY_PLACEHOLDER";
	    
		if(Cocos2dxActivity.mInAppKey != null) {
			// A key supplied by the activity takes precedence
			base64EncodedPublicKey = Cocos2dxActivity.mInAppKey;
		}

	    mHelper = new IabHelper(mMainActivity.getApplicationContext(), base64EncodedPublicKey);

	    mHelper.enableDebugLogging(Cocos2dxActivity.LOG_ENABLE);
	    
	    logMessage("Starting setup.");
	    // Setup runs asynchronously, so mIsBillingSupported keeps its prior value until this
	    // callback runs.
	    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	        public void onIabSetupFinished(IabResult result) {
	            logMessage("Setup finished.");

	            if (!result.isSuccess()) {
	                logMessage("Problem setting up in-app billing: " + result);
	                mIsBillingSupported = false;
	                return;
	            }
	            
	            mIsBillingSupported = true;
	            
	            logMessage("Setup successful. Querying inventory.");
	            // The inventory query runs only while mRestoreRequestSent is false, and
	            // restoreDatabase runs before the SKU list is built.
	            if(!mRestoreRequestSent) {
	            	restoreDatabase();
	            	
	                List<String> skuList = new ArrayList<String>();
	                // Only the map keys, the store SKU ids, go into the query list.
	                MapIterator mapIterator = mStoreToUserDataBidiMap.mapIterator();
	                while (mapIterator.hasNext()) {
	                     mapIterator.next();
	                     String skuID = (String) mapIterator.getKey();
	                     String itemID = (String) mapIterator.getValue();
	                     skuList.add(skuID);
	                }
	            	// Passing true also requests SKU details, which mGotInventoryListener needs to
	            	// read prices.
	            	mHelper.queryInventoryAsync(true, skuList,  mGotInventoryListener);
	            }
	        }
	    });
	}
	
	@Override 
	public boolean activityResult(int requestCode, int resultCode, Intent data)
	{
        Log.d("InAppBilling", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Returns true only when the helper consumed the result, so a caller that gets false can
        // handle other request codes itself.
        boolean handled = false;
        
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
        	// not handled, so handle it ourselves (here's where you'd
        	// perform any handling of activity results not related to in-app
        	// billing...
        } else {
            Log.d("InAppBilling", "onActivityResult handled by IABUtil.");
            handled = true;
        }

        return handled;
	}

	@Override 
	public void purchaseImpl() {
		String itemId;
		try {
			// With mTestInAppFlag set, the test SKU is bought instead of mSku, and it is consumed
			// first so it can be bought again.
			itemId = mSku;
			if(mTestInAppFlag != null) {
				itemId = mTestInAppFlag;
				mHelper.consumeTestItem(itemId);
			}
			logMessage("Launching purchase for " + mSku);
			mHelper.launchPurchaseFlow(mMainActivity, itemId, RC_REQUEST, mPurchaseFinishedListener);
		} catch (Exception ex) {
			System.out.println("in app purchase: purchaseImpl() Exception");
			if(ex != null && ex.getMessage() != null ) {
				String msg = "purchaseImpl() Exception: " + ex.getMessage();
				System.out.println(msg);
			}
		}
	}
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	        Log.d("InAppBilling", "Purchase finished: " + result + ", purchase: "
	                + purchase);
	        
	        // On failure, analytics are logged against mSku and purchase is not read.
	        if (result.isFailure()) {
	            logMessage("Error purchasing: " + result);
	    		logAnalyticsForPurchase(mSku, AnalyticsService.FLURRY_VALUE_PURCHASE_FAILED);	            return;
	        }        

	        String itemID = purchase.getSku();
            logMessage("Purchase successful: " + itemID);
    		logAnalyticsForPurchase(itemID, AnalyticsService.FLURRY_VALUE_PURCHASE_COMPLETED_AFTER_PURCHASE);
    		// In test mode the store returns the test SKU, so it is mapped back to mSku before
    		// onItemPurchased. The analytics call above still uses the store SKU.
    		if(mTestInAppFlag != null) {
    			itemID = mSku;
    		}

    		onItemPurchased(itemID);	        
	    }
	};

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {            
	        logMessage("Query inventory finished.");
	        
	        if(result.isFailure()) {
	            logMessage("Failed to query inventory: " + result);
	            mIsBillingSupported = false;
	            return;
	        }

	        logMessage("Query inventory was successful");
	        // Each entry's value is overwritten in place through setValue, so mStorePricesMap ends
	        // up holding the store's formatted prices.
	        Set<Entry<String, String>> setStorePricesMap = mStorePricesMap.entrySet();              
	        for(Entry<String, String> entry : setStorePricesMap) { 	    		
	    		String skuID = entry.getKey();           		

	            SkuDetails details = inventory.getSkuDetails( skuID );
            	// A missing SKU ends the whole callback, so later entries keep their old price and
            	// get neither a purchase nor a refund call.
            	if(details == null) {
            		System.out.println("Item " + skuID + " does not exist");
            		return;
            	}

            	
   	        	String itemPrice = details.getPrice();
    		
    			entry.setValue(itemPrice);
    			
        	    // Each SKU that is reached gets exactly one of the two calls, so items the store
        	    // does not report as owned go to onItemPurchaseRefund.
        	    if (inventory.hasPurchase(skuID)) {
                	logMessage("skuID " + skuID + " purchased resored. Price: " + itemPrice);
       		        onItemPurchased(skuID);
        	    } else {
                	logMessage("skuID " + skuID + " refund resored. Price: " + itemPrice);
    		        onItemPurchaseRefund(skuID);
        	    }
	        }
	    }
	};
	
	@Override public void stop(){	
	}
	
	@Override public void destroy(){	
		// Setting mHelper to null after dispose makes a second destroy call do nothing.
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
	}
		
}
