/*
 * Tests how ConfigurationService assembles its settings. It covers the bundled config merged with
 * cached remote JSON files, the store-dependent bucket name and app link, and the secret-key
 * handling. It also covers the remote update, which downloads from the local S3 server and posts
 * to Cocos2dxActivity.mHandler. Remote tests start the server, write objects into the bucket
 * folder, call loadExteranlConfigFiles, and then poll with waitFor, because the update completes
 * asynchronously.
 */
package com.privotec.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;

public class ConfigurationServiceTest extends AppTestBase {

	@Test
	public void localConfigIsMergedWithCachedRemoteFiles() throws Exception {
		ConfigurationService config = get(ConfigurationService.class);
		// Both files set flurryKey, and the expected "specific" shows the specific file overriding
		// the global one. adKey exists only in the global file, so it comes through unchanged.
		write(new File(config.cacheDir, "globalExternalConfig.json"), "{\"adKey\": \"global\", \"flurryKey\": \"global\"}");
		write(new File(config.cacheDir, "specificExternalConfig.json"), "{\"flurryKey\": \"specific\", \"lazyLoading\": \"yes\"}");
		write(new File(config.cacheDir, "promotion.json"), "{\"promotion\": \"on\"}");
		// Reloads the config, so the files just written into the cache folder are merged.
		config.internalInit();

		// No written file sets store, so this value comes from the bundled config.
		assertEquals("google", config.get("store"));
		assertEquals("global", config.get("adKey"));
		assertEquals("specific", config.get("flurryKey"));
		assertEquals("on", config.get("promotion"));
		// The specific file's lazyLoading "yes" is read as true.
		assertTrue(config.isLazyLoading());
		// No s3BucketName key is set, so the bucket name is built from the store value.
		assertEquals("com.privotec.books.content.android.google.pussinboots", config.getS3BucketName());
		assertEquals("https://play.google.com/store/apps/details?id=com.privotec.pussinboots", config.getApplicationLink());
		assertEquals("com.privotec.config", config.getS3ConfigPath());
		assertNull(config.get("missing"));
	}

	@Test
	public void storeRulesAndSecretKeyUnscrambling() throws Exception {
		ConfigurationService config = get(ConfigurationService.class);
		// The bucket and link follow the store key. An unknown store gives no link. A removed
		// store falls back to the same bucket as the default. An explicit s3BucketName wins over
		// the built name.
		config.jObj.put("store", "amazon");
		assertEquals("com.privotec.books.content.android.amazon.pussinboots", config.getS3BucketName());
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.privotec.pussinboots", config.getApplicationLink());
		config.jObj.put("store", "other");
		assertNull(config.getApplicationLink());
		config.jObj.remove("store");
		assertEquals("com.privotec.books.content.android.google.pussinboots", config.getS3BucketName());
		config.jObj.put("s3BucketName", "plain.bucket");
		assertEquals("plain.bucket", config.getS3BucketName());

		// With encrypted "1", getAwsSecretKey returns the stored key transformed, "abcdefgHIJ"
		// from "aBcDeFgHiJ". With "0", the stored value comes back unchanged.
		config.jObj.put("awsSecretKey", "aBcDeFgHiJ");
		config.jObj.put("encrypted", "1");
		assertEquals("abcdefgHIJ", config.getAwsSecretKey());
		config.jObj.put("encrypted", "0");
		assertEquals("aBcDeFgHiJ", config.getAwsSecretKey());
		assertFalse(config.isLazyLoading());
	}

	@Test
	public void remoteConfigUpdateMergesDownloadsAndLoadsThePromotion() throws Exception {
		File bucket = startS3();
		ConfigurationService config = get(ConfigurationService.class);
		// Set before the update, so it knows which specific file (book1.json under the config
		// path) and which promotion folder to fetch.
		config.jObj.put("specificConfigPath", "book1");
		config.jObj.put("promotionConfigPath", "promo");
		write(new File(bucket, "com.privotec.config/globalExternalConfig.json"), "{\"adKey\": \"global\", \"flurryKey\": \"global\"}");
		write(new File(bucket, "com.privotec.config/book1.json"), "{\"flurryKey\": \"specific\", \"specificConfigPath\": \"book1\", \"promotionConfigPath\": \"promo\"}");
		write(new File(bucket, "promo/promotion.json"), "{\"promotion\": \"on\"}");
		// Installed before the update starts, so no message it posts is missed.
		List<Integer> messages = recordMessages();

		config.loadExteranlConfigFiles();
		// The test waits until config.observe is false before checking the merged values.
		waitFor(() -> !config.observe);

		assertEquals("global", config.get("adKey"));
		assertEquals("specific", config.get("flurryKey"));
		assertEquals("on", config.get("promotion"));
		// The update must have posted a message whose what is 13.
		assertTrue(messages.contains(13));
		// The downloaded promotion is also written to the cache, the file that internalInit merges
		// in the first test.
		assertTrue(new File(config.cacheDir, "promotion.json").exists());
	}

	@Test
	public void missingRemoteFileDropsItsCachedCopyAndStillUpdates() throws Exception {
		File bucket = startS3();
		ConfigurationService config = get(ConfigurationService.class);
		config.jObj.put("specificConfigPath", "book1");
		// The global file names book1, but no book1.json is put in the bucket.
		write(new File(bucket, "com.privotec.config/globalExternalConfig.json"), "{\"specificConfigPath\": \"book1\"}");
		File staleSpecific = write(new File(config.cacheDir, "specificExternalConfig.json"), "{\"adKey\": \"stale\"}");
		List<Integer> messages = recordMessages();

		config.loadExteranlConfigFiles();
		// Here the wait is on message 13 rather than on observe.
		waitFor(() -> messages.contains(13));

		// The missing remote file deletes its cached copy, so the stale adKey no longer applies
		// and the bundled value is read again.
		assertFalse(staleSpecific.exists());
		assertEquals("pussinboots-banner", config.get("adKey"));
		// The missing key reaches the game through the S3 wrapper as "fileDoesntExist" plus the
		// key.
		assertTrue(GameShadows.calls.contains("fileDoesntExist com.privotec.config/book1.json"));
	}

	/**
	 * Messages are handled on the main looper, so they are recorded only when idle or waitFor runs
	 * it.
	 */
	private static List<Integer> recordMessages() {
		final List<Integer> messages = new ArrayList<Integer>();
		Cocos2dxActivity.mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		};
		return messages;
	}
}
