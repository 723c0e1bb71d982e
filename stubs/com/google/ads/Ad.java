// Stand-in for the legacy AdMob SDK (ad service): the ad that listeners are told about.
package com.google.ads;

public interface Ad {
}
