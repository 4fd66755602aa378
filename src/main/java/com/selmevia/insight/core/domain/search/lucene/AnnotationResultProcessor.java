package com.selmevia.insight.core.domain.search.lucene;

import com.selmevia.insight.core.lucene.LuceneResultProcessor;

import java.util.List;

/**
 * Results of an annotation search. The fields are kept as Solr returns them, so the value
 * delimiters are not applied.
 */
public class AnnotationResultProcessor extends LuceneResultProcessor {

    public AnnotationResultProcessor(List<String> valueDelimeter) {
    }
}
