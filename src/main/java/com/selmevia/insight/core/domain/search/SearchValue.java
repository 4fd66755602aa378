package com.selmevia.insight.core.domain.search;

/**
 * One value searched for in a field.
 */
public interface SearchValue {
}
