/*
 * Adds annotation finds, deletes and counts to the generic DAO, keyed by a Long id. Media and
 * collection ids are passed as Strings, and the media group id as a Long.
 */
package com.selmevia.publisher.common.dao;

import com.selmevia.publisher.common.domain.PublisherAnnotation;

import java.util.List;

/**
 * Data access for annotations.
 */
public interface AnnotationDAO extends GenericDAO<PublisherAnnotation, Long> {

   abstract List<PublisherAnnotation> findByMediaId(String mediaId);

   abstract PublisherAnnotation findByAnnotationUri(String uri);

   /**
    * rows caps how many annotations come back; for example, the DAO test expects 2 from four URIs
    * when given 2.
    */
   abstract List<PublisherAnnotation> findByUriList(List<String> uriList, int rows);

   abstract void deleteByCollectionId(String collectionId);

   abstract void deleteByMediaId(String mediaId);

   abstract void deleteByMediaGroupId(Long mgid);

   abstract void deleteByUriList(List<String> uriList);

   abstract long getCountByCollectionId(String collectionId);

   abstract long getCountByMediaId(String mediaId);
}
