/*
 * Identifies an artifact by group, artifact id and version, converting between the colon-joined
 * FQN and repository-relative file paths.
 */
package com.privotec.mobile.services;

public class Artifact {
    String groupId;
    String artifactId;
    String version;

    boolean routable = true;

    public Artifact(String groupId, String artifactId, String version) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
    }

    public boolean isRoutable() {
        return routable;
    }

    public void setRoutable(boolean routable) {
        this.routable = routable;
    }

    public static Artifact createFromFQN(String artifactFQN) {
        // Exactly three colon-separated parts are required, so "a:b" or "a:b:c:d" throws; "g:a:1"
        // gives group g, id a, version 1.
        String[] tokens = artifactFQN.split(":");
        if (tokens.length != 3) {
            throw new RuntimeException(String.format("Invalid artifact FQN : %s", artifactFQN));
        }
        return new Artifact(tokens[0], tokens[1], tokens[2]);
    }

    public String getFqn() {
        // groupId:artifactId:version
        return String.format("%s:%s:%s", groupId, artifactId, version);
    }

    public String getRelativePath() {
        // For g:a:1 this yields "g/a/1/a-1", the base that the metadata and routing paths extend.
        return String.format("%s/%s/%s/%s-%s", groupId, artifactId, version, artifactId, version);
    }

    public String getMetadataRelativePath() {
        return getRelativePath() + ".metadata.json";
    }

    public String getRoutingTableRelativePath() {
        return getRelativePath() + ".routing.json";
    }
}
