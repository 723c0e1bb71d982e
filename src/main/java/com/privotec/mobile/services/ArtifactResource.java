/*
 * Resource entry keyed by name; packaging is overwritten from the owning metadata.
 */
package com.privotec.mobile.services;

public class ArtifactResource {
	public String name;
	public String etag;
    public String packaging;
}
