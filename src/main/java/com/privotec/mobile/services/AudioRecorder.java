package com.privotec.mobile.services;

import android.media.MediaRecorder;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;

@Singleton
public class AudioRecorder {

    @Inject
    ApplicationService applicationService;

    final MediaRecorder recorder = new MediaRecorder();
    private boolean started = false;

    /**
     * Paths without a dot get ".3gp" to match the THREE_GPP output format; relative paths resolve
     * under the external files dir.
     */
    private String sanitizePath(String path) {
        if (!path.contains(".")) {
            path += ".3gp";
        }
        File file = new File(applicationService.getExternalFilesDir(), path);
        return file.getAbsolutePath();
    }

    /**
     * Does nothing while a recording is already running.
     */
    public synchronized void start(final String path, final int max_duration /*seconds*/) throws java.io.IOException {
        if (started==false) {
            String sPath = sanitizePath(path);
            File directory = new File(sPath).getParentFile();
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IOException("Path to file could not be created.");
            }

            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(sPath);
            // The recorder expects milliseconds, e.g. 10 seconds becomes 10000.
            recorder.setMaxDuration(max_duration * 1000); // milliseconds

            try {
                recorder.prepare();
                recorder.start();

                started = true;
            } finally {
                // A failed prepare or start resets the recorder, so the next start can configure it.
                if (!started) recorder.reset();
            }
        }
    }

    public synchronized void stop() {
        if (started) {
            try {
                recorder.stop();
            } finally {
                // reset returns the recorder to its idle state so the same instance can be configured
                // again on the next start, also when stop throws because nothing was recorded.
                recorder.reset();
                started = false;
            }
        }
    }

    public synchronized boolean isRecording() {
        return started;
    }
}
