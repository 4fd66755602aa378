package com.selmevia.insight.core.domain;

/**
 * Whoever a search is made for.
 */
public interface Authenticable {
}
