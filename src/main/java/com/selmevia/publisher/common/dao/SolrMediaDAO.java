/*
 * Reads, counts and deletes PublisherMedia records in Solr, building query strings from escaped
 * values and copying result documents into media objects through prepareSerialization. Lookups and
 * deletes by uri split large lists into chunks, so each query has a bounded number of OR clauses.
 * The facetsQuery overloads all lead to one method that builds a zero-row facet query and passes
 * it to getFacetResponseFromCache. That method answers from a lazily built Guava cache keyed on
 * the query text and otherwise queries the adapter. Deletes commit at once through the inherited
 * commitTransaction.
 */
package com.selmevia.publisher.common.dao;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.common.solr.PublisherSolrServerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.ListUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.params.FacetParams;

public class SolrMediaDAO extends SolrDAO<PublisherMedia, Long> implements MediaDAO {

   /**
    * Volatile so that the null check in getFacetResponseFromCache sees a cache that
    * initializeCache built on another thread. It holds at most 100 responses, each dropped seven
    * days after it was written.
    */
   protected volatile Cache<String, QueryResponse> facetResponseCache = null;

   /**
    * Controls only writes to the cache. Reads still consult it, so while this is false the cache
    * stays empty and every facet query goes to Solr.
    */
   protected boolean facetCacheEnabled = false;

   private synchronized void initializeCache() {
      // Checks again under the lock, so two threads that both saw null build only one cache.
      if (this.facetResponseCache != null) return;
      final CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
      builder.maximumSize(100).expireAfterWrite(7, TimeUnit.DAYS);
      this.facetResponseCache = builder.build();
   }

   private void addToFacetResponseCache(String cachedQuery, QueryResponse queryResponse) {
      if (facetCacheEnabled) {
         facetResponseCache.put(cachedQuery, queryResponse);
      }
   }

   private QueryResponse getFacetResponseFromCache(SolrQuery query,
         PublisherSolrServerAdapter solrServerAdapter) {
      if (this.facetResponseCache == null) {
         initializeCache();
      }

      // The query's string form is the key, so queries that differ in any parameter, such as
      // prefix or limit, get separate entries.
      String cachedQuery = query.toString();
      QueryResponse queryResponse = this.facetResponseCache.getIfPresent(cachedQuery);
      if (queryResponse == null) {
         queryResponse = solrServerAdapter.query(query);
         addToFacetResponseCache(cachedQuery, queryResponse);
      }

      return queryResponse;
   }

   @Override
   public PublisherMedia findByPrimaryKey(Long id) {
      return null;
   }

   @Override
   public PublisherMedia findByMediaId(String mediaId) {
      PublisherMedia publisherMedia = null;
      SolrQuery query = new SolrQuery();

      // id_sortable holds the media id; escaping stops characters such as ':' in the id from being
      // read as query syntax.
      String queryStr = "id_sortable:" + ClientUtils.escapeQueryChars(mediaId);
      query.setQuery(queryStr);

      try {
         QueryResponse rsp = solrServerAdapter.query(query);
         SolrDocumentList docs = rsp.getResults();
         // Only the first match is used. With no match, or when the query throws (which is
         // logged), null is returned.
         if (docs != null && docs.size() > 0) {
            SolrDocument sDoc = docs.get(0);
            publisherMedia = new PublisherMedia();
            prepareSerialization(publisherMedia, sDoc);
         }
      } catch (Exception e) {
         logger.error("Solr Query failed", e);
      }

      return publisherMedia;
   }

   @Override
   public List<PublisherMedia> findByUriList(List<String> uriList, int rows) {
      return findByUriList(uriList, rows, 1000);
   }

   public List<PublisherMedia> findByUriList(List<String> uriList, int rows, int maxClauseCount) {

      List<PublisherMedia> pms = new ArrayList<PublisherMedia>();

      // Example: 2500 uris with the default 1000 give three queries of 1000, 1000 and 500 OR
      // clauses, and their results are joined in partition order.
      List<List<String>> uriLists = ListUtils.partition(uriList, maxClauseCount);
      logger.debug("uriList.size(): " + uriList.size() + " # of partitiions: " + uriLists.size());

      for (List<String> _uriList : uriLists) {
         List<PublisherMedia> pmList = _findByUriList(_uriList, rows);
         if (pmList != null) {
            pms.addAll(pmList);
         }
      }
      logger.debug("Total pms: " + pms.size());

      return pms;
   }


