package com.privotec.mobile.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;

/**
 * Finds the app's content files: first in the external files dir, where content and the artifact
 * repositories live, then in the cache dir, where S3Service stores downloads.
 */
@Singleton
public class RepositoryService {

	@Inject
	private ApplicationService applicationService;

	/**
	 * Returns the absolute path of the named file, or null when none exists. An existing absolute
	 * path is returned as it is.
	 */
	public String lookForFile(String name) {
		// Only an absolute path that exists is returned as given. A relative name is always
		// searched for under the two dirs.
		if (new File(name).isAbsolute() && new File(name).exists()) {
			return name;
		}
		// Order matters: a file in the external files dir wins over a cached download of the same
		// name.
		for (File dir : new File[] { applicationService.getExternalFilesDir(), applicationService.getCacheDir() }) {
			File file = new File(dir, name);
			if (file.exists()) {
				return file.getAbsolutePath();
			}
		}
		return null;
	}

	/**
	 * The path from lookForFile, else the given path when the app's assets hold it, else null.
	 */
	public String resolveFilename(String path) {
		String filename = lookForFile(path);
		if (filename == null) {
			try {
				// The stream is opened and closed only to test that the asset exists. The returned
				// value is then the asset path, not a file path.
				applicationService.getContext().getAssets().open(path).close();
				filename = path;
			} catch (IOException e) {
				// not in the assets either
			}
		}
		return filename;
	}

	public void deleteFile(String path) {
		new File(path).delete();
	}

	public String getBundleID() {
		return applicationService.getContext().getPackageName();
	}
}
