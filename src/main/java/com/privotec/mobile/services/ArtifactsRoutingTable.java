/*
 * Redirects artifacts and resource paths to replacements read from JSON maps of string to string.
 * With an empty table every lookup returns its input unchanged. update merges new entries,
 * overwriting equal keys and never removing any.
 */
package com.privotec.mobile.services;

import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

@Singleton
public class ArtifactsRoutingTable {

    @Inject JsonService jsonService;

    Map<String,String> table = new HashMap<String, String>();

    public Artifact getRouteForArtifact(Artifact artifact) {
        Artifact route = null;

        if( table.isEmpty() ) {
            route = artifact;
        } else {
            String newFqn = table.get(artifact.getFqn());
            if (newFqn != null) {
                // A mapped value that is not three colon-separated parts makes createFromFQN throw
                // here.
                route = Artifact.createFromFQN(newFqn);
            } else {
                route = artifact;
            }

        }

        return route;
    }

    public String getRouteForPath(String artifactResourcePath) {
        String route = null;
        if( table.isEmpty() ) {
            route = artifactResourcePath;
        } else {
            route = table.get(artifactResourcePath);

            if( route==null  ) {
                // With no exact match, the text before the first "/" is treated as an FQN and the
                // rest is kept; e.g. with {"a:b:1":"a:b:2"}, "a:b:1/img/x.png" becomes
                // "a:b:2/img/x.png".
                String fqn = artifactResourcePath;
                String resourcePath = null;

                if( fqn.contains("/") ) {
                    fqn = StringUtils.substringBefore(fqn, "/");
                    resourcePath = StringUtils.substringAfter(artifactResourcePath, "/");
                }

                route = table.get(fqn);
                if( route != null ) {
                    if (resourcePath != null) {
                        route = route + "/" + resourcePath;
                    }
                } else {
                    // No match for either form returns the path unchanged.
                    route = artifactResourcePath;
                }
            }
        }
        return route;
    }

    public void update(String routingTableData) {
        Type type = new TypeToken<Map<String, String>>() { }.getType();
        Map<String,String> newTable = jsonService.fromJson(routingTableData, type);
        table.putAll(newTable);
    }
}
