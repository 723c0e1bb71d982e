/*
 * Plain holder for one dependency's coordinates and a path.
 */
package com.privotec.mobile.services;

public class ArtifactDependency {
    public String groupId;
    public String artifactId;
    public String version;
    public String path;
}
