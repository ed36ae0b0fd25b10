package com.calralia.office.spellcheck.impl.hunspell;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The dictionaries of one folder: each &lt;locale&gt;.aff with its &lt;locale&gt;.dic, e.g.
 * en_US.aff and en_US.dic. A dictionary is loaded on its first use.
 */
public class DictionaryContainer {

    private static final String AFF = ".aff";
    private static final String DIC = ".dic";

    private final Hunspell m_hunspell;
    private final Map<String, File> m_affFiles = new TreeMap<>();
    private final Map<String, Hunspell.Dictionary> m_dictionaries = new TreeMap<>();

    public DictionaryContainer(Hunspell hunspell, String dictionaryDir) {
        m_hunspell = hunspell;
        final File[] files = new File(dictionaryDir).listFiles((dir, name) -> name.endsWith(AFF));
        if (null != files) {
            for (File aff : files) {
                final String locale = aff.getName().substring(0, aff.getName().length() - AFF.length());
                if (implGetDicFile(aff).canRead()) {
                    m_affFiles.put(locale, aff);
                }
            }
        }
    }

    /**
     * @param locale e.g. "en_US" or "en-US"
     * @return the dictionary, or null if the folder has none for the locale
     */
    public synchronized Hunspell.Dictionary getDictionary(String locale) {
        final String key = locale.replace('-', '_');
        Hunspell.Dictionary dictionary = m_dictionaries.get(key);
        final File aff = m_affFiles.get(key);
        if (null == dictionary && null != aff) {
            dictionary = m_hunspell.createDictionary(aff.getPath(), implGetDicFile(aff).getPath(), key);
            m_dictionaries.put(key, dictionary);
        }
        return dictionary;
    }

    public Collection<String> getLocales() {
        return Collections.unmodifiableCollection(m_affFiles.keySet());
    }

    private static File implGetDicFile(File aff) {
        final String name = aff.getName();
        return new File(aff.getParentFile(), name.substring(0, name.length() - AFF.length()) + DIC);
    }
}
