package com.selmevia.publisher.common.solr;

import com.selmevia.publisher.common.domain.PublisherAnnotation;

import org.apache.solr.common.params.ModifiableSolrParams;

/**
 * Builds the Solr parameters that a spatial filter reads: the documents within a distance of a point.
 * The Solr home's /select applies the filter ({!geofilt}) to a request that carries spatial=true.
 */
public class SpatialQueryParams {

	private String field = null;
	private double latitude = 0;
	private double longitude = 0;
	private double distanceInKm = 0;

	/**
	 * A null field filters on the geo coordinates of annotations.
	 */
	public SpatialQueryParams(String field, double latitude, double longitude, double distanceInKm) {
		this.field = (field == null ? PublisherAnnotation.GEO_COORD : field);
		this.latitude = latitude;
		this.longitude = longitude;
		this.distanceInKm = distanceInKm;
	}

	public ModifiableSolrParams getSolrParams() {
		ModifiableSolrParams spatialParams = new ModifiableSolrParams();

		spatialParams.add("sfield", new String[] { this.field });
		spatialParams.add("pt", new String[] { this.latitude + "," + this.longitude });
		spatialParams.add("d", new String[] { String.valueOf(this.distanceInKm) });

		return spatialParams;
	}
}
