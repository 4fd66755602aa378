package com.selmevia.publisher.common.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Logs in at loginUrl through the given HttpClient, so the session the client keeps serves its
 * later requests.
 */
public class PublisherLogin implements CommonsPublisherLogin {
    protected Log logger = LogFactory.getLog(getClass());

    private String loginUrl = null;
    private HttpClient httpClient = null;

    public PublisherLogin(String loginUrl, HttpClient httpClient) {
        this.loginUrl = loginUrl;
        this.httpClient = httpClient;
    }

    /**
     * Posts the user name and password as a form. True only when the server answers 200; a
     * failure of any kind answers false.
     */
    @Override
    public boolean login(String username, String password) {
        try {
            List<NameValuePair> form = new ArrayList<NameValuePair>();
            form.add(new BasicNameValuePair("username", username));
            form.add(new BasicNameValuePair("password", password));
            HttpPost post = new HttpPost(loginUrl);
            post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));

            HttpResponse response = httpClient.execute(post);
            EntityUtils.consume(response.getEntity());
            int status = response.getStatusLine().getStatusCode();
            logger.debug("login(..): " + loginUrl + " answered " + status);
            return status == HttpStatus.SC_OK;
        } catch (Exception e) {
            logger.warn("login(..): failed at " + loginUrl + ": " + e);
            return false;
        }
    }
}
