/*
 * Text to search for, which the parser turns into a one-term phrase with quotes and backslashes
 * escaped.
 */
package com.selmevia.insight.core.domain.search;

public class SearchStringValue implements SearchValue {

    private String stringValue;

    public SearchStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getStringValue() {
        return stringValue;
    }
}
