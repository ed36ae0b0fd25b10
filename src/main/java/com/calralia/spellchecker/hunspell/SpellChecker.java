/*
 * Adapts the JSON-in, JSON-out SpellCheckHunspell backend to ISpellChecker. Each call wraps its
 * arguments in a request object, passes it to the backend and unpacks one field of the answer. The
 * constructor builds a Spring context of its own, registers the given configuration in it as the
 * singleton "configurationService" and the backend class as a bean, so the backend is wired from
 * that configuration.
 */
package com.calralia.spellchecker.hunspell;

import com.calralia.config.ConfigurationService;
import com.calralia.office.spellcheck.impl.hunspell.SpellCheckHunspell;
import com.calralia.office.spellchecker.api.ISpellChecker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The older ISpellChecker on libhunspell. The typed calls are answered by the Hunspell backend of
 * the spellcheck bundle, which reads the com.calralia.spellchecker.hunspell.* keys when the
 * com.calralia.office.spellchecker.hunspell.* keys are not set.
 */
public class SpellChecker implements ISpellChecker {

    private final SpellCheckHunspell m_hunspell;

    public SpellChecker(ConfigurationService config) {
        // The singleton has to be registered before refresh, because refresh is when the backend
        // bean is created and wired.
        final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getBeanFactory().registerSingleton("configurationService", config);
        context.register(SpellCheckHunspell.class);
        context.refresh();
        m_hunspell = context.getBean(SpellCheckHunspell.class);
    }

    /**
     * @param maxResults the most misspelled words to report, all if not positive
     */
    @Override
    public JSONArray checkSpelling(String text, String locale, int maxResults) {
        final JSONArray result = m_hunspell.checkSpelling(new JSONObject().put("text", text).put("locale", locale).put("offset", 0)).getJSONArray("spellResult");
        // Trims from the end. With maxResults 2 and five results, the last three entries are
        // removed and the first two kept, while zero or a negative value skips the loop and keeps
        // all.
        while (maxResults > 0 && result.length() > maxResults) {
            result.remove(result.length() - 1);
        }
        return result;
    }

    @Override
    public JSONArray checkParagraphSpelling(JSONArray paragraphs) {
        return m_hunspell.checkParagraphSpelling(new JSONObject().put("paragraph", paragraphs)).getJSONArray("spellResult");
    }

    @Override
    public List<String> suggestReplacements(String word, String locale) {
        return implGetStrings(m_hunspell.suggestReplacements(new JSONObject().put("word", word).put("locale", locale)).getJSONArray("spellResult"));
    }

    @Override
    public boolean isMisspelled(String word, String locale) {
        return m_hunspell.isMisspelled(new JSONObject().put("word", word).put("locale", locale)).getBoolean("spellResult");
    }

    @Override
    public List<String> getSupportedLocales() {
        // This answer uses the key SupportedLocales, where the other calls read spellResult.
        return implGetStrings(m_hunspell.getSupportedLocales().getJSONArray("SupportedLocales"));
    }

    /**
     * Uses optString, so each entry is read as its text form instead of failing on a non-string
     * value.
     */
    private static List<String> implGetStrings(JSONArray array) {
        final List<String> ret = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); ++i) {
            ret.add(array.optString(i));
        }
        return ret;
    }
}