   private List<PublisherMedia> _findByUriList(List<String> uriList, int rows) {

      long startTime = System.currentTimeMillis();

      List<PublisherMedia> pms = new ArrayList<PublisherMedia>();

      if (uriList == null || uriList.size() == 0) return pms;

      SolrQuery query = new SolrQuery();
      String queryStr = "";
      int i = 0;
      for (String uri : uriList) {
         if (i > 0) {
            queryStr += " OR ";
         }

         queryStr += "uri:" + ClientUtils.escapeQueryChars(uri);
         i++;
      }

      query.setQuery(queryStr);

      // A rows value of zero or less keeps Solr's own default row count, so a chunk may return
      // fewer documents than it matched.
      if (rows > 0) {
         query.setRows(rows);
      }

      QueryResponse rsp = solrServerAdapter.query(query);

      SolrDocumentList docs = rsp.getResults();
      if (docs != null && docs.size() > 0) {

         for (SolrDocument sDoc : docs) {
            PublisherMedia pm = new PublisherMedia();
            prepareSerialization(pm, sDoc);
            pms.add(pm);
         }
      }
      logger.info("findByUri():" + (System.currentTimeMillis() - startTime) + "ms #ofDocs:"
            + docs.size() + " uriList:" + uriList.size());
      return pms;
   }

   @Override
   public List<PublisherMedia> findByCollectionId(String collectionId) {
      PublisherMedia publisherMedia = null;
      List<PublisherMedia> foundMedia = new ArrayList<PublisherMedia>();
      final int ROW_NUM = 1000;
      String queryStr = "mediaCollectionId_sortable:" + ClientUtils.escapeQueryChars(collectionId);

      // Pages through the matches 1000 at a time and fetches only the id field, so each returned
      // media holds just its id, if prepareSerialization accepts that field.
      int offset = 0;
      boolean hasMore = true;
      while(hasMore) {
         SolrQuery query = new SolrQuery();
         query.setRows(ROW_NUM);
         query.setQuery(queryStr);
         query.setFields("id");
         query.setStart(offset);

         QueryResponse rsp = solrServerAdapter.query(query);
         SolrDocumentList docs = rsp.getResults();
         if (docs != null && docs.size() > 0) {

            for (SolrDocument sDoc : docs) {
               publisherMedia = new PublisherMedia();
               prepareSerialization(publisherMedia, sDoc);
               foundMedia.add(publisherMedia);
            }
         }

         // Example: numFound 2500 fetches offsets 0, 1000 and 2000; at offset 2000, 3000 is not
         // below 2500, so the loop ends.
         if (offset + ROW_NUM < docs.getNumFound()) {
            offset = offset + ROW_NUM;
         } else {
            hasMore = false;
         }
      }

      return foundMedia;
   }

   @Override
   public List<PublisherMedia> findAll(int startIndex, int fetchSize) {
      return null;
   }

   @Override
   public List<PublisherMedia> findByExample(PublisherMedia exampleInstance,
         String[] excludeProperty) {
      return null;
   }

   /**
    * Copies the serializable fields of the Solr document into the media object.
    */
   protected void prepareSerialization(PublisherMedia m, SolrDocument sDoc) {
      if (sDoc == null || sDoc.size() == 0) return;

      for (String fieldName : sDoc.getFieldNames()) {
         logger.debug("name = " + fieldName + ", value = " + sDoc.getFieldValue(fieldName));
         // Fields that PublisherMedia does not accept appear only in the debug log and are
         // otherwise dropped.
         if (PublisherMedia.isSerializableFields(fieldName)) {
            m.addField(fieldName, sDoc.getFieldValue(fieldName));
         }
      }
   }

   protected QueryResponse facetsQuery(String qs, List<String> facetQueries,
         List<String> facetFields, String facetPrefix) {
      // Defaults: no limit (the -1 fails the positive check in the full overload), sort by count,
      // and a minimum count of 0.
      return facetsQuery(qs, facetQueries, facetFields, facetPrefix, -1, "count", 0);
   }

   protected QueryResponse facetsQuery(String qs, List<String> facetQueries,
         List<String> facetFields, String facetPrefix, int facetLimit, String sortOption,
         int minCount) {
      return facetsQuery(qs, null, facetQueries, facetFields, facetPrefix,
            facetLimit, sortOption, minCount);
   }

   protected QueryResponse facetsQuery(String qs, String filterQuery, List<String> facetQueries,
         List<String> facetFields, String facetPrefix, int facetLimit, String sortOption, int minCount) {
      return facetsQuery(qs, filterQuery, facetQueries, facetFields,
            facetPrefix, facetLimit, sortOption, minCount,
            null);
   }

