package com.selmevia.insight.core.domain.search;

import java.util.List;

/**
 * The annotations that a search found.
 */
public interface AnnotationSearchResult {

    public List<? extends Result> getResults();
}
