/*
 * Writes SolrObject entities to Solr through a PublisherSolrServerAdapter and marks them
 * STATUS_INDEXED when the adapter's update response reports status 0. Saves of one entity or a
 * list first turn each entity into a SolrInputDocument. Deletes collect entity ids and remove them
 * in one adapter call. atomicUpdate sets one field to one value across many ids in batches,
 * logging batch failures and carrying on. The adapter must be set through setSolrServerAdapter
 * before any write; commitTransaction commits on that same adapter, and beginTransaction does
 * nothing.
 */
package com.selmevia.publisher.common.dao;

import com.selmevia.publisher.common.domain.SolrObject;
import com.selmevia.publisher.common.solr.PublisherSolrServerAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrInputDocument;

public class SolrDAO<T extends SolrObject, ID extends Serializable> implements GenericDAO<T, ID> {

   /**
    * Used by every write and by commitTransaction; it stays null until setSolrServerAdapter is
    * called.
    */
   protected PublisherSolrServerAdapter solrServerAdapter = null;
   protected final Log logger = LogFactory.getLog(getClass());

   public final int DEFAULT_MAX_ROW_NUM = 10000;

   protected int retry = 1;

   @Override
   public T findByPrimaryKey(ID id) {
      return null;
   }

   @Override
   public List<T> findAll(int startIndex, int fetchSize) {
      return null;
   }

   @Override
   public List<T> findByExample(T exampleInstance, String[] excludeProperty) {
      return null;
   }


   @Override
   public List<T> findByLocation(String latitude, String longitude, String distInKm) {
      return null;
   }

   @Override
   public T save(T entity) {
      logger.info("save(..)");
      UpdateResponse rsp = null;
      // If add throws, the exception propagates and the status stays unchanged. The finally block
      // sets STATUS_INDEXED only when a response came back with Solr status 0.
      try {
         rsp = solrServerAdapter.add(entity.getSolrInputDocument());
      } finally {
         if (rsp != null && rsp.getStatus() == 0) {
            entity.setStatus(SolrObject.STATUS_INDEXED);
         }
      }
      return entity;
   }

   @Override
   public void delete(T entity) {
      // The single-entity delete reuses the adapter's list-based deleteById with a one-element
      // list.
      List<String> idList = new ArrayList<String>();
      idList.add(entity.id());
      solrServerAdapter.deleteById(idList);
   }

   @Override
   public void delete(List<T> entities) {
      List<String> idList = new ArrayList<String>();
      for (T entity : entities) {
         idList.add(entity.id());
      }
      solrServerAdapter.deleteById(idList);
   }

   @Override
   public List<T> save(List<T> entities) {
      // All documents are built before the adapter call, so if getSolrInputDocument throws for any
      // entity, nothing is sent.
      List<SolrInputDocument> docsList = new ArrayList<SolrInputDocument>();
      UpdateResponse rsp = null;
      for (T entity : entities) {
         docsList.add(entity.getSolrInputDocument());
      }
      try {
         // All documents go in one call. Every entity gets STATUS_INDEXED only if that single batch
         // returns status 0.
         rsp = solrServerAdapter.batchAdd(docsList);
      } finally {
         if (rsp != null && rsp.getStatus() == 0) {
            for (T entity : entities) {
               entity.setStatus(SolrObject.STATUS_INDEXED);
            }
         }
      }
      return entities;
   }

   public void atomicUpdate(List<String> ids, String fieldToReplace, String valueToReplace) {
      final int maxBatchSize = 10000;
      List<SolrInputDocument> docsList = new ArrayList<SolrInputDocument>();
      UpdateResponse rsp = null;
      int batchId = 0;
      for (int i = 0; i < ids.size(); i++) {
         // NumberUtils.toInt gives 0 for text that is not an integer, so ids that are non-numeric,
         // zero or negative are skipped; the index i still advances for them.
         if (NumberUtils.toInt(ids.get(i)) <=0) continue;

         // Each document carries only the id and a map of the form {set: value}, which Solr
         // applies as an atomic replace of that one field rather than a whole-document overwrite.
         SolrInputDocument document = new SolrInputDocument();
         document.addField("id", ids.get(i));
         document.addField(fieldToReplace, Collections.singletonMap("set", valueToReplace));
         docsList.add(document);

         // Flushing depends on the list index, not the batch size. With 25000 valid ids, batches
         // go out at i=10000 (10001 docs) and i=20000 (10000 docs), and the last 4999 go in the
         // final call below. The log numbers them 1, 2 and 3 "of 2", since 25000/10000 is 2.
         if (i > 0 && i % maxBatchSize == 0 && docsList.size() > 0) {
            logger.warn("Batch " + (++batchId) + " of " + (ids.size() / maxBatchSize)
                  + " Total # of docs: " + ids.size());
            rsp = null;
            try {
               rsp = solrServerAdapter.batchAdd(docsList);
            } catch (Exception e) {
               logger.error("Could not perform atomic updates", e);
            } finally {
               if (rsp != null && rsp.getStatus() == 0) {
                  logger.info("Updated " + docsList.size() + " docs. Field: " + fieldToReplace
                        + " Value: " + valueToReplace);
               }
            }
            docsList.clear();
         }
      }
      // Sends whatever remains after the loop, which is every document when fewer than 10000 ids
      // were given.
      rsp = null;
      try {
         logger.warn("Batch " + (++batchId) + " of " + (ids.size() / maxBatchSize)
               + " Total # of docs: " + ids.size());
         rsp = solrServerAdapter.batchAdd(docsList);
      } catch (Exception e) {
         logger.error("Could not perform atomic updates", e);
      } finally {
         if (rsp != null && rsp.getStatus() == 0) {
            logger.info("Updated " + ids.size() + " docs. Field: " + fieldToReplace + " Value: "
                  + valueToReplace);
         }
      }
}

   @Override
   public void beginTransaction() {
      // no-op
   }

   @Override
   public void commitTransaction() {
      getSolrServerAdapter().commit();
   }

   public PublisherSolrServerAdapter getSolrServerAdapter() {
      return solrServerAdapter;
   }

   public void setSolrServerAdapter(PublisherSolrServerAdapter server) {
      this.solrServerAdapter = server;
   }
   
   public int getRetry() {
      return retry;
   }

   public void setRetry(int retryCount) {
      retry = retryCount;
   }

   public void addFacetField(String facetField) {
   }

   public void removeFilterQuery(String filterQuery) {
   }

   /**
    * Sets STATUS_SOLR_INDEX_ERROR on the entity before the adapter handles the exception.
    */
   protected void processException(T entity, Exception e) {
      // The status is set first, so the entity shows the error even if the adapter's handler
      // throws.
      entity.setStatus(SolrObject.STATUS_SOLR_INDEX_ERROR);
      solrServerAdapter.processException(e);
   }
}
