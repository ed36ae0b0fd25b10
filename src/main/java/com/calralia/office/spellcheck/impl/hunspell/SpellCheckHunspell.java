/*
 * Loads the native Hunspell library and a dictionary container, then answers JSON spell-check
 * requests through them. Startup calls implInitHunspell once, and while the result is INITIALIZE a
 * daemon timer repeats it until it returns ENABLED or DISABLED. Each request resolves a dictionary
 * by locale from m_dictionaries and returns an empty or negative result when there is none.
 * checkSpelling splits text into words on separator characters, and checkParagraphSpelling groups
 * consecutive same-locale words into runs and passes each run to checkSpelling with a running
 * offset. m_hunspellStatus is written by the timer thread and read by request threads.
 */
package com.calralia.office.spellcheck.impl.hunspell;

import com.calralia.config.ConfigurationService;
import com.calralia.office.spellcheck.api.ISpellCheck;
import com.calralia.office.spellcheck.api.IValidator;
import com.calralia.office.tools.common.string.UnicodeValidator;

import java.io.File;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SpellCheckHunspell implements InitializingBean, DisposableBean, IValidator, ISpellCheck {

    private static final Logger LOG  = LoggerFactory.getLogger(SpellCheckHunspell.class);

    /**
     * Matches exactly one character, because checkSpelling tests each character of the text
     * against it on its own. Besides the whitespace escapes it includes the dot, comma, semicolon,
     * question and exclamation marks, double quote, colon, parentheses, braces and brackets.
     */
    private static final String SEPARATOR_PATTERN = "[\t\n\u00A0\f\r \\.,;\\?!\":(){}\\[\\] ]";

    private static final String THE_DOT = ".";
    private static final char THE_BLANK = ' ';
    /**
     * 5 * 60 * 1000 = 300000 ms. It serves as both the first delay and the period of the retry
     * timer, and the log message shows it as 300s.
     */
    private static final int INIT_HUNSPELL_TIMER_PERIOD_MILLIS = 5 * 60 * 1000;

    private static final String KEY_SPELL_RESULT = "spellResult";
    private static final String KEY_SUPPORTED_LOCALES = "SupportedLocales";

    /**
     * ENABLED means the library and dictionaries are both loaded. INITIALIZE means loading has not
     * succeeded yet and will be retried. DISABLED follows an AccessControlException and is never
     * retried.
     */
    private enum HunspellStatus {
        ENABLED,
        DISABLED,
        INITIALIZE
    };

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs once at startup. While the status is INITIALIZE, which makes isValid return false,
        // the timer retries every INIT_HUNSPELL_TIMER_PERIOD_MILLIS.
        m_hunspellStatus = implInitHunspell();
        if (HunspellStatus.INITIALIZE == m_hunspellStatus) {
            // The true argument runs the timer on a daemon thread, so a pending retry does not
            // keep the JVM alive.
            m_initHunspellTimer = new Timer("SpellCheckHunspellInit", true);
            m_initHunspellTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    m_hunspellStatus = implInitHunspell();
                    if (HunspellStatus.INITIALIZE != m_hunspellStatus) {
                        // Stops retrying once initialization succeeded or was disabled. Cancelling
                        // from inside the task lets the current run finish.
                        m_initHunspellTimer.cancel();
                    }
                }
            }, INIT_HUNSPELL_TIMER_PERIOD_MILLIS, INIT_HUNSPELL_TIMER_PERIOD_MILLIS);
        }
    }

    @Override
    public void destroy() {
        // The timer stays null when the first attempt already returned ENABLED or DISABLED.
        if (null != m_initHunspellTimer) {
            m_initHunspellTimer.cancel();
        }
    }

    @Override
    public boolean isValid() {
        return HunspellStatus.ENABLED == m_hunspellStatus;
    }

    @Override
    public JSONObject checkSpelling(JSONObject jsonParams) throws JSONException {
        final JSONArray jsonArrayResult  = new JSONArray();
        // getString and getInt throw a JSONException when "text", "locale" or "offset" is missing
        // or has the wrong type.
        final String text = jsonParams.getString("text");
        final String locale = jsonParams.getString("locale");
        final int offset = jsonParams.getInt("offset");
        // An unknown locale, or dictionaries that are not loaded yet, give a null dictionary and
        // therefore an empty spellResult array.
        final Hunspell.Dictionary dict = null != m_dictionaries ? m_dictionaries.getDictionary(locale) : null;
        if (dict != null) {
            // The trailing blank makes the last word end in a separator, so the loop also flushes
            // it. Without it, "Helo" alone would never be checked.
            final String textToUse = text + THE_BLANK;
            int startPos = 0;
            int len = 0;
            // Example with text "Helo wrld." and offset 10. "Helo" (startPos 0, len 4) ends at the
            // blank and is reported with start 10 and length 4. "wrld" ends at the dot and is
            // checked as "wrld." with start 15 and length 4.
            for (int pos = 0; pos < textToUse.length(); ++pos) {
                final String substring = textToUse.substring(pos, pos + 1);
                if (Pattern.matches(SEPARATOR_PATTERN, substring)) {
                    if (len > 0) {
                        // in this case, we want to spell check the word including
                        // a dot as last character.
                        final int extra = substring.equals(THE_DOT) ? 1 : 0;
                        final String word = textToUse.substring(startPos, startPos + len + extra);
                        // Composed Unicode characters are replaced by blanks only in the copy
                        // given to Hunspell. The reported word keeps the original text.
                        final String safeWord = UnicodeValidator.replaceComposedUnicodeCharacters(word, THE_BLANK);
                        if (dict.misspelled(safeWord)) {
                            final JSONObject error = new JSONObject();
                            try {
                                // start is the word's position in this text plus the caller's
                                // offset, so paragraph runs report paragraph-relative positions.
                                error.put("start", startPos+ offset);
                                // length counts the word without a trailing dot, even though word
                                // and the Hunspell check include the dot.
                                error.put("length", len);
                                error.put("locale", dict.getLocale());
                                error.put("word", word);
                                error.put("replacements", new JSONArray(dict.suggest(safeWord)));
                            } catch (JSONException e) {
                                // something went wrong, we do not do anything
                                // error not set in this case
                            }
                            // The object is appended even if one of the puts failed, in which case
                            // it holds only the fields set before the failure.
                            jsonArrayResult.put(error);
                        }
                        len = 0;
                    }
                    // Moves the start past the separator. Consecutive separators leave len at 0,
                    // so no empty word is checked.
                    startPos = pos+1;
                } else {
                    len++;
                }
            }
        }
        return new JSONObject().put(KEY_SPELL_RESULT, jsonArrayResult);
    }

    @Override
    public JSONObject checkParagraphSpelling(JSONObject jsonParams) throws JSONException {
        // Each element must carry "word" and "locale". The words are concatenated as they are, so
        // any separators must be part of the words.
        final JSONArray paragraph = jsonParams.getJSONArray("paragraph");
        final JSONArray jsonArraySpellResult = new JSONArray();
        final StringBuilder text = new StringBuilder(256);
        int offset = 0;
        String locale = null;
        for (int pos = 0; pos < paragraph.length(); ++pos) {
            JSONObject element = paragraph.getJSONObject(pos);
            // A run is flushed only when the locale differs from the previous element's. For
            // example, ["Hello " en, "Welt" de] checks "Hello " as en with offset 0, then "Welt"
            // as de with offset 6.
            if (locale != null && locale.compareTo(element.getString("locale"))!=0) {
                // we have a locale change, so run the spell checker for
                // the accumulated text with the current locale
                final JSONObject jsonCurParams = new JSONObject();
                jsonCurParams.put("text", text.toString());
                jsonCurParams.put("locale", locale);
                jsonCurParams.put("offset", offset);
                final JSONArray jsonArrayCheck = checkSpelling(jsonCurParams).getJSONArray(KEY_SPELL_RESULT);
                for (int i = 0; i < jsonArrayCheck.length(); ++i) {
                    jsonArraySpellResult.put(jsonArrayCheck.get(i));
                }
                // Adds the flushed run's length so that the next run's positions continue from
                // where this run ended in the paragraph.
                offset += text.length();
                text.setLength(0);
                locale = null;
            }
            locale = element.getString("locale");
            text.append(element.getString("word"));
        }
        // Flushes the last run. An empty paragraph, or one whose words are all empty, is never
        // checked and yields an empty spellResult.
        if (text.length() > 0) {
            final JSONObject jsonCurParams = new JSONObject();
            jsonCurParams.put("text", text.toString());
            jsonCurParams.put("locale", locale);
            jsonCurParams.put("offset", offset);
            final JSONArray check = checkSpelling(jsonCurParams).getJSONArray(KEY_SPELL_RESULT);
            for (int i = 0; i < check.length(); ++i) {
                jsonArraySpellResult.put(check.get(i));
            }
        }
        return new JSONObject().put(KEY_SPELL_RESULT, jsonArraySpellResult);
    }

    @Override
    public JSONObject suggestReplacements(JSONObject jsonParams) throws JSONException {
        final String word = jsonParams.getString("word");
        final String locale = jsonParams.getString("locale");
        final String safeWord = UnicodeValidator.replaceComposedUnicodeCharacters(word, THE_BLANK);
        final Hunspell.Dictionary dict = null != m_dictionaries ? m_dictionaries.getDictionary(locale) : null;
        // An unknown locale gives an empty replacement list instead of an error.
        return new JSONObject().put(KEY_SPELL_RESULT, new JSONArray(null != dict ? dict.suggest(safeWord) : new ArrayList<>()));
    }

    @Override
    public JSONObject isMisspelled(JSONObject jsonParams) throws JSONException {
        final String word = jsonParams.getString("word");
        final String locale = jsonParams.getString("locale");
        final String safeWord = UnicodeValidator.replaceComposedUnicodeCharacters(word, THE_BLANK);
        final Hunspell.Dictionary dict = null != m_dictionaries ? m_dictionaries.getDictionary(locale) : null;
        // With no dictionary for the locale, the word is reported as not misspelled.
        return new JSONObject().put(KEY_SPELL_RESULT,  null != dict && dict.misspelled(safeWord));
    }

    @Override
    public JSONObject getSupportedLocales() throws JSONException {
        return new JSONObject().put(KEY_SUPPORTED_LOCALES, new JSONArray(null != m_dictionaries ? m_dictionaries.getLocales() : new ArrayList<>()));
    }

    /**
     * synchronized keeps the startup call and a timer run from initializing at the same time. Each
     * path is resolved in this order: the office property, then the older property, then the first
     * readable entry of the default list.
     */
    protected synchronized HunspellStatus implInitHunspell() {
        try {
            String hunspellLibrary = m_configService.getProperty("com.calralia.office.spellchecker.hunspell.library", null);
            if (hunspellLibrary == null) {
                hunspellLibrary = m_configService.getProperty("com.calralia.spellchecker.hunspell.library", null);
            }
            if (hunspellLibrary == null) {
                // The list is tried in order, so a newer library version found on the disk is
                // preferred over an older one.
                for (String _hunspellLibrary : hunspellLibraryList) {
                    if (new File(_hunspellLibrary).canRead()) {
                        hunspellLibrary = _hunspellLibrary;
                        break;
                    }
                }
            }
            String dictionaryPath = m_configService.getProperty("com.calralia.office.spellchecker.hunspell.dictionaries", null);
            if (dictionaryPath == null) {
                dictionaryPath = m_configService.getProperty("com.calralia.spellchecker.hunspell.dictionaries", null);
            }
            if (dictionaryPath == null) {
                for (String _dictionaryPath : dictionaryPathList) {
                    if (new File(_dictionaryPath).canRead()) {
                        dictionaryPath = _dictionaryPath;
                        break;
                    }
                }
            }

            if (hunspellLibrary != null && dictionaryPath != null) {
                // loading the native Hunspell library may fail with an UnsatisfiedLinkError
                // or other errors, so all Throwables are caught here
                try {
                    // Checked again because a configured path is used even when it does not exist.
                    // If either path is unreadable, nothing is loaded and the status stays
                    // INITIALIZE.
                    boolean hunspellLibExists = new File(hunspellLibrary).canRead();
                    boolean dictionaryPathExists = new File(dictionaryPath).canRead();
                    if (hunspellLibExists && dictionaryPathExists) {
                        // m_hunspell is set before the container is built. If the container
                        // constructor throws, m_hunspell stays set, m_dictionaries stays null, and
                        // the next retry loads both again.
                        m_hunspell = Hunspell.getInstance(hunspellLibrary);
                        m_dictionaries = new DictionaryContainer(m_hunspell, dictionaryPath);
                    }
                } catch (UnsatisfiedLinkError e) {
                    if (LOG.isErrorEnabled()) {
                        LOG.error("Error initializing Hunspell - Unsatisfied Link Error", e);
                    }
                } catch (Throwable e) {
                    if (LOG.isErrorEnabled()) {
                        LOG.error("Error initializing Hunspell", e);
                    }
                }
            }
            // Both the library and the dictionaries are needed for ENABLED. After that, the timer
            // stops and isValid returns true.
            if (null != m_hunspell && null != m_dictionaries) {
                LOG.info("SpellCheck sucessfully initialized Hunspell library");
                return HunspellStatus.ENABLED;
            }
            // The failure warnings are logged on the first failure, not again on each retry.
            if (HunspellStatus.INITIALIZE != m_hunspellStatus) {
                if (null == m_hunspell) {
                    LOG.warn("SpellCheck failed to initialize Hunspell library. Hunspell library cannot be found or executed: " + hunspellLibrary);
                }
                if (null == m_dictionaries) {
                    LOG.warn("SpellCheck failed to initialize Hunspell library. Hunspell dictionary path cannot be found or read: " + dictionaryPath);
                }
                LOG.info(new StringBuilder(128).append("SpellCheck automatically retries to initialize Hunspell library with a period of ")
                        .append(INIT_HUNSPELL_TIMER_PERIOD_MILLIS / 1000).append("s...").toString());
            }
            return HunspellStatus.INITIALIZE;
        }
        catch (AccessControlException e) {
            // Getting here disables Hunspell for good, because the timer only keeps running while
            // the status is INITIALIZE.
            LOG.warn("AccessControlException: Spellcheck failed to initialize Hunspell library, please configure com.calralia.spellchecker.hunspell.library and com.calralia.spellchecker.hunspell.dictionaries.");
            return HunspellStatus.DISABLED;
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // members
    ///////////////////////////////////////////////////////////////////////////

    private static final String[] hunspellLibraryList = { "/usr/lib/x86_64-linux-gnu/libhunspell-1.7.so.0",
                                                          "/usr/lib64/libhunspell-1.7.so.0",
                                                          "/usr/lib/x86_64-linux-gnu/libhunspell-1.4.so.0",
                                                          "/usr/lib64/libhunspell-1.4.so.0",
                                                          "/usr/lib/x86_64-linux-gnu/libhunspell-1.3.so.0",
                                                          "/usr/lib64/libhunspell-1.3.so.0",
                                                          "/usr/lib/x86_64-linux-gnu/libhunspell-1.2.so.0",
                                                          "/usr/lib64/libhunspell-1.2.so.0",

    };

    /**
     * Default dictionary directories, tried in order when neither dictionary property is set.
     */
    private static final String[] dictionaryPathList = { "/usr/share/hunspell", "/usr/share/myspell" };

    @Autowired
    private ConfigurationService m_configService;

    /**
     * volatile because the timer thread writes the status while request threads read it in
     * isValid.
     */
    private volatile HunspellStatus        m_hunspellStatus;
    private Hunspell                       m_hunspell = null;
    /**
     * Stays null until an initialization succeeds. Every request method tests it for null before
     * looking up a dictionary.
     */
    private DictionaryContainer            m_dictionaries = null;

    /**
     * Created only when the first attempt returns INITIALIZE. destroy cancels it at shutdown.
     */
    protected Timer                      m_initHunspellTimer = null;

}
