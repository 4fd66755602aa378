package com.selmevia.insight.core.domain.search.lucene;

import com.selmevia.insight.core.domain.search.MediaSearchCriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the Solr fields that sort a media search.
 */
public class LuceneMediaSearchCriteriaParser {

    private static final LuceneMediaSearchCriteriaParser instance = new LuceneMediaSearchCriteriaParser();

    public static LuceneMediaSearchCriteriaParser getInstance() {
        return instance;
    }

    /**
     * Each sort field sorts on its single-valued copy: the name with sortableSuffix, or with
     * "_sortable" when that is null.
     */
    public List<String> getSortFieldNames(MediaSearchCriteria criteria, String sortableSuffix) {
        String suffix = (sortableSuffix == null ? "_sortable" : sortableSuffix);
        List<String> sortFieldNames = new ArrayList<String>();
        for (String field : criteria.getSortFields()) {
            sortFieldNames.add(field + suffix);
        }
        return sortFieldNames;
    }
}
