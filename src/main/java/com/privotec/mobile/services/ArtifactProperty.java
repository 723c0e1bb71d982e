/*
 * A plain name and value pair of an artifact property.
 */
package com.privotec.mobile.services;

public class ArtifactProperty {
    public String name;
    public String value;
}
