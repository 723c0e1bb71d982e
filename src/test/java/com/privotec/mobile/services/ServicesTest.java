/*
 * Tests the smaller services one behaviour at a time. Analytics and language output are checked as
 * ShadowLog lines, and audio recording through ShadowMediaRecorder. Other tests cover user-data
 * persistence, named notifications, JSON and artifact routing, artifact metadata round trips,
 * locale mapping and error-code logging. Services come from the root injector. Where a test needs
 * a fresh instance, it constructs one and injects or initialises it by hand.
 */
package com.privotec.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.privotec.mobile.core.error.ErrorCode;
import com.privotec.mobile.services.di.DI;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observer;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;

public class ServicesTest extends AppTestBase {

	@Test
	public void analyticsEventsReachFlurry() {
		AnalyticsService analytics = get(AnalyticsService.class);
		analytics.logEvent("Page Turned", true);
		analytics.logEventWithParam2("Book Opened", "Book", "Puss", "Page", "3", false);
		analytics.endTimedEvent("Page Turned");

		// Each call must leave a FlurryAgent log line. The two key/value pairs of
		// logEventWithParam2 appear as a map.
		assertTrue(logged("FlurryAgent", "logEvent Page Turned timed=true"));
		assertTrue(logged("FlurryAgent", "logEvent Book Opened {Book=Puss, Page=3} timed=false"));
		assertTrue(logged("FlurryAgent", "endTimedEvent Page Turned"));
	}

