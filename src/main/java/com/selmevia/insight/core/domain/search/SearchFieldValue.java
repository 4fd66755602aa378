/*
 * Pairs a field name with the values searched for in it. The parser throws ParseException on a
 * blank field, requires each SearchStringValue as a phrase and skips other value kinds.
 */
package com.selmevia.insight.core.domain.search;

import java.util.List;

/**
 * A field and the values searched for in it.
 */
public class SearchFieldValue {

    private String field;
    private List<SearchValue> searchValues;

    public SearchFieldValue(String field, List<SearchValue> searchValues) {
        this.field = field;
        this.searchValues = searchValues;
    }

    public String getField() {
        return field;
    }

    public List<SearchValue> getSearchValues() {
        return searchValues;
    }
}
