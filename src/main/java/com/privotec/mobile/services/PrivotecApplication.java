/*
 * Application start-up: members are injected through the DI injector, and then Parse push is set
 * up from configuration. isParseInitialized reports whether Parse.initialize actually ran.
 */
package com.privotec.mobile.services;

import android.app.Application;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.parse.Parse;
import com.privotec.mobile.services.di.DI;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PrivotecApplication extends Application {
	
	@Inject
    ConfigurationService configurationService;
	
	private boolean parseInitialized=false;
	
	@Override
    public void onCreate() {
        super.onCreate();
        
        try{
        	
	        Injector injector = DI.createInjector(getApplicationContext());
	        injector.injectMembers(this);
        
        }catch(Exception e){

    		if(Cocos2dxActivity.LOG_ENABLE) System.out.println("PrivotecApplication - Injector failed.");
    		
        }
        
	    // This runs after injection because it reads its keys through configurationService.
	    initParsePushNotification();
        
    }
	
	private void initParsePushNotification(){
		
        String parseApplicationId = configurationService.get("parseApplicationId");
        String parseClientKey = configurationService.get("parseClientKey");
        // Both keys must be non-null; if either is missing, Parse is skipped and parseInitialized
        // stays false.
        if(parseApplicationId!=null && parseClientKey!=null)
        {
            Parse.initialize(this, parseApplicationId, parseClientKey);
            parseInitialized = true;	
        }
	}
	
	public boolean isParseInitialized() {
		return parseInitialized;
	}
	
}
