/*
 * Declares a spell-checking contract whose text checks return JSON arrays, alongside word-level
 * suggestion, misspelling and locale queries.
 */
package com.calralia.office.spellchecker.api;

import java.util.List;

import org.json.JSONArray;

public interface ISpellChecker {

    JSONArray checkSpelling(String text, String locale, int maxResults);

    /**
     * Unlike the other checks, takes no locale or result limit.
     */
    JSONArray checkParagraphSpelling(JSONArray paragraphs);

    List<String> suggestReplacements(String word, String locale);

    boolean isMisspelled(String word, String locale);

    List<String> getSupportedLocales();

}
