/*
 * Wraps a list of hits as given, without copying it; toString prints the count, then the hits, and
 * throws on a null list.
 */
package com.selmevia.insight.core.domain.search.lucene;

import com.selmevia.insight.core.domain.search.Result;

import java.util.List;

public class LuceneSearchResult {

    protected List<? extends Result> results;

    public LuceneSearchResult(List<? extends Result> results) {
        this.results = results;
    }

    public List<? extends Result> getResults() {
        return results;
    }

    @Override
    public String toString() {
        return results.size() + " results: " + results;
    }
}
