package com.selmevia.publisher.common.http;

/**
 * A login to the sign-in server in front of Solr.
 */
public interface CommonsPublisherLogin {

    public boolean login(String username, String password);
}
