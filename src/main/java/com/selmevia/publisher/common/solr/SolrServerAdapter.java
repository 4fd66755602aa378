/*
 * Declares the Solr access contract for the publisher: reaching and replacing the underlying HTTP
 * server, tracking a login session against a login URL, recovering from failures through
 * processException, and adding, querying and deleting documents. The query overloads range from a
 * simple field search to a spatial, shard-aware search, a lookup by document ids and a raw
 * SolrQuery.
 */
package com.selmevia.publisher.common.solr;

import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;

public interface SolrServerAdapter {

    /**
     * In PublisherSolrServerAdapter this logs in first when the adapter is not yet authenticated.
     */
    public HttpSolrServer getCommonsHttpSolrServer();

    public void setCommonsHttpSolrServer(HttpSolrServer commonsHttpSolrServer);

    public boolean isAuthenticated();

    public void setAuthenticated(boolean isAuthenticated);

    public boolean login(String username, String password);

    public String getLoginUrl();

    public void setLoginUrl(String url);

    /**
     * try to re-login if session expires
     *
     * @param e
     */
    public void processException(Exception e);

    /**
     * Add an item into solr
     *
     */
    public UpdateResponse add(SolrInputDocument sdoc);

    /**
     * simple field search
     *
     */
    public SolrDocumentList query(String queryStr, List<String> responseFields, List<String> sortFields,
        boolean reverse, int offset, int maximumNumberOfDocuments);

    /**
     * query with filter query
     */
    public SolrDocumentList query(String queryStr, String filterQuery, List<String> responseFields,
        List<String> sortFields, boolean reverse, int offset, int maximumNumberOfDocuments);

    /**
     * useShards decides whether the configured shards parameter is added; the shorter overloads
     * pass true.
     */
    public SolrDocumentList query(String queryStr, String filterQuery,
        List<String> responseFields, List<String> sortFields,
        boolean reverse, int offset, int maximumNumberOfDocuments, boolean useShards);

    /**
     * simple field/spatial field search
     *
     */
    public SolrDocumentList query(String queryStr, String filterQuery,
        ModifiableSolrParams spatialParams, List<String> responseFields, List<String> sortFields, boolean reverse,
        int offset, int maximumNumberOfDocuments, boolean useShard);

    /**
     * call by id
     *
     */
    public List<SolrDocument> query(String[] docIds, int offset, int maximumNumberOfDocuments);

    /**
     * generic query
     *
     */
    public QueryResponse query(SolrQuery query);

    /**
     * In PublisherSolrServerAdapter null ids are removed from the given list in place, and failure
     * after all attempts throws a RuntimeException.
     */
    public void deleteById(List<String> id);

    /**
     * q is a Solr query string, and every document it matches is deleted.
     */
    public UpdateResponse deleteByQuery(String q);

}
