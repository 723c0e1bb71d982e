// Stand-in for the legacy AdMob SDK (ad service): one banner request and its test devices.
package com.google.ads;

import java.util.Set;

public class AdRequest {
	public enum ErrorCode { NETWORK_ERROR }

	Set<String> testDevices;

	public AdRequest setTestDevices(Set<String> testDevices) {
		this.testDevices = testDevices;
		return this;
	}
}