	@Test
	public void audioRecordsToTheSanitizedPathOnce() throws Exception {
		AudioRecorder audio = get(AudioRecorder.class);
		// The shadow is taken from the service's own recorder, so it tracks the MediaRecorder that
		// start configures.
		ShadowMediaRecorder recorder = shadowOf(audio.recorder);
		audio.start("voices/page1", 10);
		// This start comes while recording and is ignored. The output path and the 10 s limit
		// (10000 ms) stay those of page1.
		audio.start("voices/page2", 5);

		assertTrue(audio.isRecording());
		// The name gets a .3gp suffix and is placed under the app's external files folder.
		assertEquals(new File(get(ApplicationService.class).getExternalFilesDir(), "voices/page1.3gp").getPath(), recorder.getOutputPath());
		assertEquals(10000, recorder.getMaxDuration());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		audio.stop();
		assertFalse(audio.isRecording());
		assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder.getState());
	}

	@Test
	public void audioRecorderIsIdleAgainAfterAFailedStartOrStop() throws Exception {
		AudioRecorder audio = get(AudioRecorder.class);
		// An array, so the anonymous recorder can see the flag flipped after it is created.
		final boolean[] prepareFails = { true };
		MediaRecorder failing = new MediaRecorder() {
			@Override
			public void prepare() throws IOException {
				if (prepareFails[0]) throw new IOException("microphone busy");
				super.prepare();
			}

			@Override
			public void stop() {
				super.stop();
				throw new RuntimeException("stop failed: no audio data");
			}
		};
		Field field = AudioRecorder.class.getDeclaredField("recorder");
		field.setAccessible(true);
		// Replaces the recorder the service holds with the failing one.
		field.set(audio, failing);

		try {
			// A failing prepare must reach the caller as IOException and leave the recorder back
			// in its initial state.
			audio.start("voices/busy", 5);
			throw new AssertionError();
		} catch (IOException expected) {
		}
		assertFalse(audio.isRecording());
		assertEquals(ShadowMediaRecorder.STATE_INITIAL, shadowOf(failing).getState());

		prepareFails[0] = false;
		// Second round: prepare now succeeds, but stop throws after the real stop. The recorder
		// must still end up idle and not recording.
		audio.start("voices/short", 5);
		try {
			audio.stop();
			throw new AssertionError();
		} catch (RuntimeException expected) {
			assertEquals("stop failed: no audio data", expected.getMessage());
		}
		assertFalse(audio.isRecording());
		assertEquals(ShadowMediaRecorder.STATE_INITIAL, shadowOf(failing).getState());
	}

	@Test
	public void userDataSurvivesSaveAndLoad() {
		UserDataService userData = get(UserDataService.class);
		userData.put("name", "Puss");
		userData.put("removed", "x");
		userData.remove("removed");
		userData.put("page", "3", "bookmarks");
		// "name" already holds a plain string, so a value nested under it is not found after
		// reload.
		userData.put("ignored", "1", "name");
		userData.save();

		// A new instance with its members injected reads what save wrote, so the data outlives the
		// first object.
		UserDataService loaded = new UserDataService();
		DI.getRootInjector().injectMembers(loaded);
		assertEquals("Puss", loaded.get("name"));
		assertEquals("3", loaded.get("page", "bookmarks"));
		// The one-argument get does not return the nested group "bookmarks".
		assertNull(loaded.get("bookmarks"));
		assertNull(loaded.get("removed"));
		assertNull(loaded.get("ignored", "name"));
	}

	@Test
	public void notificationsReachTheObserversOfTheirName() {
		NotificationService notifications = get(NotificationService.class);
		final List<Object> received = new ArrayList<Object>();
		// Each observer receives a Notification. This one records its object, 7 here, while the
		// removed observer must never fire.
		Observer observer = (observable, notification) -> received.add(((NotificationService.Notification) notification).object);
		Observer removed = (observable, notification) -> received.add("removed");
		notifications.addObserver(observer, "pageTurned");
		notifications.addObserver(removed, "pageTurned");
		notifications.removeObserver(removed, "pageTurned");

		notifications.postNotification("pageTurned", 7);
		// No observer listens for bookClosed, so only one item arrives.
		notifications.postNotification("bookClosed");
		assertEquals(1, received.size());
		assertEquals(7, received.get(0));
	}

	@Test
	public void jsonRoundTripAndRoutingTable() {
		JsonService json = get(JsonService.class);
		Map<String, String> map = new HashMap<String, String>();
		map.put("a", "111:222:333");
		// Colons inside a value survive the round trip.
		assertEquals(map, json.fromJson(json.toJson(map), new TypeToken<Map<String, String>>() {}.getType()));
		JsonService.main(new String[0]);
		Date evening = new GregorianCalendar(2014, Calendar.MARCH, 7, 21, 30, 5).getTime();
		// The Date round trip must keep the time of day down to the second.
		assertEquals(evening, json.fromJson(json.toJson(evening), Date.class));

		ArtifactsRoutingTable routing = get(ArtifactsRoutingTable.class);
		// Before update, every path routes to itself.
		assertEquals("g:a:1/x.png", routing.getRouteForPath("g:a:1/x.png"));
		routing.update("{\"g:a:1\": \"g:a:2\", \"g:b:1/y.png\": \"g:b:2/z.png\"}");
		// An artifact with a route gets the mapped version. One without a route maps to itself.
		assertEquals("g:a:2", routing.getRouteForArtifact(Artifact.createFromFQN("g:a:1")).getFqn());
		assertEquals("g:c:1", routing.getRouteForArtifact(Artifact.createFromFQN("g:c:1")).getFqn());
		// A path under a routed artifact keeps its remainder (img/x.png) under the new artifact.
		// An exact path entry instead maps the whole path.
		assertEquals("g:a:2/img/x.png", routing.getRouteForPath("g:a:1/img/x.png"));
		assertEquals("g:b:2/z.png", routing.getRouteForPath("g:b:1/y.png"));
		assertEquals("g:c:1/x.png", routing.getRouteForPath("g:c:1/x.png"));
	}

	@Test
	public void artifactsNameTheirPathsAndMetadata() {
		Artifact artifact = Artifact.createFromFQN("com.privotec:book:1.2");
		// group:artifact:version becomes group/artifact/version/artifact-version followed by a
		// file suffix.
		assertEquals("com.privotec/book/1.2/book-1.2.metadata.json", artifact.getMetadataRelativePath());
		assertEquals("com.privotec/book/1.2/book-1.2.routing.json", artifact.getRoutingTableRelativePath());
		try {
			// An FQN with two parts instead of three fails with a RuntimeException naming it.
			Artifact.createFromFQN("com.privotec:book");
			throw new AssertionError();
		} catch (RuntimeException e) {
			assertEquals("Invalid artifact FQN : com.privotec:book", e.getMessage());
		}

		ArtifactMetadata metadata = ArtifactMetadata.createFromJson(("{\"packaging\": \"zip\", \"resources\": [{\"name\": \"a.png\", \"etag\": \"1\"}],"
				+ " \"dependencies\": [{\"groupId\": \"g\", \"artifactId\": \"d\", \"version\": \"2\"}], \"properties\": [{\"name\": \"k\", \"value\": \"v\"}]}").getBytes());
		ArtifactResource update = new ArtifactResource();
		update.name = "a.png";
		update.etag = "2";
		// setResource replaces the entry with the same name, so the etag goes from 1 to 2. It
		// appends b.png, which is new.
		metadata.setResource(update);
		ArtifactResource added = new ArtifactResource();
		added.name = "b.png";
		metadata.setResource(added);
		ArtifactMetadata copy = ArtifactMetadata.createFromJson(metadata.serialize().getBytes());
		assertEquals("2", copy.getResource("a.png").etag);
		// b.png was added without packaging but reads back as "zip", the metadata's own packaging.
		assertEquals("zip", copy.getResource("b.png").packaging);
		assertNull(copy.getResource("c.png"));
		assertEquals("d", copy.getDependencies().get(0).artifactId);
		assertEquals("v", copy.getProperties().get(0).value);

		// The repository folder sits directly under the external files folder, with a name
		// starting "repository.".
		File home = ArtifactsUpdateContext.createContext(null).repositoryHome;
		assertEquals(get(ApplicationService.class).getExternalFilesDir(), home.getParentFile());
		assertTrue(home.getName().startsWith("repository."));
	}

	@Test
	public void languageIsSupportedOrEnglish() {
		Locale locale = Locale.getDefault();
		try {
			// Java's legacy code "iw" for Hebrew must be reported as "he".
			Locale.setDefault(new Locale("iw", "IL"));
			RuntimeService runtime = get(RuntimeService.class);
			get(I18nService.class).applyProperties(runtime);
			assertEquals("he", runtime.properties.get("language"));
			assertEquals("IL", runtime.properties.get("country"));
			Locale.setDefault(Locale.FRANCE);
			// A fresh I18nService reads the new default locale in internalInit. French is expected
			// to fall back to "en".
			I18nService i18n = new I18nService();
			i18n.internalInit();
			assertEquals("en", i18n.currentLanguage());

			LanguageService language = get(LanguageService.class);
			// LanguageService still reports the device language, fr, although i18n uses en.
			assertEquals("fr", language.getPreferredLanguage());
			get(UserDataService.class).put("preferred_language", "en-UK");
			language.sendCurrentLanguage();
			assertTrue(logged("Parse", "language=en}"));
		} finally {
			// The default locale is global to the JVM, so it is restored even when an assertion
			// fails.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void errorCodesFormatAndPrintWhenLoggable() {
		assertEquals("PT-0001", ErrorCode.Trace.getCode());
		assertEquals("PT-0001 parentDir : /data", ErrorCode.Trace.format("parentDir : /data"));
		// ErrorCode is not loggable by default under ShadowLog, so print writes nothing.
		ErrorCode.Trace.print("hidden");
		assertTrue(ShadowLog.getLogsForTag("ErrorCode").isEmpty());

		// Once loggable at VERBOSE, print logs at that level with the code prefixed.
		ShadowLog.setLoggable("ErrorCode", Log.VERBOSE);
		ErrorCode.Trace.print("shown");
		ShadowLog.LogItem item = ShadowLog.getLogsForTag("ErrorCode").get(0);
		assertEquals(Log.VERBOSE, item.type);
		assertEquals("PT-0001 shown", item.msg);
	}
}
