package com.calralia.office.spellcheck.impl.hunspell;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

/**
 * The native libhunspell, loaded through JNA from its file path; one instance per path.
 */
public class Hunspell {

    private static final Map<String, Hunspell> INSTANCES = new HashMap<>();

    private final HunspellLibrary m_library;

    private Hunspell(String libraryFilePath) {
        m_library = Native.load(libraryFilePath, HunspellLibrary.class);
    }

    /**
     * @throws UnsatisfiedLinkError if the library cannot be loaded
     */
    public static synchronized Hunspell getInstance(String libraryFilePath) {
        return INSTANCES.computeIfAbsent(libraryFilePath, Hunspell::new);
    }

    /**
     * Loads the dictionary of the given .aff/.dic pair.
     */
    Dictionary createDictionary(String affPath, String dicPath, String locale) {
        return new Dictionary(affPath, dicPath, locale);
    }

    /**
     * One Hunspell handle. Words are handed over in the dictionary's encoding; calls are serialised,
     * since a handle is not thread-safe.
     */
    public class Dictionary {

        private final Pointer m_handle;
        private final Charset m_charset;
        private final String m_locale;

        Dictionary(String affPath, String dicPath, String locale) {
            m_handle = m_library.Hunspell_create(affPath, dicPath);
            // Hunspell names e.g. "UTF-8", "ISO8859-2" or "microsoft-cp1251"
            final String encoding = m_library.Hunspell_get_dic_encoding(m_handle).replace("microsoft-", "");
            m_charset = Charset.isSupported(encoding) ? Charset.forName(encoding) : StandardCharsets.UTF_8;
            m_locale = locale;
        }

        public String getLocale() {
            return m_locale;
        }

        public synchronized boolean misspelled(String word) {
            return 0 == m_library.Hunspell_spell(m_handle, implEncode(word));
        }

        public synchronized List<String> suggest(String word) {
            final PointerByReference list = new PointerByReference();
            final int count = m_library.Hunspell_suggest(m_handle, list, implEncode(word));
            final List<String> ret = new ArrayList<>(Math.max(count, 0));
            if (count > 0) {
                try {
                    for (Pointer suggestion : list.getValue().getPointerArray(0, count)) {
                        ret.add(suggestion.getString(0, m_charset.name()));
                    }
                } finally {
                    m_library.Hunspell_free_list(m_handle, list, count);
                }
            }
            return ret;
        }

        /**
         * The word as a NUL-terminated byte string in the dictionary's encoding.
         */
        private byte[] implEncode(String word) {
            return (word + '\0').getBytes(m_charset);
        }
    }
}
