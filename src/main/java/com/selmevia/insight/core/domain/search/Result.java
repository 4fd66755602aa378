package com.selmevia.insight.core.domain.search;

import java.util.Map;

/**
 * One search hit: the fields that came back for it, by name.
 */
public class Result {

    private Map<String, Object> fieldValues;

    public Result(Map<String, Object> fieldValues) {
        this.fieldValues = fieldValues;
    }

    public Object getFieldValue(String name) {
        return fieldValues.get(name);
    }

    @Override
    public String toString() {
        return String.valueOf(fieldValues);
    }
}
