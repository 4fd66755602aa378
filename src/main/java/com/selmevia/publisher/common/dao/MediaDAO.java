/*
 * Adds media finds, deletes and counts to the generic DAO, keyed by a Long id. The media id is a
 * String, since ids such as DEMO~1~1~1~101 are not numbers.
 */
package com.selmevia.publisher.common.dao;

import com.selmevia.publisher.common.domain.PublisherMedia;

import java.util.List;

/**
 * Data access for media.
 */
public interface MediaDAO extends GenericDAO<PublisherMedia, Long> {

   abstract PublisherMedia findByMediaId(String mediaId);

   abstract List<PublisherMedia> findByUriList(List<String> uriList, int rows);

   abstract List<PublisherMedia> findByCollectionId(String collectionId);

   abstract void deleteByCollectionId(String collectionId);

   abstract long getCountByCollectionId(String collectionId);

   abstract void deleteByUriList(List<String> uriList);
}
