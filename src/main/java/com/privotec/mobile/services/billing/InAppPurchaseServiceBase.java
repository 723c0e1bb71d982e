/*
 * Runs the shared side of in-app billing: it maps store product ids to user-data keys, stores
 * purchase flags through UserDataService, and pushes them into the game as variables through
 * ActionUtilsWrapperJni. init must run first, since it sets the activity, fetches a
 * UserDataService when injection left it null, and builds the product map from the plist. After
 * that, start runs its body only once per instance: it registers observers, can mark every product
 * as bought, and applies ads unless removal is recorded. Purchase and refund results go through
 * setItemsState, which updates the flags, saves them, notifies the game and switches ads. The
 * maps, the current SKU and the activity are static, so every instance shares them, and the
 * Android hooks at the end do nothing here.
 */
package com.privotec.mobile.services.billing;

import android.content.Intent;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.services.ActionUtilsWrapperJni;
import com.privotec.mobile.services.AnalyticsService;
import com.privotec.mobile.services.ApplicationService;
import com.privotec.mobile.services.RepositoryService;
import com.privotec.mobile.services.S3Service;
import com.privotec.mobile.services.UserDataService;
import com.privotec.mobile.services.XmlService;
import com.privotec.mobile.services.di.DI;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.MapIterator;
import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.cocos2dx.lib.Cocos2dxActivity;

@Singleton
public class InAppPurchaseServiceBase {
	final protected static String TAG = "InAppBilling";
	
	/**
	 * Holds the store id of the product being bought; purchase sets it, and setItemsState uses it
	 * when the reported id is a status word instead of a product id.
	 */
	protected static String mSku = "_full_version";
	protected static String mInGameLocation = " ";

    /**
     * Keys are store ids (package name plus "_" plus the item id) and values are user-data keys;
     * being bidirectional, getKey turns a user-data key back into its store id. prepareProductKeys
     * fills it.
     */
    protected static BidiMap mStoreToUserDataBidiMap = new DualHashBidiMap();
    /**
     * Keyed by store id and kept in insertion order; every entry starts as "Buy".
     */
    protected static Map<String, String> mStorePricesMap = new LinkedHashMap<String, String>();
    
    public static Cocos2dxActivity mMainActivity = null;

    protected static boolean mIsBillingSupported = false;
    protected static boolean mRestoreRequestSent = false;
    
    
    public static String mTestInAppFlag = null;
    
    
    public static String IN_APP_PRODUCT_FULL_VERSION = "inAppProductFullVersion";
    public static String IN_APP_PRODUCT_REMOVE_ADS = "inAppProductRemoveAds";
    public static String IN_APP_PRODUCT_PREFIX = "inAppProduct";
    public static String IN_APP_INFO_TYPE_PRICE = "price";
    public static String IN_APP_INFO_TYPE_DESCRIPTION = "description";
    /**
     * Purchase flags are stored in user data as these strings and sent to the game as the matching
     * floats.
     */
    public static String PURCHASED_ITEM_NO_STR = "0";
    public static String PURCHASED_ITEM_YES_STR = "1";
    public static float PURCHASED_ITEM_NO_FLOAT = 0;
    public static float PURCHASED_ITEM_YES_FLOAT = 1;
    
	@Inject 
	protected AnalyticsService analyticsService;
    
    @Inject
    protected UserDataService userDataService = null;  
    
    public boolean mStarted = false;	// indicates if start() was already called
    
    
    // string literals	
	String billing_not_supported_title = "Can't make purchases";
	String billing_not_supported_message = "The billing service is not available at this time. You can continue to use this app but you won't be able to make purchases.";
	String no_internet_title = "Internet Connection Not Found";
	String no_internet_message = "Please connect to the internet to complete your purchase";
	
	
	String restoring_transactions = "Restoring Transactions";
	
	String help_url = "http://support.google.com/googleplay/bin/answer.py?hl=lang&answer=1050566&dl=region";
    
    /**
     * The product keys must be ready before start, which walks the map, and the activity must be
     * set before initAds or purchase use it.
     */
    public void init(Cocos2dxActivity mainActivity) {
    	 mMainActivity = mainActivity;
    	 initUserData();
    	 prepareProductKeys();
    }
    
