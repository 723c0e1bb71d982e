/*
 * Guice module that binds the app's Android-facing services. ApplicationService is bound to a
 * single instance built from the application context. The others get untargeted bindings, so Guice
 * constructs them itself when they are injected.
 */
package com.privotec.mobile.services.di;

import android.content.Context;

import com.google.inject.AbstractModule;
import com.privotec.mobile.services.AppLauncherService;
import com.privotec.mobile.services.ApplicationService;
import com.privotec.mobile.services.ArtifactsRoutingTable;
import com.privotec.mobile.services.AudioRecorder;
import com.privotec.mobile.services.ConfigurationService;
import com.privotec.mobile.services.EmailComposerService;
import com.privotec.mobile.services.JsonService;
import com.privotec.mobile.services.NotificationService;
import com.privotec.mobile.services.RepositoryService;
import com.privotec.mobile.services.RuntimeService;
import com.privotec.mobile.services.S3Service;
import com.privotec.mobile.services.UserDataService;
import com.privotec.mobile.services.VideoPlayerService;
import com.privotec.mobile.services.XmlService;

//Android related services

public class DIModule extends AbstractModule {
    /**
     * Used only to build the ApplicationService instance.
     */
    private final Context applicationContext;
    
    public DIModule(Context applicationContext) {
    	this.applicationContext = applicationContext;
    }

    @Override
    protected void configure() {
    	// Any Throwable is printed and swallowed. Because the ApplicationService constructor runs
    	// first, a failure there leaves none of these bindings registered.
    	try {
			bind(ApplicationService.class).toInstance(new ApplicationService(applicationContext));
			// Untargeted bindings tell the injector about each type up front rather than leaving
			// it to discover them on first injection.
			bind(ConfigurationService.class);
			bind(RepositoryService.class);
			bind(S3Service.class);
			bind(UserDataService.class);
			bind(ArtifactsRoutingTable.class);
			bind(JsonService.class);
			bind(XmlService.class);
			bind(AudioRecorder.class);
			bind(VideoPlayerService.class);
			bind(EmailComposerService.class);
			bind(AppLauncherService.class);
			bind(RuntimeService.class);
			bind(NotificationService.class);

		} catch (Throwable e) {
			e.printStackTrace();
		}
    }
}
