/*
 * Tests S3Service against the local S3 server: a download, the three kinds of failed download, and
 * bucket listing. Downloads finish asynchronously and are reported only through the S3 wrapper
 * shadow. Each check therefore waits for the matching entry in GameShadows.calls.
 */
package com.privotec.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class S3ServiceTest extends AppTestBase {

	@Test
	public void downloadLandsAtItsPathAndIsReported() throws Exception {
		write(new File(startS3(), "books/page1.xml"), "<page/>");
		File target = new File(get(ApplicationService.class).getCacheDir(), "books/page1.xml");

		get(S3Service.class).loadRemoteResource("books/page1.xml", target.getPath());
		// Any entry ends the wait. The next assertion then requires exactly one entry, the success
		// report.
		waitFor(() -> !GameShadows.calls.isEmpty());

		assertEquals(Arrays.asList("fileLoaded books/page1.xml"), GameShadows.calls);
		assertEquals("<page/>", FileUtils.readFileToString(target));
	}

	@Test
	public void missingAndUnreachableFilesAreReported() throws Exception {
		startS3();
		S3Service s3Service = get(S3Service.class);
		s3Service.loadRemoteResource("books/missing.xml", "/tmp/unused/missing.xml");
		waitFor(() -> GameShadows.calls.contains("fileDoesntExist books/missing.xml"));

		// With the server stopped, the endpoint cannot be reached. This is reported as
		// fileNotReachable, distinct from fileDoesntExist for a missing key.
		s3.stop();
		s3Service.loadRemoteResource("books/stopped.xml", "/tmp/unused/stopped.xml");
		waitFor(() -> GameShadows.calls.contains("fileNotReachable books/stopped.xml"));

		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, hasNetwork is false and the load is again reported unreachable.
		// None of the three failures may create the target folder.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(s3Service.hasNetwork());
		s3Service.loadRemoteResource("books/offline.xml", "/tmp/unused/offline.xml");
		waitFor(() -> GameShadows.calls.contains("fileNotReachable books/offline.xml"));
		assertFalse(new File("/tmp/unused").exists());
	}

	@Test
	public void listingGivesTheCommonPrefixes() throws Exception {
		File bucket = startS3();
		write(new File(bucket, "levels/forest/level.xml"), "1");
		write(new File(bucket, "levels/castle/level.xml"), "2");
		write(new File(bucket, "levels/readme.txt"), "3");
		write(new File(bucket, "other/level.xml"), "4");
		List<String> keys = new ArrayList<String>();

		get(S3Service.class).listObjectsInBucket("levels/", "/", keys);

		assertEquals(Arrays.asList("levels/castle/", "levels/forest/"), keys);
	}
}