    public void start(boolean buyAll) {
		if (!mStarted) {
	        mStarted = true;
	        registerObservers();
	        // Marks every mapped product as bought, including remove-ads, so the initAds call
	        // below then leaves ads off.
	        if (buyAll) {
	        	MapIterator it = mStoreToUserDataBidiMap.mapIterator();
	    		while (it.hasNext()) {
	    			it.next();	
	    			
	    			String currUserDataKey = (String) it.getValue();
	    			setUserPreferences(currUserDataKey, PURCHASED_ITEM_YES_STR);	
	    		}
	    		
	        	saveUserPreferences();
			
	        	updateParams();
	        }        
	        initAds();
		}
    }
    
    public void initAds() {
    	 if (isAdsActive()) {
		    mMainActivity.applyAds(true);
    	 }	
    }
    
    
    // n.b., when it is unknown whether bought or not, return true so that there'll be ads
    public boolean isAdsActive() {
		String purchasedAdsVal = getUserPreferences(IN_APP_PRODUCT_REMOVE_ADS);
		 
	 	// Only an unset flag or exactly "0" leaves ads on; any other stored value counts as
	 	// removed.
	 	return ((null == purchasedAdsVal) || (PURCHASED_ITEM_NO_STR.equals(purchasedAdsVal)));
    }
    
	public boolean isStarted() {
		return mStarted;
	}
	
    protected void setUserPreferences(String key, String value) {
		userDataService.put(key, value);
    }
    
    protected String getUserPreferences(String key) {
    	return userDataService.get(key);
    }
    
    protected void saveUserPreferences() {
    	userDataService.save();
    }
    
	/**
	 * Runs only while the full-version flag is unset. Because that key is one of the map's values,
	 * the loop writes "0" to it along with every other unset key, so later calls skip the block.
	 */
	protected void restoreDatabase() {
		// Set previous purchase data one time only
		
		String purchasedAppVal = getUserPreferences(IN_APP_PRODUCT_FULL_VERSION);
		if (purchasedAppVal == null) {
			MapIterator it = mStoreToUserDataBidiMap.mapIterator();
			while (it.hasNext()) {
				it.next();
				String currUserDataKey = (String) it.getValue();
				String purchasedItemVal = getUserPreferences(currUserDataKey);
	    		if (purchasedItemVal == null) { 
	    			setUserPreferences(currUserDataKey, PURCHASED_ITEM_NO_STR);
				}	
			}
			saveUserPreferences();
		}
		
	}
	
	protected void onItemPurchased(String storeItemId) {
		setItemsState(storeItemId, PURCHASED_ITEM_YES_STR, PURCHASED_ITEM_YES_FLOAT, PURCHASED_ITEM_YES_STR, false);
	}
	
	protected void onItemPurchaseRefund(String storeItemId) {
		setItemsState(storeItemId, PURCHASED_ITEM_NO_STR, PURCHASED_ITEM_NO_FLOAT, PURCHASED_ITEM_NO_STR, true);		
	}
	
	protected void setItemsState(String storeItemId, String valueStr, float valueFlt, String compareAdsVal, boolean activateAds) {
		// Ids that contain "purchased", "refunded" or "canceled" are status words, so the product
		// comes from mSku, the id recorded by the last purchase call. An id with no mapping skips
		// the whole update.
		String storeKey = (storeItemId.contains("purchased") || storeItemId.contains("refunded") || storeItemId.contains("canceled")) ? mSku : storeItemId;
        String userDataId = (String) mStoreToUserDataBidiMap.get(storeKey);
              
        if (userDataId != null) {
            String origRemoveAds = getUserPreferences(IN_APP_PRODUCT_REMOVE_ADS);
            
            ActionUtilsWrapperJni actionUtilsWrapperJni = new ActionUtilsWrapperJni();
            
            // The full-version product sets every mapped key. Any other product is written only
            // while the full version is unset or contains "0", because a bought full version
            // already covers it.
            if (userDataId.contains(IN_APP_PRODUCT_FULL_VERSION)) { // then items allowed according to mStoreToUserDataBidiMap
            	MapIterator it = mStoreToUserDataBidiMap.mapIterator();
        		while (it.hasNext()) {
	   				 it.next();	

	   				 String currUserDataKey = (String) it.getValue();
	   				 setUserPreferences(currUserDataKey, valueStr);
    		        
    		         actionUtilsWrapperJni.setVar(currUserDataKey, valueFlt);	 		 
        		}
            } else {
            	String fullVersionState = getUserPreferences(IN_APP_PRODUCT_FULL_VERSION);
            	
            	if ((fullVersionState == null) || (fullVersionState.contains(PURCHASED_ITEM_NO_STR))) {
            		setUserPreferences(userDataId, valueStr);
   		         	actionUtilsWrapperJni.setVar(userDataId, valueFlt);
            	}
            }

            saveUserPreferences();
            
            // With "1" as the value this reports a completed purchase; with "0" it reports a
            // refund.
            if (valueStr.contains(PURCHASED_ITEM_YES_STR)) {
            	actionUtilsWrapperJni.inAppPurchaseComplete();
            } else {
            	actionUtilsWrapperJni.inAppPurchaseRefund();
            }
            
	        String removeAds = getUserPreferences(IN_APP_PRODUCT_REMOVE_ADS); // items state might be already set to true. Apply ads should be done according to this flag
        	// && binds before ||. When removeAds is non-null, the bracketed test is true whether
        	// origRemoveAds is null or not, so ads are applied when the flag is unset or contains
        	// compareAdsVal. For example, buying remove-ads stores "1", which contains "1", so
        	// applyAds(false) runs.
        	if (removeAds == null || removeAds.contains(compareAdsVal) && (origRemoveAds != null || !removeAds.equals(origRemoveAds))) {
        		mMainActivity.applyAds(activateAds);
        	}
        }		
	}

