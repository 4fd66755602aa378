/*
 * Tests how PublisherSolrServerAdapter recovers from failures against a local Solr media core and
 * its sign-in server. The adapter is wired with a processException override that records each
 * exception before passing it on, so tests can count failed attempts. The tests cover login
 * results and cookies, login on first use, and which exceptions trigger a fresh login. They also
 * cover retries until the retry count is spent, rebuilding closed clients, and stopping at the
 * first non-Solr failure once exitOnError is set.
 */
package com.selmevia.publisher.common.solr;

import static com.selmevia.publisher.common.LocalSolr.PASSWORD;
import static com.selmevia.publisher.common.LocalSolr.USERNAME;
import static com.selmevia.publisher.common.LocalSolr.baseUrl;
import static com.selmevia.publisher.common.LocalSolr.doc;
import static com.selmevia.publisher.common.LocalSolr.wire;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.impl.HttpSolrServer.RemoteSolrException;
import org.apache.solr.client.solrj.impl.LBHttpSolrServer;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrException.ErrorCode;
import org.junit.Before;
import org.junit.Test;

public class PublisherSolrServerAdapterRecoveryTest {

    /**
     * Filled in arrival order by the processException override. JUnit creates a new test instance,
     * and so a new list, for each test.
     */
    private final List<Exception> handled = new ArrayList<Exception>();
    private PublisherSolrServerAdapter media;
    private String mediaUrl;

    @Before
    public void setUp() throws Exception {
        media = wire(new PublisherSolrServerAdapter() {
            @Override
            public void processException(Exception e) {
                handled.add(e);
                super.processException(e);
            }
        }, "media");
        // One committed document, a, so a query that recovers reports 1 found.
        media.add(doc("id", "a"));
        media.commit();
        mediaUrl = baseUrl() + "/media";
    }

    private static CookieStore cookies(PublisherSolrServerAdapter adapter) {
        // Reads the session cookies of the HTTP client inside the adapter's server. The cast
        // expects that client to be a DefaultHttpClient.
        return ((DefaultHttpClient) adapter.commonsHttpSolrServer.getHttpClient()).getCookieStore();
    }

    /**
     * The client is closed before it is handed out, so the first request through it fails and the
     * adapter's recovery path runs.
     */
    private CloseableHttpClient closedClient() throws Exception {
        CloseableHttpClient client = HttpClientBuilder.create().build();
        client.close();
        return client;
    }

    @Test
    public void loginAnswersWhetherTheSignInServerTookTheAccount() {
        // A good account leaves exactly one session cookie. A wrong password and a sign-in address
        // on port 1 both give false rather than throwing.
        assertTrue(media.login(USERNAME, PASSWORD));
        assertEquals(1, cookies(media).getCookies().size());
        assertFalse(media.login(USERNAME, "wrong"));
        media.setLoginUrl("http://localhost:1/las/login.htm");
        assertFalse(media.login(USERNAME, PASSWORD));
    }

    @Test
    public void firstUseLogsInWithTheSetAccountAndTriesAgainAfterAFailure() throws Exception {
        PublisherSolrServerAdapter fresh = new PublisherSolrServerAdapter();
        fresh.setCommonsHttpSolrServer(new HttpSolrServer(mediaUrl));
        fresh.setLoginUrl(media.getLoginUrl());
        fresh.setPassword("wrong");
        // The first getCommonsHttpSolrServer call logs in with the set account. With the wrong
        // password it stays unauthenticated, and the next call tries again with the corrected one.
        fresh.getCommonsHttpSolrServer();
        assertFalse(fresh.isAuthenticated());
        fresh.setPassword(PASSWORD);
        fresh.getCommonsHttpSolrServer();
        assertTrue(fresh.isAuthenticated());
        assertEquals(1, cookies(fresh).getCookies().size());
    }

    @Test
    public void authenticationErrorsLogInAgainAndOtherErrorsDoNot() {
        // Status 401, status 302, an Unauthorized SolrException cause and a Moved Temporarily
        // message are each handled as a lost session.
        Exception[] authErrors = { new RemoteSolrException(401, "denied", null),
            new RemoteSolrException(302, "found", null),
            new SolrServerException("x", new SolrException(ErrorCode.SERVER_ERROR, "Unauthorized")),
            new SolrServerException("Moved Temporarily") };
        for (Exception e : authErrors) {
            // Clearing the cookies first makes the single new cookie proof that processException
            // logged in again.
            cookies(media).clear();
            media.processException(e);
            assertEquals(e.toString(), 1, cookies(media).getCookies().size());
        }
        cookies(media).clear();
        // A bad request and an exception not from Solr leave the cookies empty, so neither causes
        // a login.
        media.processException(new SolrException(ErrorCode.BAD_REQUEST, "bad"));
        media.processException(new IllegalArgumentException("not Solr's"));
        assertEquals(0, cookies(media).getCookies().size());
    }

    @Test
    public void everyAttemptFailsThenTheOperationThrows() {
        // The malformed query id:( fails on each of 3 attempts. Each failure reaches
        // processException, and then the query throws a RuntimeException.
        media.setRetry(3);
        try {
            media.query(new SolrQuery("id:("));
            fail();
        } catch (RuntimeException e) {
            assertEquals(3, handled.size());
        }
    }

    @Test
    public void aClosedClientIsRebuiltAndTheNextAttemptSucceeds() throws Exception {
        // The first attempt fails on the closed client and is recorded once. The adapter then
        // builds a new server from the intercepted builder, so the retry finds document a and the
        // field holds a different object.
        HttpSolrServer closed = new HttpSolrServer(mediaUrl, closedClient());
        media.setCommonsHttpSolrServer(closed);
        media.setInterceptedHttpClientBuilder(HttpClientBuilder.create());
        assertEquals(1, media.query("*:*", null, null, false, 0, 10).getNumFound());
        assertEquals(1, handled.size());
        assertNotSame(closed, media.commonsHttpSolrServer);
    }

    @Test
    public void aClosedLoadBalancedServerIsRebuiltFromTheSolrServerUrls() throws Exception {
        // Here the closed client sits inside the load-balanced search server. The URL list set
        // next lets a replacement be built, and one recorded failure comes before the successful
        // query.
        media.setlBSearchSolrServer(new LBHttpSolrServer(closedClient(), mediaUrl));
        media.setSolrServerUrls(new String[] { mediaUrl });
        media.setInterceptedHttpClientBuilder(HttpClientBuilder.create());
        assertEquals(1, media.query("*:*", null, null, false, 0, 10).getNumFound());
        assertEquals(1, handled.size());
    }

    @Test
    public void exitOnErrorEndsAtTheFirstFailureThatIsNotSolrs() throws Exception {
        // Writes go to the indexing server, which here has a closed client. Without exitOnError,
        // add returns null after two recorded failures.
        media.setIndexingSolrServer(new HttpSolrServer(mediaUrl, closedClient()));
        assertNull(media.add(doc("id", "b")));
        assertEquals(2, handled.size());
        // With exitOnError set, add throws at the first failure, adding one more recorded
        // exception for 3 in all.
        media.setExitOnError(true);
        try {
            media.add(doc("id", "b"));
            fail();
        } catch (RuntimeException e) {
            assertEquals(3, handled.size());
        }
    }
}
