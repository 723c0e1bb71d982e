/*
 * Sends download outcomes to native code through notifyWrapper, which the native library
 * implements; a new instance is made for each message.
 */
package com.privotec.mobile.services;

public class S3ServiceWrapperJni{
	
	public S3ServiceWrapperJni() {
	}
	
	public native void notifyWrapper(String message, String resource);
	
}
