/*
 * Robolectric shadows replace the bodies of the Java-to-game wrapper methods, so each call is
 * appended as text to the shared calls list. AppTestBase's @Config installs them. Tests inspect
 * the list, and resetStatics clears it.
 */
package com.privotec.mobile.services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The game's side of the JNI wrappers: records what the Java side tells the game.
 */
public class GameShadows {
	/**
	 * Synchronized because entries may be added from threads other than the test's. The S3 tests
	 * poll it with waitFor for that reason.
	 */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	@Implements(S3ServiceWrapperJni.class)
	public static class S3Wrapper {
		@Implementation
		protected void notifyWrapper(String message, String resource) {
			// Recorded as message, a space, then resource, for example "fileLoaded
			// books/page1.xml".
			calls.add(message + " " + resource);
		}
	}

	@Implements(ActionUtilsWrapperJni.class)
	public static class ActionUtils {
		@Implementation
		protected void setVar(String varName, float varValue) {
			calls.add("setVar " + varName + " " + varValue);
		}

		@Implementation
		protected void inAppPurchaseComplete() {
			calls.add("inAppPurchaseComplete");
		}

		@Implementation
		protected void inAppPurchaseRefund() {
			calls.add("inAppPurchaseRefund");
		}

		@Implementation
		protected void notifyCameraTookPicture() {
			calls.add("notifyCameraTookPicture");
		}
	}
}
