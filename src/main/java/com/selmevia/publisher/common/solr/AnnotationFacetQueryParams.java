/*
 * Builds the Solr request parameters for a facet query on one field, paging its facet values by
 * offset and limit and leaving zero-count values out unless zeros is switched on.
 */
package com.selmevia.publisher.common.solr;

import org.apache.solr.common.params.ModifiableSolrParams;

public class AnnotationFacetQueryParams {

	private String field = null;
	private int limit = 100000;
	private boolean zeros = false;
	private int offset = 0;

	/**
	 * The only constructor sets limit, so the 100000 default never survives construction; zeros
	 * keeps false until setZeros is called.
	 */
	public AnnotationFacetQueryParams(String field, int offset, int limit) {
		this.field = field;
		this.limit = limit;
		this.offset = offset;
	}

	/**
	 * Builds a new parameter set on each call; for field "tag", offset 20 and limit 10 it gives
	 * facet=true, facet.field=tag, facet.offset=20, facet.limit=10 and facet.zeros=false.
	 */
	public ModifiableSolrParams getSolrParams() {
		ModifiableSolrParams facetParams = new ModifiableSolrParams();

		facetParams.add("facet", new String[] { "true" });
		facetParams.add("facet.field", new String[] { this.field });
		facetParams.add("facet.offset", new String[] { String.valueOf(this.offset) });
		facetParams.add("facet.limit", new String[] { String.valueOf(this.limit) });
		facetParams.add("facet.zeros", new String[] { String.valueOf(this.zeros) });

		return facetParams;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public boolean isZeros() {
		return zeros;
	}

	public void setZeros(boolean zeros) {
		this.zeros = zeros;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

}