   protected QueryResponse facetsQuery(String qs, String filterQuery, List<String> facetQueries,
         List<String> facetFields, String facetPrefix, int facetLimit, String sortOption, int minCount,
         List<String> alphaSortFacetFields) {
      QueryResponse response = null;
      if (qs == null) qs = "";
      SolrQuery query = new SolrQuery(qs);
      // Zero rows, because only facet counts are wanted, not documents.
      query.setRows(0);
      query.setFacetMinCount(minCount);
      query.setFacetSort(sortOption);

      if (filterQuery != null) {
         query.addFilterQuery(filterQuery);
      }

      if (facetQueries != null) {
         for (String q : facetQueries) {
            query.addFacetQuery(q);
         }
      }

      if (facetFields != null) {
         for (String q : facetFields) {
            query.addFacetField(q);
         }
      }

      if (facetPrefix != null) {
         query.setFacetPrefix(facetPrefix);
      }
      if (facetLimit > 0) {
         query.setFacetLimit(facetLimit);
      }

      if (alphaSortFacetFields != null) {
         for (String sortedField : alphaSortFacetFields) {
            // A per-field facet.sort of index orders these fields' values alphabetically,
            // overriding the query-wide sortOption for these fields only.
            query.set("f." + sortedField + "." + FacetParams.FACET_SORT, "index");
         }
      }

      try {
         long start = 0L;

         if (logger.isDebugEnabled()) {
            logger.debug("facetsQuery(..): SolrQuery = " + query);
            start = System.currentTimeMillis();
         }

         response = getFacetResponseFromCache(query, solrServerAdapter);

         if (logger.isDebugEnabled()) {
            final long end = System.currentTimeMillis();
            // Elapsed time is logged in seconds. start is set only when debug logging is on, and
            // the same check guards this line.
            logger.debug("facetsQuery took: " + (end - start) / 1000.0);
         }

      } catch (final Exception e) {
         // Any failure from the cache or the query reaches callers as an unchecked
         // RuntimeException.
         throw new RuntimeException(e);
      }
      return response;
   }

   @Override
   public void deleteByCollectionId(String collectionId) {
      if (collectionId == null) return;
      String queryStr = "mediaCollectionId_sortable:" + ClientUtils.escapeQueryChars(collectionId);
      solrServerAdapter.deleteByQuery(queryStr);
      // Committing here makes the delete visible at once instead of waiting for the caller's
      // commitTransaction.
      commitTransaction();
   }

   @Override
   public long getCountByCollectionId(String collectionId) {
      String queryStr = "mediaCollectionId_sortable:" + ClientUtils.escapeQueryChars(collectionId);
      final SolrQuery query = new SolrQuery();
      query.setFields("id_sortable");
      query.setRows(1);
      // Matching all documents, narrowing by a filter query and asking for one row keeps the
      // response small; only numFound is read.
      query.setQuery("*:*");
      query.addFilterQuery(queryStr);
      final QueryResponse rsp = solrServerAdapter.query(query);
      SolrDocumentList docs = rsp.getResults();
      return docs.getNumFound();
   }

   @Override
   public void deleteByUriList(List<String> uriList) {
      deleteByUriList(uriList, 1000);
   }

   public void deleteByUriList(List<String> uriList, int maxClauseCount) {
      if (uriList == null) return;

      // Each chunk is deleted and committed before the next, so an exception in a later chunk
      // leaves the earlier chunks already removed.
      List<List<String>> uriLists = ListUtils.partition(uriList, maxClauseCount);
      logger.debug("uriList.size(): " + uriList.size() + " # of partitiions: " + uriLists.size());

      for (List<String> _uriList : uriLists) {
         _deleteByUriList(_uriList);
         logger.debug("Total _uriList: " + _uriList.size());
      }
   }

   private void _deleteByUriList(List<String> uriList) {
      String queryStr = "";
      int i = 0;
      for (String uri : uriList) {
         if (i > 0) {
            queryStr += " OR ";
         }
         // Deletes match on uri_sortable, while _findByUriList looks up on uri.
         queryStr += "uri_sortable:" + ClientUtils.escapeQueryChars(uri);
         i++;
      }
      solrServerAdapter.deleteByQuery(queryStr);
      commitTransaction();
   }

   public void setFacetCacheEnabled(boolean facetCacheEnabled) {
      // Changes only whether new responses are stored; entries already cached are still served
      // after the cache is disabled.
      this.facetCacheEnabled = facetCacheEnabled;
   }
}
