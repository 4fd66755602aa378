package com.selmevia.insight.core.lucene;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.search.Result;
import com.selmevia.insight.core.domain.search.lucene.LuceneSearchResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

/**
 * Turns the documents that Solr returned into search results.
 */
public abstract class LuceneResultProcessor {

    /**
     * One Result per document, holding the fields it came back with. The documents already
     * lie within the collection limit that the query applied.
     */
    public LuceneSearchResult processSolrDocumentList(SolrDocumentList docs,
            List<MediaCollection> collectionLimit) {
        List<Result> results = new ArrayList<Result>();
        for (SolrDocument doc : docs) {
            results.add(new Result(doc));
        }
        return new LuceneSearchResult(results);
    }
}