    protected void initUserData() {    				
		if (userDataService==null)
			userDataService = DI.getRootInjector().getInstance(UserDataService.class);
	}
    
  /**
   * Builds the map from the item ids in the plist, in plist order. With package name "a.b" and
   * items ["pro","removeads","coins"], it maps "a.b_pro" to inAppProductFullVersion,
   * "a.b_removeads" to inAppProductRemoveAds and "a.b_coins" to "inAppProduct_coins". The first
   * item therefore always becomes the full version and the second becomes remove-ads.
   */
  protected void prepareProductKeys() {
	 // The map is static, so a second init from any instance leaves the existing keys alone.
	 if (!mStoreToUserDataBidiMap.isEmpty()) { //keys were already prepared
		 return;
	 }
    	
   	 Vector<String> itemIdVec = null;
   	 RepositoryService repositoryService = DI.getRootInjector().getInstance(RepositoryService.class);	
	 if (repositoryService != null) {
		 String plistPath = repositoryService.resolveFilename("MKStoreKitConfigs.plist");
	     if (plistPath != null)
	     {  
	         String xml = XmlService.getStringFromPlist(plistPath);
	         if (xml != null) {
   	     	    itemIdVec = XmlService.getInAppItemsIDs(xml);
	         }
	     }  
	 }
   	 
   	// getStringFromPlist and getInAppItemsIDs never return null, so this branch is taken only when
   	// the repository service or the plist path is null.
   	if (itemIdVec == null) {
   		System.out.println("in app purchase: error parsing MKStoreKitConfigs.plist");  		
   	} else {
		String item;
   		int itemsCnt = itemIdVec.size();

   		for (int i = 0; i < itemsCnt; i++) {
   			item = itemIdVec.get(i);
   			item = "_" + item;
   			itemIdVec.set(i, item);
   		}

   		// A single item gets "_removeads" added so that the second slot, which holds the
   		// remove-ads key, always exists.
   		if (1 == itemsCnt) {
   			itemIdVec.add("_removeads");
   			itemsCnt++;
   		}

   		String productPrefix = IN_APP_PRODUCT_PREFIX;
		ApplicationService applicationService = DI.getRootInjector().getInstance(ApplicationService.class);
		String bundleId = applicationService.getContext().getPackageName();
   		String storeId;
   		String userDataId;
   		for (int i = 0; i < itemsCnt; i++) {
   			storeId = bundleId + itemIdVec.get(i);
   			userDataId = IN_APP_PRODUCT_PREFIX + itemIdVec.get(i);
   			if (0 == i) {
   				userDataId = IN_APP_PRODUCT_FULL_VERSION;
   			} else if (1 == i){
   				userDataId = IN_APP_PRODUCT_REMOVE_ADS;
   			}

   			mStoreToUserDataBidiMap.put(storeId, userDataId);
   			mStorePricesMap.put(storeId, "Buy");
   		}  

   		updateParams();
   	}
  }	
    
