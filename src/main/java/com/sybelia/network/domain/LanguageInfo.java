/*
 * Immutable pairing of a language's display name with its short code, set once in the constructor
 * and only read afterwards.
 */
package com.sybelia.network.domain;

public final class LanguageInfo {
    private String languageName;
    private String shortName;

    public LanguageInfo(String languageName, String shortName) {
        this.languageName = languageName;
        this.shortName = shortName;
    }

    public final String getLanguageName() {
        return languageName;
    }

    public final String getShortName() {
        return shortName;
    }

}
