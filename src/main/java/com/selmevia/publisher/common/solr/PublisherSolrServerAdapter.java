/*
 * Wraps SolrJ HTTP servers behind one adapter that retries each Solr operation and recovers a lost
 * login session between attempts. Queries go to the load-balanced search server when one is set,
 * and writes go to the indexing server when one is set; otherwise both fall back to the main
 * server, whose first access triggers a login. Each operation loops up to retry times and hands
 * every failure to processException, which logs in again, rebuilds the main and load-balanced
 * servers on a fresh client, or just logs. Servers are looked up again on each attempt, so a
 * rebuild or re-login applies to the next attempt.
 */
package com.selmevia.publisher.common.solr;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.selmevia.publisher.common.http.CommonsPublisherLogin;
import com.selmevia.publisher.common.http.PublisherLogin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.impl.LBHttpSolrServer;
import org.apache.solr.client.solrj.impl.XMLResponseParser;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;

public class PublisherSolrServerAdapter implements SolrServerAdapter {
    protected Log logger = LogFactory.getLog(getClass());

    /**
     * Main server: used for login, as the fallback target for queries and writes, and as the
     * source of the base URL when servers are rebuilt.
     */
    protected HttpSolrServer commonsHttpSolrServer = null;
    /**
     * Preferred target for query(SolrQuery, ...); it is replaced on rebuild only when
     * solrServerUrls is also set.
     */
    protected LBHttpSolrServer lBSearchSolrServer = null;
    /**
     * Preferred target for add, batchAdd, commit and both deletes; buildBasicAuthSolrServers never
     * replaces it.
     */
    protected HttpSolrServer indexingSolrServer = null;
    /**
     * Set only by getCommonsHttpSolrServer and setAuthenticated; re-logins made from
     * processException leave it unchanged.
     */
    protected boolean isAuthenticated = false;
    protected String loginUrl = "http://localhost:8180/las/login.htm";
    /**
     * Total number of attempts per operation, not extra retries: with 2 the loop body runs for num
     * 1 and 2, and with 0 or less it never runs and the operation ends without a response.
     */
    protected int retry = 2;
    protected static final int COMMIT_WITHIN_MILLISECONDS = 1000;
    protected CommonsPublisherLogin publisherLogin = null;
    protected String shards = null;
    /**
     * When true, add also throws after its attempts are used up, and processException rethrows
     * non-Solr exceptions, which ends the caller's retry loop at once.
     */
    protected boolean exitOnError = false;

    /**
     * Static, so credentials set on any instance are shared by every instance and used by the
     * no-argument login().
     */
    private static String username = null;
    private static String password = null;
    /**
     * Sent as commitWithin on add and batchAdd, so Solr commits those documents within this many
     * milliseconds without an explicit commit(); the default is 1000.
     */
    private int commitWithinMilli = COMMIT_WITHIN_MILLISECONDS;
    /**
     * Source of new clients for rebuilt servers; while it is null, a rebuild leaves every server
     * as it is.
     */
    private HttpClientBuilder interceptedHttpClientBuilder;
    /**
     * URLs for a rebuilt load-balanced server; without them the existing load-balanced server is
     * kept.
     */
    private String[] solrServerUrls;

    /**
     * this is a hack to re-create the basic-auth httpclient and subsequent solr
     * servers
     *
     */
    private HttpClient buildPreemptiveAuthHttpClient() {
        logger.warn("rebuilding preemptiveAuthHttpClient");
        // Each call builds a new client; null means no builder was injected, and the caller then
        // skips the rebuild.
        if (interceptedHttpClientBuilder != null) { return interceptedHttpClientBuilder.build(); }
        return null;
    }