	protected void logAnalyticsForPurchase(String productName, String msg) {
		if (productName == null) {
			productName = "";
		}

		String eventName = AnalyticsService.FLURRY_EVENT_INAPP_PURCHASE_PREFIX + ": " + productName;
		
    	// Fetches the service from the root injector on every call and overwrites the injected
    	// field.
    	analyticsService = DI.getRootInjector().getInstance(AnalyticsService.class);	

		analyticsService.logEventWithParam(eventName, AnalyticsService.FLURRY_PARAM_INAPP_ACTION, msg, false);
		analyticsService.logEventWithParam(AnalyticsService.FLURRY_EVENT_TOTAL_INAPP_PURCHASE, AnalyticsService.FLURRY_PARAM_INAPP_ACTION, msg, false); // Total in-apps purchases
	}
	
    /**
     * productId is a user-data key. The network check comes before the billing check, and mSku
     * becomes null when the key has no mapping.
     */
    public void purchase(String inGameLocation, String productId) {
    	mInGameLocation = inGameLocation;
    	S3Service s3Service = DI.getRootInjector().getInstance(S3Service.class);
    	
    	if (!s3Service.hasNetwork())
		{
            Cocos2dxActivity.showMessageBox(no_internet_title, no_internet_message);
            
            logAnalyticsForPurchase(productId, AnalyticsService.FLURRY_VALUE_CANCELED_NO_INTERNET); 
		}
    	else if (!mIsBillingSupported) {
    		Cocos2dxActivity.showInfoMessage(billing_not_supported_title, billing_not_supported_message, help_url);
    		
    		logAnalyticsForPurchase(productId, AnalyticsService.FLURRY_VALUE_BILLING_NOT_SUPPORTED); 
    	}
    	else {
	    	mSku = (String)mStoreToUserDataBidiMap.getKey(productId);
	    	mMainActivity.purchase();
	    	} 
    }
    
    public boolean isPurchased(String productId) {
		 
		 // Delegates to the activity and returns false until init has set it.
		 return (mMainActivity != null) ? mMainActivity.isPurchasedImpl(productId) : false;
	}
	
	public boolean isPurchasedImpl(String productId) {
		 String purchasedVal = getUserPreferences(productId);
		 
	 	// Any stored value other than null or exactly "0" counts as bought.
	 	return ((null != purchasedVal) && (!PURCHASED_ITEM_NO_STR.equals(purchasedVal)));
	}    
    
	public void updateParams() {
		ActionUtilsWrapperJni actionUtilsWrapperJni = new ActionUtilsWrapperJni();
    	MapIterator it = mStoreToUserDataBidiMap.mapIterator();
		while (it.hasNext()) {
			 it.next();	
		       String currUserDataKey = (String) it.getValue();
		       String keyValue = getUserPreferences(currUserDataKey);
		       // Here any value that contains "0" counts as not bought, and an unset key is sent
		       // as 0 as well.
		       if (keyValue != null && !keyValue.contains(PURCHASED_ITEM_NO_STR)) {
			       actionUtilsWrapperJni.setVar(currUserDataKey, PURCHASED_ITEM_YES_FLOAT);
		       } else {
		    	   actionUtilsWrapperJni.setVar(currUserDataKey, PURCHASED_ITEM_NO_FLOAT);
		       }
		}
	}
	
	public String getProductPriceAndCurrencyString(String productID) {
		 // Maps the user-data key back to its store id; an unmapped key gives null, and a mapped
		 // one gives "Buy" unless the price was replaced later.
		 String storeId = (String) mStoreToUserDataBidiMap.getKey(productID);
		 String price = mStorePricesMap.get(storeId);		 
		return price;
	}
	
    protected void logMessage(String message) {
    	if (Cocos2dxActivity.LOG_ENABLE) {
    		System.out.println(message);
    	}
    }
    
    //-----------------------------------------------------------------//
    // -------------------------------------------------- Android --------------------------------------------------//
    //-----------------------------------------------------------------//

	public boolean activityResult(int requestCode, int resultCode, Intent data) {
		// Reports every activity result as not handled.
		return false;
	}
    
	public void activityResumes() {}

	
	
	
	
	/**
	 * These lifecycle and purchase hooks do nothing in this class.
	 */
	protected void registerObservers() {
	}
	public void purchaseImpl() {
	}
	public void stop() {
	}
	public void destroy() {
	}
}
