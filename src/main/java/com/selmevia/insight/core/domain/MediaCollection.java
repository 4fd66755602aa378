/*
 * Holds the numeric id of a media collection, fixed at construction.
 */
package com.selmevia.insight.core.domain;

public class MediaCollection {

    private long id;

    public MediaCollection(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
