/*
 * Names the fields that annotation text is searched in: simpleSearchField first, then three
 * parent-text fields.
 */
package com.selmevia.insight.core.domain.search;

import java.util.Arrays;
import java.util.List;

/**
 * The fields that hold the text of annotations.
 */
public class AnnotationSearchFieldValue {

    public static final String ANNOTATION_SEARCH_FIELD = "simpleSearchField";

    /**
     * Arrays.asList gives a fixed-size list, so callers of the getter cannot add or remove names.
     */
    private static final List<String> ANNOTATION_SEARCH_FIELDS = Arrays.asList(
            ANNOTATION_SEARCH_FIELD, "_parent_ocrText", "_parent_postOcrText",
            "_parent_userCorrectionText");

    public static List<String> getAnnotationSearchFields() {
        return ANNOTATION_SEARCH_FIELDS;
    }
}
