package com.selmevia.insight.core.domain.search.lucene;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.SearchFieldValue;
import com.selmevia.insight.core.domain.search.SearchStringValue;
import com.selmevia.insight.core.domain.search.SearchValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;

/**
 * Turns a criteria into one Lucene query whose text Solr's standard query parser reads.
 */
public class LuceneSearchCriteriaParserDeprecated {

    private static final LuceneSearchCriteriaParserDeprecated instance = new LuceneSearchCriteriaParserDeprecated();

    public static LuceneSearchCriteriaParserDeprecated getInstance() {
        return instance;
    }

    /**
     * Every search value must match, and so must one of the specific media ids (as id_sortable)
     * and one of the limiting collections, where the criteria has them. With nothing to match,
     * every document matches.
     */
    public Query parse(MediaSearchCriteria criteria) throws ParseException {
        BooleanQuery query = new BooleanQuery();
        for (SearchFieldValue sfv : criteria.getSearchFieldValues()) {
            if (StringUtils.isBlank(sfv.getField())) {
                throw new ParseException("A search field value has no field");
            }
            for (SearchValue sv : sfv.getSearchValues()) {
                if (sv instanceof SearchStringValue) {
                    query.add(phrase(sfv.getField(), ((SearchStringValue) sv).getStringValue()),
                            Occur.MUST);
                }
            }
        }

        addAnyOf(query, "id_sortable", criteria.getSpecificMediaIds());
        if (criteria.getCollectionLimit() != null) {
            List<String> collectionIds = new ArrayList<String>();
            for (MediaCollection mc : criteria.getCollectionLimit()) {
                collectionIds.add(String.valueOf(mc.getId()));
            }
            addAnyOf(query, "mediaCollectionId", collectionIds);
        }
        return query.clauses().isEmpty() ? new MatchAllDocsQuery() : query;
    }

    private void addAnyOf(BooleanQuery query, String field, List<String> values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        BooleanQuery anyOf = new BooleanQuery();
        for (String value : values) {
            anyOf.add(phrase(field, value), Occur.SHOULD);
        }
        query.add(anyOf, Occur.MUST);
    }

    /**
     * A phrase of one term keeps the value together (whole in a string field, its words in order in
     * a text field); its text escapes quotes and backslashes.
     */
    private Query phrase(String field, String value) {
        PhraseQuery phrase = new PhraseQuery();
        phrase.add(new Term(field, value.replace("\\", "\\\\").replace("\"", "\\\"")));
        return phrase;
    }
}
