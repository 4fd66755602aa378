/*
 * A user known by a numeric id, usable as a search's Authenticable.
 */
package com.selmevia.insight.core.domain;

public class User implements Authenticable {

    private long id;

    public User(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
