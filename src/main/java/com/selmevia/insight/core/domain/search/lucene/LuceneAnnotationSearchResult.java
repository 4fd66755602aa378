/*
 * Adds to the hits the names of the fields to show and the criteria that found them. Both start
 * empty or null and are filled through the adder and the setter.
 */
package com.selmevia.insight.core.domain.search.lucene;

import com.selmevia.insight.core.domain.search.AnnotationSearchResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.Result;

import java.util.ArrayList;
import java.util.List;

/**
 * The annotations found, the fields to show of them and the criteria that found them.
 */
public class LuceneAnnotationSearchResult extends LuceneSearchResult implements AnnotationSearchResult {

    protected List<String> displayAttributeNames = new ArrayList<String>();
    protected MediaSearchCriteria searchCriteria = null;

    public LuceneAnnotationSearchResult() {
        super(new ArrayList<Result>());
    }

    /**
     * Shares the given result's hit list rather than copying it; the display names and the
     * criteria are not carried over.
     */
    public LuceneAnnotationSearchResult(LuceneSearchResult result) {
        super(result.getResults());
    }

    public void addDisplayAttributeName(String name) {
        displayAttributeNames.add(name);
    }

    public void setSearchCriteria(MediaSearchCriteria searchCriteria) {
        this.searchCriteria = searchCriteria;
    }
}
