/*
 * Plain holder that pairs a resource key with its etag.
 */
package com.privotec.mobile.services;

public class RepositoryRequest {
	
	public String key;
	public String etag;
	
	public RepositoryRequest(String pkey, String petag) {
		key = pkey;
		etag = petag;
	}	
}
