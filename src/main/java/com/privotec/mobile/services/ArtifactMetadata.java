/*
 * Holds an artifact's resource, dependency and property lists as read from or written to JSON.
 * Lists are created lazily since deserialized JSON may leave them null, and every resource
 * returned through getResources or getResource has its packaging overwritten with this metadata's
 * packaging, which defaults to "exploded".
 */
package com.privotec.mobile.services;

import com.privotec.mobile.services.di.DI;

import java.util.ArrayList;
import java.util.List;

public class ArtifactMetadata {

	String packaging="exploded";
	List<ArtifactResource> resources;
	List<ArtifactDependency> dependencies;
	List<ArtifactProperty> properties;

    public String getPackaging() {
        return packaging;
    }

    public void setPackaging(String packaging) {
        this.packaging = packaging;
    }

    /**
     * Matches by name: an existing entry gets the new etag in place, otherwise the new entry is
     * appended; an appended entry gets its packaging only on the next getResources call.
     */
    public void setResource(ArtifactResource newResource) {
		boolean found = false;
		for(ArtifactResource resource:getResources()) {
			if( resource.name.equals(newResource.name) ) {
				resource.etag = newResource.etag;
                resource.packaging = packaging;
				found = true;
				break;
			}
		}
		if( found==false ) {
			getResources().add(newResource);
		}
	}

	public static ArtifactMetadata createFromJson(byte[] metadataData) {
		JsonService jsonService = DI.getRootInjector().getInstance(JsonService.class);
		return jsonService.fromJson(new String(metadataData), ArtifactMetadata.class);
	}

	/**
	 * Returns the first resource whose name equals path, or null when none does.
	 */
	public ArtifactResource getResource(String path) {
		ArtifactResource result = null;
		for(ArtifactResource resource:getResources()) {
			if(resource.name.equals(path)) {
				result = resource;
                result.packaging = packaging;
				break;
			}
		}
		return result;
	}

	public List<ArtifactResource> getResources() {
		if( resources==null ) {
			resources = new ArrayList<ArtifactResource>();
		}
        // Runs on every call, so a changed packaging reaches all resources the next time the list
        // is read.
        for(ArtifactResource resource :resources) {
            resource.packaging = packaging;
        }
		return resources;
	}

	public List<ArtifactDependency> getDependencies() {
		if( dependencies==null ) {
			dependencies = new ArrayList<ArtifactDependency>();
		}
		return dependencies;
	}

    public List<ArtifactProperty> getProperties() {
        if(properties==null) {
            properties = new ArrayList<ArtifactProperty>();
        }
        return properties;
    }


    public String serialize() {
		JsonService jsonService = DI.getRootInjector().getInstance(JsonService.class);
		return jsonService.toJson(this);
	}
}
