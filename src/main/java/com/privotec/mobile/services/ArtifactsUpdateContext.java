/*
 * Carries the state of one artifact update: its repository directory and public updated and failed
 * flags.
 */
package com.privotec.mobile.services;

import com.google.inject.Inject;
import com.privotec.mobile.services.di.DI;

import java.io.File;

public class ArtifactsUpdateContext {

    @Inject private ApplicationService applicationService;

    public boolean updated = false;
    public boolean failed = false;
    public File repositoryHome;

    private ArtifactsUpdateContext(File repositoryHome) {
        this.repositoryHome = repositoryHome;
    }

    private void init() {
        if( repositoryHome==null ) {
            // A null home gets a fresh directory named "repository." plus the current milliseconds
            // under the external files dir.
            repositoryHome = new File(applicationService.getExternalFilesDir(),"repository."+System.currentTimeMillis());
        }
    }

    public static ArtifactsUpdateContext createContext(File repositoryHome) {
        ArtifactsUpdateContext context = new ArtifactsUpdateContext(repositoryHome);
        // Injection must precede init, because init uses the injected application service when no
        // directory was given.
        DI.getRootInjector().injectMembers(context);
        context.init();
        return context;
    }
}
