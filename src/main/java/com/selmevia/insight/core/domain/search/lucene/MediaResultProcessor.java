package com.selmevia.insight.core.domain.search.lucene;

import com.selmevia.insight.core.lucene.LuceneResultProcessor;

import java.util.List;

/**
 * Results of a media search. The fields are kept as Solr returns them, so the value delimiters
 * are not applied.
 */
public class MediaResultProcessor extends LuceneResultProcessor {

    public MediaResultProcessor(List<String> valueDelimeter) {
    }
}
