/*
 * Picks one UI language from the device locale at injection, limited to a fixed list, and
 * publishes it with the device country as runtime properties.
 */
package com.privotec.mobile.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Locale;

@Singleton
public class I18nService {

	static String supportedLanguages[] = {"en", "he"};
	
	private String currentLanguage = null;

	@Inject
	public void internalInit() {
		
		Locale currentLocale = Locale.getDefault();
		String language = currentLocale.getLanguage(); // language of the current working locale
		 
		// treat special cases
	    if (language.equals("iw")) language = "he";
	    
	    boolean found = false;
	    for (int i=0;i<supportedLanguages.length;i++) {
	    	if (supportedLanguages[i].equals(language)) {
	    		found = true;
	    	}
	    }
	    if (!found) {
	    	language = "en";
	    }
	    
	    currentLanguage = language;
	}
	
	/**
	 * Country is read fresh from the locale, so locale fr_CA yields "en" and "CA".
	 */
	public void applyProperties(RuntimeService runtimeService) {
	    Locale currentLocale = Locale.getDefault();
	    String language = currentLanguage;
	    String country = currentLocale.getCountry();
	    runtimeService.putProperty("language", language);
	    runtimeService.putProperty("country", country);
	}
	
	public String currentLanguage() {
		return currentLanguage;
	}
}
