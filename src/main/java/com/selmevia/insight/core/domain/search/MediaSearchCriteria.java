/*
 * Holds one search as plain fields, read by the Lucene parsers and the DAOs. The list setters
 * store the caller's list itself and the getters return it, so later changes to that list show in
 * the criteria.
 */
package com.selmevia.insight.core.domain.search;

import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.MediaCollection;

import java.util.ArrayList;
import java.util.List;

/**
 * What a search asks for: field values, optionally only some media or collections, a sort and a
 * distance around a point.
 */
public class MediaSearchCriteria {

    /**
     * Null until set. The annotation DAO test expects a User here to add that user's own
     * annotations to the hits.
     */
    private Authenticable authenticable = null;
    private List<SearchFieldValue> searchFieldValues = new ArrayList<SearchFieldValue>();
    /**
     * Null, like an empty list, sets no media limit in the parser; otherwise a hit's id_sortable
     * must equal one of these ids.
     */
    private List<String> specificMediaIds = null;
    /**
     * Null or an empty list sets no collection limit; otherwise each id becomes one choice on
     * mediaCollectionId.
     */
    private List<MediaCollection> collectionLimit = null;
    /**
     * Field names without a suffix; LuceneMediaSearchCriteriaParser appends _sortable, or a given
     * suffix, to each.
     */
    private List<String> sortFields = new ArrayList<String>();
    /**
     * true sorts descending.
     */
    private boolean sortOrder = false;
    private double latitude = 0;
    private double longtitude = 0;
    /**
     * Zero, the default, or any negative distance leaves the search non-spatial, whatever the
     * latitude and longitude hold.
     */
    private double distanceInKm = 0;

    public Authenticable getAuthenticable() {
        return authenticable;
    }

    public void setAuthenticable(Authenticable authenticable) {
        this.authenticable = authenticable;
    }

    public List<SearchFieldValue> getSearchFieldValues() {
        return searchFieldValues;
    }

    public void setSearchFieldValues(List<SearchFieldValue> searchFieldValues) {
        this.searchFieldValues = searchFieldValues;
    }

    public List<String> getSpecificMediaIds() {
        return specificMediaIds;
    }

    public void setSpecificMediaIds(List<String> specificMediaIds) {
        this.specificMediaIds = specificMediaIds;
    }

    public List<MediaCollection> getCollectionLimit() {
        return collectionLimit;
    }

    public void setCollectionLimit(List<MediaCollection> collectionLimit) {
        this.collectionLimit = collectionLimit;
    }

    public List<String> getSortFields() {
        return sortFields;
    }

    public void setSortFields(List<String> sortFields) {
        this.sortFields = sortFields;
    }

    public boolean getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(boolean sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * A search is spatial once it has a distance.
     */
    public boolean isSpatialSearch() {
        return distanceInKm > 0;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongtitude() {
        return longtitude;
    }

    public void setLongtitude(double longtitude) {
        this.longtitude = longtitude;
    }

    public double getDistanceInKm() {
        return distanceInKm;
    }

    public void setDistanceInKm(double distanceInKm) {
        this.distanceInKm = distanceInKm;
    }
}
