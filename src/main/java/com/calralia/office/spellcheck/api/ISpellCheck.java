package com.calralia.office.spellcheck.api;

import org.json.JSONObject;

/**
 * Every operation takes and returns a JSONObject and declares plain Exception, so callers must
 * catch broadly. Only getSupportedLocales needs no request object.
 */
public interface ISpellCheck {

	/**
	 * Check the spelling of single words in a single paragraph.
	 *
	 * @param jsonIn Request parameter to hand over to a spell check engine.
	 */
	JSONObject checkSpelling(JSONObject jsonIn) throws Exception;

	/**
	 * Check the spelling of paragraphs of text.
	 *
	 * @param jsonIn Request parameter to hand over to a spell check engine.
	 */
	JSONObject checkParagraphSpelling(JSONObject jsonIn) throws Exception;

	/**
	 * Generate suggestions for all misspelled words.
	 *
	 * @param jsonIn Request parameter to hand over to a spell check engine.
	 */
	JSONObject suggestReplacements(JSONObject jsonIn) throws Exception;

	/**
	 * Analyze, if a given paragraph contains misspelled words.
	 *
	 * @param jsonIn Request parameter to hand over to a spell check engine.
	 */
	JSONObject isMisspelled(JSONObject jsonIn) throws Exception;

	/**
	 * Return the supported locales in JSON format.
	 */
	JSONObject getSupportedLocales() throws Exception;

}
