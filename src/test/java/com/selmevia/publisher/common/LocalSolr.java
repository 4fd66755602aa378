/*
 * Lets tests and the example run against a live Solr and sign-in server. baseUrl starts both
 * servers once per JVM and every other helper calls it first, so the first test to call it pays
 * the start-up cost. wire points an adapter at a core with the login settings, then empties that
 * core, so each test begins from nothing. fill and doc build documents from alternating names and
 * values. main starts separate servers on fixed ports and blocks until the process is killed.
 */
package com.selmevia.publisher.common;

import com.selmevia.publisher.common.domain.SolrObject;
import com.selmevia.publisher.common.solr.PublisherSolrServerAdapter;

import java.nio.file.Files;

import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.common.SolrInputDocument;

import signin.SignInServer;

/**
 * Starts the real Solr 4.7.2 in-process with the shipped home (solr/), and the sign-in stand-in:
 * for the tests once per run on free ports; from main on -Dsolr.port (8983) and -Dlogin.port
 * (8180), with the account -Dlogin.username / -Dlogin.password (demo / demo).
 */
public class LocalSolr {

    public static final String USERNAME = "publisher";
    public static final String PASSWORD = "secret";

    private static JettySolrRunner solr = null;
    private static SignInServer signIn = null;

    /**
     * Synchronized so that tests calling it at the same time cannot start two servers; the null
     * check makes every later call only return the URL.
     */
    public static synchronized String baseUrl() throws Exception {
        if (solr == null) {
            // The data directory is set to a fresh temporary folder before start, so no run reads
            // an earlier run's index.
            System.setProperty("solr.data.dir", Files.createTempDirectory("solr-data").toString());
            // Port 0 lets the system pick a free port, which getLocalPort then reads back for the
            // URL.
            solr = new JettySolrRunner("solr", "/solr", 0);
            solr.start();
            signIn = SignInServer.start(0, USERNAME, PASSWORD);
        }
        return "http://localhost:" + solr.getLocalPort() + "/solr";
    }

    public static String loginUrl() throws Exception {
        // Called only for its side effect of starting the servers; otherwise signIn would still be
        // null on a first call.
        baseUrl();
        return signIn.loginUrl();
    }

    public static PublisherSolrServerAdapter adapter(String core) throws Exception {
        return wire(new PublisherSolrServerAdapter(), core);
    }

    /** Wires an adapter as a caller does, and empties its core. */
    public static <A extends PublisherSolrServerAdapter> A wire(A adapter, String core) throws Exception {
        adapter.setCommonsHttpSolrServer(new HttpSolrServer(baseUrl() + "/" + core));
        adapter.setLoginUrl(loginUrl());
        adapter.setUsername(USERNAME);
        adapter.setPassword(PASSWORD);
        // Deleting every document and committing leaves the core empty before the adapter is
        // handed out.
        adapter.deleteByQuery("*:*");
        adapter.commit();
        return adapter;
    }

    /** Adds field names and values, in turn, to an object. */
    public static <T extends SolrObject> T fill(T object, String... namesAndValues) {
        // Reads names at even indexes and values at odd ones; an odd count throws at the last
        // name, as i + 1 is out of bounds.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            object.addField(namesAndValues[i], namesAndValues[i + 1]);
        }
        return object;
    }

    public static SolrInputDocument doc(String... namesAndValues) {
        return fill(new SolrObject(), namesAndValues).getSolrInputDocument();
    }

    public static void main(String[] args) throws Exception {
        JettySolrRunner runner = new JettySolrRunner("solr", "/solr", Integer.getInteger("solr.port", 8983));
        runner.start();
        SignInServer login = SignInServer.start(Integer.getInteger("login.port", 8180),
                System.getProperty("login.username", "demo"), System.getProperty("login.password", "demo"));
        System.out.println("Solr: http://localhost:" + runner.getLocalPort() + "/solr (cores media, annotations)");
        System.out.println("Sign-in stand-in: " + login.loginUrl());
        // Joining the current thread never returns, so the servers run until the process is
        // stopped.
        Thread.currentThread().join();
    }
}
