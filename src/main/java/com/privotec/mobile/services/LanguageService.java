package com.privotec.mobile.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.parse.ParseInstallation;

import java.util.Locale;

/**
 * Chooses the language reported to the Parse installation.
 */
@Singleton
public class LanguageService {
	@Inject UserDataService userDataService;
	
	public String getPreferredLanguage() {
		// A user choice stored under "preferred_language" takes priority over the device locale.
		String language = userDataService.get("preferred_language");
		if (language == null) {
			language = Locale.getDefault().getLanguage();	// in case this was not set by the user selection
		}
		if (language != null && language.length() > 2) language = language.substring(0, 2);	// cut down to size (in case we got something like 'en-UK')
		return language;
	}
	
	public void sendCurrentLanguage() {
		String language = getPreferredLanguage();
	    if (language != null) {
	    	// Sent only when a language and a current installation both exist. The save runs
	    	// asynchronously and its result is not checked.
	    	ParseInstallation installation = ParseInstallation.getCurrentInstallation();
	    	if (installation != null) {
			    installation.put("language", language);
				installation.saveInBackground();
	    	}
	    }		
	}
}