    /**
     * Moves the main server and, if configured, the load-balanced server onto one new client, then
     * closes the main server's old client; synchronized so two rebuilds do not run at once.
     */
    private synchronized void buildBasicAuthSolrServers() {
        logger.warn("rebuilding Solr servers");
        boolean isReplaced = false;

        HttpClient client = buildPreemptiveAuthHttpClient();
        if (client != null) {
            // The base URL and old client are read before the swap, so the new server targets the
            // same URL and the old client can still be closed afterwards.
            String baseUrl = commonsHttpSolrServer.getBaseURL();
            HttpClient oldClient = commonsHttpSolrServer.getHttpClient();

            HttpSolrServer newServer = new HttpSolrServer(baseUrl, client,
                new XMLResponseParser());
            if (newServer != null) {
                commonsHttpSolrServer = newServer;
                logger.warn("new commonsHttpSolrServer created");
                isReplaced = true;
            }

            if (solrServerUrls != null && lBSearchSolrServer != null) {
                // The load-balanced server shares the same new client as the main server.
                lBSearchSolrServer = new LBHttpSolrServer(client, new XMLResponseParser(),
                    solrServerUrls);
                logger.warn("new lBSearchSolrServer created");
            }

            // The old client is closed only after the main server has been replaced, so the main
            // server is not left on a closed client.
            if (isReplaced && oldClient != null && oldClient instanceof CloseableHttpClient) {
                try {
                    ((CloseableHttpClient) oldClient).close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public HttpSolrServer getCommonsHttpSolrServer() {
        // Logs in lazily on first use; a failed login leaves the flag false, so the next call
        // tries again.
        if (!isAuthenticated) {
            isAuthenticated = login();
        }
        return commonsHttpSolrServer;
    }

    @Override
    public void setCommonsHttpSolrServer(HttpSolrServer commonsHttpSolrServer) {
        this.commonsHttpSolrServer = commonsHttpSolrServer;
    }

    @Override
    public boolean isAuthenticated() {
        return isAuthenticated;
    }

    @Override
    public void setAuthenticated(boolean isAuthenticated) {
        this.isAuthenticated = isAuthenticated;
    }

    public void init() {

    }

    public boolean login() {
        // Uses the static credentials from setUsername and setPassword, which are null until set.
        return login(username, password);
    }

    @Override
    public boolean login(String username, String password) {
        // Login goes through the main server's own HttpClient, the same client its Solr requests
        // use.
        HttpClient client = commonsHttpSolrServer.getHttpClient();
        PublisherLogin login = new PublisherLogin(loginUrl, client);
        return login.login(username, password);
    }

    @Override
    public void processException(Exception e) {
        // Only Solr exceptions are checked for session expiry; anything else is printed and, with
        // exitOnError, rethrown.
        if (e instanceof SolrException || e instanceof SolrServerException) {
            String msg = e.getMessage();
            Throwable t = e.getCause();
            SolrException se = null;
            String solrMsg = null;
            // A SolrServerException caused by IllegalStateException first triggers a rebuild of
            // the servers on a fresh client; the expiry check below still runs afterwards.
            if (t != null && e instanceof SolrServerException
                && t instanceof IllegalStateException) {
                solrMsg = t.getMessage();
                buildBasicAuthSolrServers();
            } else if (t != null && t instanceof SolrException) {
                se = (SolrException) t;
                solrMsg = se.getMessage();
            } else if (t == null && e instanceof SolrException) {
                se = (SolrException) e;
                solrMsg = se.getMessage();
            }

            // Expiry is recognised by status 302 or 401, or by the text Moved Temporarily or
            // Unauthorized in either message; for example a SolrException with code 401 and no
            // cause leads to login().
            if ((msg != null && msg.contains("Moved Temporarily")) || (se != null && (se.code() == HttpStatus.SC_MOVED_TEMPORARILY || se.code() == HttpStatus.SC_UNAUTHORIZED))
                || (solrMsg != null && (solrMsg.contains("Moved Temporarily") || solrMsg.contains("Unauthorized")))) {
                logger.warn("Auth session expired. need to re-login.");
                // The login result is ignored and isAuthenticated stays as it was; the caller's
                // next attempt simply runs on whatever session results.
                login();
            } else {
                logger.error("Solr Exception ", e);
            }
        } else {
            e.printStackTrace();
            if (exitOnError) {
                // Thrown from inside the caller's catch block, so it leaves the retry loop
                // immediately.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public UpdateResponse add(SolrInputDocument sdoc) {
        UpdateResponse response = null;
        Exception exception = null;
        int num = 0;
        while (num++ < retry) {
            try {
                // Looked up on every attempt, so a server replaced by processException is used on
                // the next try.
                HttpSolrServer indexingSolrServer = getIndexingSolrServer();
                if (indexingSolrServer == null) {
                    indexingSolrServer = getCommonsHttpSolrServer();
                }

                UpdateRequest up = new UpdateRequest();
                up.add(sdoc);
                logger.debug("setCommitWithin(..): " + commitWithinMilli);
                up.setCommitWithin(commitWithinMilli);
                response = up.process(indexingSolrServer);

                logger.debug("add(..): response status = " + response.getStatus());
                break; // finish
            } catch (Exception e) {
                exception = e;
                processException(e);
            }
        }

        // Unlike commit and the deletes, add returns null after every attempt fails unless
        // exitOnError is set.
        if (exitOnError && response == null && exception != null) {
            throw new RuntimeException(exception);
        } else {
            return response;
        }
    }

    public UpdateResponse commit() {
        UpdateResponse response = null;
        Exception exception = null;
        int num = 0;
        while (num++ < retry) {
            try {

                HttpSolrServer indexingSolrServer = getIndexingSolrServer();
                if (indexingSolrServer == null) {
                    indexingSolrServer = getCommonsHttpSolrServer();
                }
                // Explicit commit of everything pending on the indexing server, independent of
                // commitWithin.
                response = indexingSolrServer.commit();

                logger.warn("commit(): committed. response status = " + response.getStatus());
                break; // finish
            } catch (Exception e) {
                exception = e;
                processException(e);
            }
        }
        // Throws after every attempt fails; returns null only when retry is 0 or less and nothing
        // ran.
        if (response == null && exception != null) {
            throw new RuntimeException(exception);
        } else {
            return response;
        }
    }

    @Override
    public SolrDocumentList query(String queryStr, List<String> responseFields,
        List<String> sortFields, boolean reverse, int offset, int maximumNumberOfDocuments) {
        // Delegates with no filter query; the chain ends in the spatial overload with shards
        // enabled.
        return query(queryStr, null, responseFields, sortFields, reverse, offset,
            maximumNumberOfDocuments);
    }

    @Override
    public SolrDocumentList query(String queryStr, String filterQuery, List<String> responseFields,
        List<String> sortFields, boolean reverse, int offset, int maximumNumberOfDocuments) {
        // use shards by default
        return query(queryStr, filterQuery, responseFields, sortFields, reverse, offset,
            maximumNumberOfDocuments, true);
    }

    @Override
    public SolrDocumentList query(String queryStr, String filterQuery, List<String> responseFields,
        List<String> sortFields, boolean reverse, int offset, int maximumNumberOfDocuments,
        boolean useShards) {
        // Passes null spatialParams and keeps the caller's useShards choice.
        return query(queryStr, filterQuery, null, responseFields, sortFields, reverse, offset,
            maximumNumberOfDocuments, useShards);
    }

    @Override
    public SolrDocumentList query(String queryStr, String filterQuery,
        ModifiableSolrParams spatialParams, List<String> responseFields, List<String> sortFields,
        boolean reverse, int offset, int maximumNumberOfDocuments, boolean useShards) {
        SolrDocumentList sdList = null;
        QueryResponse response = null;
        Exception exception = null;

        SolrQuery query = new SolrQuery();
        if (filterQuery != null) {
            query.addFilterQuery(filterQuery);
        }

        if (spatialParams != null) {
            query.set("spatial", true);
            query.add(spatialParams);
        }

        if (responseFields != null) {
            for (String responseFieldName : responseFields) {
                query.addField(responseFieldName);
            }
        }

        query.setQuery(queryStr);
        query.setStart(offset);
        // A value of 0 or less leaves rows unset, so Solr's own default row count applies.
        if (maximumNumberOfDocuments > 0) {
            query.setRows(maximumNumberOfDocuments);
        }

        if (sortFields != null) {
            for (String f : sortFields) {
                // reverse applies to every sort field alike: sortFields [date, title] with reverse
                // true gives date desc then title desc, and list order sets sort priority.
                if (reverse) {
                    query.addSort(f, SolrQuery.ORDER.desc);
                } else {
                    query.addSort(f, SolrQuery.ORDER.asc);
                }
            }
        }

        response = query(query, useShards);
        logger.debug("query response =  " + response);
        // query(SolrQuery, boolean) already throws when its attempts fail, so a null response
        // reaches here only when retry is 0 or less, with exception still null.
        if (response == null) {
            throw new RuntimeException(exception);
        }

        // getResults holds the requested page, while getNumFound is the total match count, not the
        // page size.
        sdList = response.getResults();
        if (logger.isDebugEnabled()) {
            long numFound = sdList.getNumFound();
            logger.debug("found the number of documents: " + numFound);
        }
        return sdList;
    }

    @Override
    public QueryResponse query(SolrQuery query) {
        // use shards by default
        return query(query, true);
    }

    public QueryResponse query(SolrQuery query, boolean useShards) {
        return query(query, useShards, false);
    }

    /**
     * Shared query path for every query overload and facetQuery; all retry and failure handling
     * for reads lives here.
     */
    public QueryResponse query(SolrQuery query, boolean useShards, boolean useGet) {
        logger.debug("query(): query = " + query.toString());
        QueryResponse response = null;
        Exception exception = null;

        // use shard or not
        if (useShards && StringUtils.isNotBlank(shards)) {
            query.set("shards", shards);
        }

        int num = 0;
        while (num++ < retry) {
            try {
                // prefer the load-balanced search server when configured. Looked up on every
                // attempt, so servers rebuilt by processException are used by the next attempt.
                SolrServer server = getlBSearchSolrServer();
                if (server == null) {
                    server = getCommonsHttpSolrServer();
                }
                // num was already incremented by the loop test, so num 2 is the first retry.
                if (num > 1) {
                    logger.warn("query(..): Retry #" + (num - 1));
                }
                logger.debug("query(..): sends a query to solr and waiting: query =  " + query);
                response = server.query(query,
                    useGet ? SolrRequest.METHOD.GET : SolrRequest.METHOD.POST);
                logger.debug("query(..): solrj response = " + response);

                break; // finish
            } catch (Exception e) {
                logger.error("query(): " + query, e);
                exception = e;
                processException(e);
            }
        }

        // Earlier failures were only logged and passed to processException; the last exception is
        // wrapped and thrown here.
        if (response == null && exception != null) {
            logger.error("query(..): message = " + exception.getMessage() + " query: " + (query
                != null ?
                query : ": Check the URL and the server: "
                    + commonsHttpSolrServer.getBaseURL()));
            throw new RuntimeException(exception);
        }
        return response;
    }

    @Override
    public List<SolrDocument> query(String[] docIds, int offset, int maximumNumberOfDocuments) {
        List<SolrDocument> solrDocs = new ArrayList<SolrDocument>();
        if (docIds != null && docIds.length > 0) {

            // The window is docIds from offset up to offset plus maximumNumberOfDocuments, clipped
            // to the array: 5 ids with offset 2 and maximum 10 give end 5 and fetch ids 2, 3 and
            // 4.
            int i = offset;
            int end = offset + maximumNumberOfDocuments;
            if (end > docIds.length) {
                end = docIds.length;
            }

            for (; i < end; i++) {
                SolrQuery query = new SolrQuery();
                // Escapes each tilde so the id is read literally in the id: query; a~b is sent as
                // id:a\~b.
                String id = docIds[i].replaceAll("\\~", "\\\\~");
                query.setQuery("id:" + id);
                // One request per id with shards on by default; a failed request throws and
                // abandons the ids not yet fetched.
                QueryResponse rsp = query(query);
                if (rsp != null) {
                    SolrDocumentList docs = rsp.getResults();
                    if (docs.size() > 0) {
                        // Only the first match per id is kept and ids with no match are skipped,
                        // so the result can be shorter than the window.
                        SolrDocument d = docs.get(0);
                        if (d != null) {
                            solrDocs.add(d);
                        }
                    }
                }
            }
        }

        return solrDocs;
    }

    @Override
    public void deleteById(List<String> idList) {
        UpdateResponse response = null;
        Exception exception = null;

        int num = 0;
        // Null ids are removed from the caller's list in place, before any request is sent.
        Iterables.removeIf(idList, Predicates.isNull());

        while (num++ < retry) {
            try {
                HttpSolrServer indexingSolrServer = getIndexingSolrServer();
                if (indexingSolrServer == null) {
                    indexingSolrServer = getCommonsHttpSolrServer();
                }

                response = indexingSolrServer.deleteById(idList);

                logger.warn("deleteById(..): response status = " + response.getStatus());
                break; // finish
            } catch (Exception e) {
                logger.error("deleteById(): Failed to delete", e);
                exception = e;
                processException(e);
            }
        }
        // Throws after every attempt fails; on success nothing is returned.
        if (response == null && exception != null) {
            throw new RuntimeException(exception);
        }
    }

    public UpdateResponse batchAdd(List<SolrInputDocument> sdocs) {
        UpdateResponse response = null;
        Exception exception = null;
        int num = 0;

        while (num++ < retry) {
            try {
                HttpSolrServer indexingSolrServer = getIndexingSolrServer();
                if (indexingSolrServer == null) {
                    indexingSolrServer = getCommonsHttpSolrServer();
                }

                UpdateRequest up = new UpdateRequest();
                // All documents go in one update request, so a failure retries the whole batch.
                up.add(sdocs);
                logger.warn("setCommitWithin(..): " + commitWithinMilli);
                up.setCommitWithin(commitWithinMilli);
                response = up.process(indexingSolrServer);

                logger.debug("batchAdd(..): response status = " + response.getStatus());
                break; // finish
            } catch (Exception e) {
                exception = e;
                // Every document of the batch is logged at error level on each failed attempt.
                if (sdocs != null) {
                    logger.error("Number of documents: " + sdocs.size());
                    int count = 0;
                    for (SolrInputDocument sdoc : sdocs) {
                        logger.error("Document #" + (++count) + ":\n" + sdoc);
                    }
                }
                processException(e);
            }
        }

        // Unlike add, failure throws whatever exitOnError says.
        if (response == null && exception != null) {
            throw new RuntimeException(exception);
        } else {
            return response;
        }
    }

    @Override
    public UpdateResponse deleteByQuery(String queryStr) {
        logger.debug("deleteByQuery(): queryStr = " + queryStr);
        UpdateResponse response = null;
        Exception exception = null;
        int num = 0;

        while (num++ < retry) {
            try {
                if (num > 1) {
                    logger.warn("deleteByQuery(..): Retry #" + (num - 1));
                }
                logger.debug("deleteByQuery(..): sends a query to solr and waiting: query =  "
                    + queryStr);
                HttpSolrServer indexingSolrServer = getIndexingSolrServer();
                if (indexingSolrServer == null) {
                    indexingSolrServer = getCommonsHttpSolrServer();
                }
                response = indexingSolrServer.deleteByQuery(queryStr);
                logger.debug("deleteByQuery(..): solrj response = " + response);

                break; // finish
            } catch (Exception e) {
                exception = e;
                processException(e);
            }
        }

        // The message names the main server's URL even when the indexing server was the target.
        if (response == null && exception != null) {
            logger.error("deleteByQuery(..): message = " + exception.getMessage()
                + ": Check the URL and the server: " + commonsHttpSolrServer.getBaseURL());
            throw new RuntimeException(exception);
        }

        return response;
    }

    /**
     * Runs a faceted query with the same filter and spatial handling as the document query and
     * returns only the facet fields.
     */
    public List<FacetField> facetQuery(String queryStr, String filterQuery,
        ModifiableSolrParams spatialParams, ModifiableSolrParams facetParams, int rows) {

        List<FacetField> facets = null;
        QueryResponse response = null;
        Exception exception = null;

        SolrQuery query = new SolrQuery();
        if (filterQuery != null) {
            query.addFilterQuery(filterQuery);
        }

        if (spatialParams != null) {
            query.set("spatial", true);
            query.add(spatialParams);
        }

        if (facetParams != null) {
            // facet=true is set here, so facetParams only needs the facet fields and their
            // options.
            query.set("facet", true);
            query.add(facetParams);
        }

        query.setQuery(queryStr);
        // rows is used as given, even 0, so a caller can ask for facet counts without any
        // documents.
        query.setRows(rows);
        // Shards are not used for facet queries, whatever the shards setting.
        response = query(query, false);
        logger.debug("query response =  " + response);
        if (response == null) {
            throw new RuntimeException(exception);
        }

        facets = response.getFacetFields();
        if (logger.isDebugEnabled()) {
            // Counts facet fields rather than documents, with 0 when no facet fields come back.
            long numFound = facets == null ? 0 : facets.size();
            logger.debug("found the number of documents: " + numFound);
        }
        return facets;
    }

    @Override
    public String getLoginUrl() {
        return loginUrl;
    }

    @Override
    public void setLoginUrl(String url) {
        this.loginUrl = url;
    }

    public void setUsername(String u) {
        // Writes the static field, so it changes the credentials of every instance.
        PublisherSolrServerAdapter.username = u;
    }

    public void setPassword(String p) {
        PublisherSolrServerAdapter.password = p;
    }

    public int getRetry() {
        return retry;
    }

    public void setRetry(int i) {
        this.retry = i;
    }

    public void setShards(String shards) {
        this.shards = shards;
    }

    public void setCommitWithinMilli(int commitWithinMilli) {
        this.commitWithinMilli = commitWithinMilli;
    }

    public void setExitOnError(boolean exitOnError) {
        this.exitOnError = exitOnError;
    }

    public void setlBSearchSolrServer(LBHttpSolrServer lBSearchSolrServer) {
        this.lBSearchSolrServer = lBSearchSolrServer;
    }

    public LBHttpSolrServer getlBSearchSolrServer() {
        return lBSearchSolrServer;
    }

    public void setIndexingSolrServer(HttpSolrServer indexingSolrServer) {
        this.indexingSolrServer = indexingSolrServer;
    }

    public HttpSolrServer getIndexingSolrServer() {
        return indexingSolrServer;
    }

    public void setInterceptedHttpClientBuilder(HttpClientBuilder interceptedHttpClientBuilder) {
        this.interceptedHttpClientBuilder = interceptedHttpClientBuilder;
    }

    public void setSolrServerUrls(String[] solrServerUrls) {
        this.solrServerUrls = solrServerUrls;
    }

}
