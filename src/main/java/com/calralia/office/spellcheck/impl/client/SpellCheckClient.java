/*
 * Relays spell-checking requests as JSON over HTTP or HTTPS to a remote service whose base URL
 * comes from configuration, and converts words between each locale's character encoding and Java
 * strings. Loading configuration, at bean start-up and on reload, reads and checks the URL, clears
 * the cached locale map and, when a timer service is present, schedules a first version probe
 * after 15 seconds. The probe calls the health endpoint, checks the returned server id and, if it
 * matches, fetches the supported locales into a shared map guarded by synchronizing on its holder.
 * Each public request method proceeds only while the version validator reports valid and the
 * locale map is non-empty. It then encodes the outgoing word, posts it and decodes the words in
 * the reply. Every remote call builds and closes its own HTTP client.
 */
package com.calralia.office.spellcheck.impl.client;

import com.google.common.base.Throwables;
import com.calralia.config.ConfigurationService;
import com.calralia.config.Interests;
import com.calralia.config.Reloadable;
import com.calralia.config.Reloadables;
import com.calralia.net.ssl.SSLSocketFactoryProvider;
import com.calralia.office.spellcheck.api.ISpellCheck;
import com.calralia.office.spellcheck.api.IValidator;
import com.calralia.office.tools.annotation.NonNull;
import com.calralia.office.tools.annotation.Nullable;
import com.calralia.office.tools.annotation.RegisteredService;
import com.calralia.timer.TimerService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@RegisteredService(registeredClass = Reloadable.class)
public class SpellCheckClient implements InitializingBean, Reloadable, IValidator, ISpellCheck {

    public SpellCheckClient() {
        // The validator is built before Spring injects the autowired fields; its probe lambda
        // reads m_spellCheckURL and the other members only when it is invoked later, not here.
        m_versionValidator = implCreateVersionValidator();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs after autowiring, so m_configService is set by now; the first configuration load
        // takes the same path as any later reload.
        reloadConfiguration(m_configService);
    }

    // - Reloadable --------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void reloadConfiguration(ConfigurationService configService) {
        // The invalid flag set by I/O failures in implExecuteJSONRequest is cleared, the validator
        // is disabled and the cached locales are emptied, so nothing from the previously
        // configured service carries over; enabling waits until the new URL has been read.
        m_versionValidator.setVersionInvalid(false);
        m_versionValidator.setEnabled(false);
        implResetLocalesAndEncodings();
        LOG.info("SpellCheck client (re)loads configuration properties: [{}]", CONFIG_KEY_SPELLCHECK_SERVICE_URL);
        // m_spellCheckURL is assigned inside the condition; it is null when spell checking is
        // switched off or the URL does not parse with an http or https scheme, and then the
        // validator stays disabled.
        final boolean isEnabled = (null != (m_spellCheckURL = implReadConfig()));
        m_versionValidator.setEnabled(isEnabled);
        // When m_timerService is null, no initial probe is scheduled here.
        if (isEnabled && (null != m_timerService)) {
            // If spell check is enabled, schedule inital version check after 15s
            m_timerService.schedule(() -> m_versionValidator.getVersion(), 15000);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Interests getInterests() {
        // Only the service URL property is listed as an interest; the enabled flag read in
        // implReadConfig is not among them.
        return Reloadables.interestsForProperties(CONFIG_KEY_SPELLCHECK_SERVICE_URL);
    }

    // - IValidator --------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isValid() {
        // Delegates entirely to the validator; unlike the request methods it does not check
        // whether any locales are loaded.
        return m_versionValidator.isValid();
    }

    // -  ISpellCheck ------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable JSONObject checkSpelling(@NonNull JSONObject jsonParams) throws Exception {
        // Returns null when the input is not an object, the validator is not valid or no locales
        // are known; a blank text gets an immediate {"spellResult": []} without a remote call.
        Map<String, String> localesAndEncodings = null;
        JSONObject ret = null;
        // The locale map is copied once here, so encoding and decoding in this call use the same
        // snapshot even if a probe replaces the map meanwhile.
        if (jsonParams.isObject() && m_versionValidator.isValid() && (null != (localesAndEncodings = impGetLocalesAndEncodings()))) {
            if (null == (ret = implGetEmptyJSONArray(jsonParams, KEY_TEXT))) {
                final String word = jsonParams.optString(KEY_TEXT);
                // A missing locale falls back to en_US, and the same locale is later used to
                // decode every result item.
                final String locale = jsonParams.optString(KEY_LOCALE, DEFAULT_LOCALE);

                // The caller's jsonParams is changed in place: the text is replaced by its encoded
                // form before being posted.
                jsonParams.put(KEY_TEXT, implStringCodec(word, locale, localesAndEncodings, true));

                // execute remote call
                if (null != (ret = implExecuteJSONRequest(PATH_SPELLCHECK_SERVICE_CHECK_SPELLING, jsonParams))) {
                    // The word and its replacements of each item under spellResult are decoded
                    // with the request's locale.
                    final JSONArray jsonArray = ret.optJSONArray(KEY_SPELLRESULT);
                    // A reply without a spellResult array is returned as received.
                    for (int pos = 0; (null != jsonArray) && (pos < jsonArray.length()); pos++) {
                        implPostProcessResponse(localesAndEncodings, jsonArray.optJSONObject(pos), locale, KEY_WORD, KEY_REPLACEMENTS);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable JSONObject checkParagraphSpelling(@NonNull JSONObject jsonParams) throws Exception {
        // Each paragraph entry carries its own locale; decoding uses the locale each result item
        // reports, falling back to en_US in implPostProcessResponse when that is empty.
        Map<String, String> localesAndEncodings = null;
        JSONObject ret = null;
        if (jsonParams.isObject() && m_versionValidator.isValid() && (null != (localesAndEncodings = impGetLocalesAndEncodings()))) {
            // Starts true and turns false at the first non-blank word; blank words are left
            // untouched. Example: [{"word":" "},{"word":"teh","locale":"de-DE"}] encodes only the
            // second entry and the request is sent.
            boolean isEmptyRequest = true;
            // shortcut to prevent sending empty request
            try {
                JSONArray jsonArray = jsonParams.optJSONArray(KEY_PARAGRAPH);
                final int len = (null != jsonArray) ? jsonArray.length() : 0;
                for (int i = 0; i < len; i++) {
                    JSONObject jsonObj = jsonArray.optJSONObject(i);
                    if (null != jsonObj) {
                        final String word = jsonObj.optString(KEY_WORD);
                        final String locale = jsonObj.optString(KEY_LOCALE, DEFAULT_LOCALE);
                        // non blank word found
                        if (StringUtils.isNotBlank(word)) {
                            jsonObj.put(KEY_WORD, implStringCodec(word, locale, localesAndEncodings, true));
                            isEmptyRequest = false;
                        }
                    }
                }
                // all words blank send empty response
                if (isEmptyRequest) {
                    // Every word was blank or the paragraph array was missing or empty, so an
                    // empty result is answered locally.
                    ret = new JSONObject().put(KEY_SPELLRESULT, EMPTY_JSON_ARRAY);
                }
            } catch (Exception e) {
                // An exception here is only logged; whatever value isEmptyRequest held at that
                // moment decides whether the remote call below runs.
                LOG.warn("SpellCheck client received exception in shortcut check for empty request: {}", Throwables.getRootCause(e));
            }

            // execute remote call
            if (!isEmptyRequest && (null != (ret = implExecuteJSONRequest(PATH_SPELLCHECK_SERVICE_CHECK_PARAGRAPH_SPELLING, jsonParams)))) {
                JSONArray jsonArray = ret.optJSONArray(KEY_SPELLRESULT);
                final int len = (null != jsonArray) ? jsonArray.length() : 0;
                for (int pos = 0; pos < len; pos++) {
                    JSONObject jsonObj = jsonArray.optJSONObject(pos);
                    if (null != jsonObj) {
                        // Decodes with the locale taken from the response item, not from the
                        // request entry.
                        implPostProcessResponse(localesAndEncodings, jsonObj, jsonObj.optString(KEY_LOCALE), KEY_WORD, KEY_REPLACEMENTS);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable JSONObject suggestReplacements(@NonNull JSONObject jsonParams) throws Exception {
        Map<String, String> localesAndEncodings = null;
        JSONObject ret = null;
        if (jsonParams.isObject() && m_versionValidator.isValid() && (null != (localesAndEncodings = impGetLocalesAndEncodings()))) {
            // A blank or missing word is answered with an empty spellResult array and no remote
            // call.
            if (null == (ret = implGetEmptyJSONArray(jsonParams, KEY_WORD))) {
                final String word = jsonParams.optString(KEY_WORD);
                final String locale = jsonParams.optString(KEY_LOCALE, DEFAULT_LOCALE);

                jsonParams.put(KEY_WORD, implStringCodec(word, locale, localesAndEncodings, true));

                // execute remote call
                if (null != (ret = implExecuteJSONRequest(PATH_SPELLCHECK_SERVICE_SUGGEST_REPLACEMENTS, jsonParams))) {
                    // Here the top-level spellResult array itself holds the replacements, so no
                    // word key is decoded, only each array element.
                    implPostProcessResponse(localesAndEncodings, ret, locale, null, KEY_SPELLRESULT);
                }
            }
       }
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable JSONObject isMisspelled(@NonNull JSONObject jsonParams) throws Exception {
        Map<String, String> localesAndEncodings = null;
        JSONObject ret = null;
        if (jsonParams.isObject() && m_versionValidator.isValid() && (null != (localesAndEncodings = impGetLocalesAndEncodings()))) {
            // A blank word is answered locally with spellResult false rather than an empty array;
            // the remote reply is returned as received, with no decoding step.
            if (null == implGetEmptyJSONArray(jsonParams, KEY_WORD)) {
                final String word = jsonParams.optString(KEY_WORD);
                final String locale = jsonParams.optString(KEY_LOCALE, DEFAULT_LOCALE);

                jsonParams.put(KEY_WORD, implStringCodec(word, locale, localesAndEncodings, true));

                // execute remote call
                ret = implExecuteJSONRequest(PATH_SPELLCHECK_SERVICE_IS_MISSPELLED, jsonParams);
            } else {
                ret = new JSONObject().put(KEY_SPELLRESULT, false);
            }
        }
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable JSONObject getSupportedLocales() throws Exception {
        Map<String, String> localesAndEncodings = null;
        if (m_versionValidator.isValid() && (null != (localesAndEncodings = impGetLocalesAndEncodings()))) {
            // Returns the normalized keys (underscores) under "SupportedLocales", the alternate
            // key name that implUpdateLocalesAndEncodings also accepts; order follows HashMap
            // iteration and is not fixed.
            return new JSONObject().put(KEY_SUPPORTEDLOCALES_ALT, new JSONArray(localesAndEncodings.keySet()));
        }
        return null;
    }

    /**
     * Holds nothing to release; each HTTP client is closed after its own request.
     */
    public void shutdown() {
    }

    // - privates implementation -------------------------------------------

    private @Nullable String implReadConfig() {
        // Returns null when the configuration service is missing, spell checking is switched off
        // (the flag defaults to true when absent) or the URL is not usable; a blank configured URL
        // falls back to the localhost default.
        String ret = null;
        final ConfigurationService configService = m_configService;
        if ((null != configService) && configService.getBoolProperty(CONFIG_KEY_SPELLCHECK_ENABLED, true)) {
            String spellCheckServiceUrlStr = configService.getProperty(CONFIG_KEY_SPELLCHECK_SERVICE_URL, null);
            String errorMsg = null;
            if (StringUtils.isBlank(spellCheckServiceUrlStr)) {
                spellCheckServiceUrlStr = CONFIG_DEFAULT_SPELLCHECK_SERVICE_URL;
            }
            if (StringUtils.isNotBlank(spellCheckServiceUrlStr)) {
                try {
                    final java.net.URI spellCheckURI = new java.net.URI(spellCheckServiceUrlStr);
                    final String usedScheme = spellCheckURI.getScheme().toLowerCase().trim();
                    if ("http".equals(usedScheme) || "https".equals(usedScheme)) {
                        ret = spellCheckServiceUrlStr;
                    } else {
                        errorMsg = "SpellCheck client service URL has no 'http' or 'https' protocol specified (" + spellCheckServiceUrlStr + ")";
                    }
                } catch (Exception e) {
                    errorMsg = "SpellCheck client service URL not valid (" + spellCheckServiceUrlStr + "): " + Throwables.getRootCause(e);
                }
            }
            if (null != errorMsg) {
                // The error is logged and ret stays null, which leaves spell checking disabled.
                LOG.error(errorMsg);
            }
        }
        return ret;
    }

    private VersionValidator implCreateVersionValidator() {
        // The first lambda is the version probe: it returns the service's serverAPI number only
        // when the health reply carries the expected server id and the supported locales were
        // loaded; every other path returns VERSION_INVALID.
        return new VersionValidator(() -> {
            try {
                JSONObject jsonResponse = implExecuteJSONRequest(PATH_SPELLCHECK_SERVICE_HEALTH, null);
                if (null != jsonResponse) {
                    JSONObject jsonHealth = jsonResponse.optJSONObject(KEY_HEALTH);
                    String serverId = (null != jsonHealth) ? jsonHealth.optString(KEY_SERVERID) : null;
                    // validate serverId
                    if (!HTTPSERVER_ID_SPELLCHECK.equalsIgnoreCase(serverId)) {
                        // A reachable server with a different or missing id is treated like an
                        // unreachable one, and its locales are not loaded.
                        return VersionValidator.VERSION_INVALID;
                    }
                    // afterwards update locales
                    return implUpdateLocalesAndEncodings() ? jsonHealth.optInt(KEY_SERVERAPI, VersionValidator.VERSION_INVALID) : VersionValidator.VERSION_INVALID;
                } else {
                    // compareAndSet lets the unreachable-service error be logged only for the
                    // first null reply of this instance; the flag is never reset, not even on
                    // reload.
                    if (m_subsequentRemoteCall.compareAndSet(false, true)) {
                        LOG.error("SpellCheck client is not able to get remote connection to {}. Please install SpellCheck service and set appropriate config item '{}'.", m_spellCheckURL, CONFIG_KEY_SPELLCHECK_SERVICE_URL);
                    }
                }
            } catch (IOException e) {
                // silently ignored as long as spell check service is not available yet
                if (LOG.isTraceEnabled()) {
                    LOG.trace("SpellCheck client received exception while validating server response: {} [{}]", m_spellCheckURL, Throwables.getRootCause(e));
                }
            } catch (Exception e) {
                // The exception thrown by implExecuteJSONRequest when no SSL context is available
                // ends here.
                LOG.error("SpellCheck client received exception in #getVersion handler call: {} [{}]", m_spellCheckURL, Throwables.getRootCause(e));
            }
            return VersionValidator.VERSION_INVALID;
        }, (final int oldVersion, final int newVersion) -> {
            // This handler only logs the new version number, printing n/a while no URL is
            // configured.
            LOG.info("SpellCheck client established remote connection to: {} [serverAPIVersion: {}]",
                ((null != m_spellCheckURL) ? m_spellCheckURL : "n/a"),
                newVersion);
        }, (final int oldVersion, final int newVersion) -> {
            // This handler empties the locale map, so the request methods return null until a
            // later probe loads the locales again.
            implResetLocalesAndEncodings();
            LOG.warn("SpellCheck client lost remote connection to: {}", ((null != m_spellCheckURL) ? m_spellCheckURL : "n/a"));
         });
    }

    /**
     * Accepts the list under "supportedLocales" or "SupportedLocales"; elements are either objects
     * with locale and encoding, or plain locale strings. Example: ["de-DE",
     * {"locale":"ru-RU","encoding":"KOI8-R"}] gives {de_DE=UTF-8, ru_RU=KOI8-R}.
     */
    boolean implUpdateLocalesAndEncodings() throws Exception {
        JSONObject jsonLocales = implExecuteJSONRequest(PATH_SPELLCHECK_SERVICE_GET_SUPPORTED_LOCALES, null);
        if (null != jsonLocales) {
            JSONArray jsonLocalesArray = jsonLocales.optJSONArray(KEY_SUPPORTEDLOCALES);
            if (null == jsonLocalesArray) {
                jsonLocalesArray = jsonLocales.optJSONArray(KEY_SUPPORTEDLOCALES_ALT);
            }
            if (null != jsonLocalesArray) {
                Map<String, String> localesMap = new HashMap<>(jsonLocalesArray.length());
                for (Object curObj : jsonLocalesArray.asList()) {
                    if (curObj instanceof Map) {
                        @SuppressWarnings("unchecked")
                        final Map<String, Object> curMap = (Map<String, Object>) curObj;
                        // A non-string locale or encoding value throws ClassCastException, which
                        // propagates to the probe's catch; a null locale normalizes to en_US, and
                        // when two entries normalize to the same locale the later one wins.
                        final String curLocale = (String) curMap.get(KEY_LOCALE);
                        final String curEncoding = (String) curMap.get(KEY_ENCODING);
                        localesMap.put(implGetNormalizedLocale(curLocale), (null != curEncoding) ? curEncoding : DEFAULT_ENCODING);
                    } else if (curObj instanceof String) {
                        localesMap.put(implGetNormalizedLocale((String) curObj), DEFAULT_ENCODING);
                    } else {
                        // The unusable element is skipped and the rest of the list is still used;
                        // a list of only such elements gives an empty map and still returns true.
                        LOG.error("SpellCheck client updating locales received no valid object");
                    }
                }
                // The whole map is swapped under the holder's lock, so it cannot interleave with
                // the clear in implResetLocalesAndEncodings or the copy in
                // impGetLocalesAndEncodings.
                synchronized (m_localesAndEncodings) {
                    m_localesAndEncodings.set(localesMap);
                }
                return true;
            }
        }
        // False when the call failed or the reply had neither list key, which makes the probe
        // report VERSION_INVALID.
        return false;
    }

    /**
     * Empties the currently held map in place instead of replacing it; snapshots already handed
     * out by impGetLocalesAndEncodings are separate copies and stay filled.
     */
    void implResetLocalesAndEncodings() {
        synchronized (m_localesAndEncodings) {
            final Map<String, String> localesMap = m_localesAndEncodings.get();
            if (null != localesMap) {
                localesMap.clear();
            }
        }
    }

    @SuppressWarnings("null")
    @Nullable
    Map<String, String> impGetLocalesAndEncodings() {
        // Returns a copy, or null when no locales are loaded, so callers treat an empty map like
        // an invalid service.
        Map<String, String> ret = new HashMap<>(16);
        synchronized (m_localesAndEncodings) {
            final Map<String, String> localesMap = m_localesAndEncodings.get();
            if (null != localesMap) {
                ret.putAll(localesMap);
            }
        }
        return (ret.size() > 0) ? ret : null;
    }

    /**
     * Only hyphens are changed, not letter case: "en-GB" becomes "en_GB", while null or blank
     * becomes "en_US".
     */
    String implGetNormalizedLocale(final String locale) {
        return StringUtils.isNotBlank(locale) ? locale.replace('-', '_') : DEFAULT_LOCALE;
    }

    /**
     * The string passes through unchanged when it is blank, when its normalized locale is not in
     * the map, or when that locale's encoding is UTF-8 in any letter case.
     */
    String implStringCodec(final String str, final String locale, final Map<String, String> localeAndEncodingMap, final boolean encode) {
        if (StringUtils.isBlank(str)) {
            return str;
        }
        final String encoding = localeAndEncodingMap.get(implGetNormalizedLocale(locale));
        if ((null != encoding) && !"utf-8".equalsIgnoreCase(encoding)) {
            try {
                if (encode) {
                    final byte[] byteArray = str.getBytes(encoding);
                    final StringBuilder strBuilder = new StringBuilder(byteArray.length);
                    // Encoding turns each byte in the locale's charset into one char of value 0 to
                    // 255, carrying raw bytes through the UTF-8 JSON body; for example byte -23
                    // masked with 0xFF gives 233, char U+00E9.
                    for (byte curByte : byteArray) {
                        strBuilder.append((char) (curByte & 0xFF));
                     }
                    return strBuilder.toString();
                } else {
                    int len = str.length();
                    if (len > 0) {
                        byte[] codePoints = new byte[len];
                        char curChar;
                        for (int i = 0; i < len; i++) {
                            curChar = str.charAt(i);
                            // Decoding reverses this: chars below 256 become the byte of the same
                            // value, any higher char becomes 32, a space, and the bytes are then
                            // read with the locale's charset.
                            codePoints[i] = (curChar < 256) ? (byte) curChar : (byte) 32;
                        }
                        return new String(codePoints, encoding);
                    }
                    return str;
                }
            } catch (Exception e) {
                // On failure, such as an unsupported charset name, the original string is returned
                // unchanged.
                LOG.warn("SpellCheck client received exception while encoding string {} (locale: {}, encoding  {}): {}", str, locale, encoding, Throwables.getRootCause(e));
            }
        }
        return str;
    }

    @SuppressWarnings("resource")
    @Nullable
    JSONObject implExecuteJSONRequest(@NonNull String path, @Nullable JSONObject optionalJsonRequestData) throws Exception {
        // Missing SSL context is thrown rather than returned as null, so it reaches the public
        // method's caller or the probe's generic catch.
        final SSLContext sslContext = (null != m_sslSocketFactoryProvider ) ? m_sslSocketFactoryProvider.getOriginatingDefaultContext() : null;
        if (null == sslContext) {
            throw new Exception("SpellCheck client could not get SSLContext to create HttpClient instance");
        }

        // A new client is built for every call and closed in the finally block, so no connections
        // are reused between calls.
        final CloseableHttpClient managedHttpClient = org.apache.http.impl.client.HttpClients.custom()
                .setSSLContext(sslContext)
                .build();
        if (null == managedHttpClient) {
            throw new Exception("SpellCheck client could not get managed HttpClient instance");
        }

        HttpRequestBase request = null;
        HttpResponse httpResponse = null;
        try {
            final HttpClientContext context = HttpClientContext.create();
            // The path gets a leading slash if it lacks one and is appended to the configured base
            // URL as it stands.
            final java.net.URI targetURI = new URIBuilder(m_spellCheckURL + (path.startsWith("/") ?  path : "/" + path)).build();

            // Timeouts come from SpellCheckHttpConfigProvider; the connect timeout also bounds the
            // wait for a connection from the client's pool.
            final RequestConfig requestConfig = org.apache.http.client.config.RequestConfig.custom()
                .setConnectionRequestTimeout(SpellCheckHttpConfigProvider.getConnectTimeoutMillis())
                .setConnectTimeout(SpellCheckHttpConfigProvider.getConnectTimeoutMillis())
                .setSocketTimeout(SpellCheckHttpConfigProvider.getSocketReadTimeoutMillis())
                .build();

            // POST with a JSON body when data is given, GET otherwise; the health and locale
            // probes send no data.
            request = (null != optionalJsonRequestData) ? new HttpPost(targetURI) : new HttpGet(targetURI);
            request.setConfig(requestConfig);
            request.addHeader("Accept", MIME_TYPE_JSON);
            if (null != optionalJsonRequestData) {
                request.addHeader("Content-Type", MIME_TYPE_JSON);
                ((HttpPost)request).setEntity(new StringEntity(optionalJsonRequestData.toString(), ContentType.APPLICATION_JSON));
            }

            httpResponse = managedHttpClient.execute(request, context);

            final StatusLine statusLine = httpResponse.getStatusLine();
            final int statusCode = statusLine.getStatusCode();

            if (HttpStatus.SC_OK == statusCode) {
                // Only status 200 yields a result; the body is read as UTF-8, and a body that is
                // not a JSON object throws, which the generic catch turns into a null return.
                return new JSONObject(EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8));
            }
            if (HttpStatus.SC_REQUEST_TIMEOUT == statusCode) {
                LOG.error("SpellCheck client received 'Request timeout' server error response: [code: {}]",statusCode);
            } else if (SC_TOO_MANY_REQUESTS == statusCode) {
                LOG.error("SpellCheck client received 'Too many requests' server error response: [code: {}]",statusCode);
            } else {
                LOG.warn("SpellCheck client received invalid server response: [code: {}, reason: {}]", statusCode, statusLine.getReasonPhrase());
            }
            // For any other status the body is drained and null is returned.
            EntityUtils.consume(httpResponse.getEntity());
        } catch (IOException e) {
            // silently ignored as long as spell check service is not available
            if (LOG.isTraceEnabled()) {
                LOG.trace("SpellCheck client received exception during server request: {}", Throwables.getRootCause(e));
            }
            // I/O failures such as a refused connection or a timeout mark the version invalid;
            // reloadConfiguration clears that flag again.
            m_versionValidator.setVersionInvalid(true);
        } catch (Exception e) {
            LOG.error("SpellCheck client received exception during server request: {}", Throwables.getRootCause(e));
        } finally {
            // close httpResponse to free up allocated resources
            com.calralia.rest.client.httpclient.HttpClients.close(request, httpResponse);
            try {
                // closing managed HttpClient
                managedHttpClient.close();
            } catch (final IOException e) {
                LOG.error("SpellCheck client received exception when closing HttpClient: {}", Throwables.getRootCause(e));
            }
        }
        return null;
    }

    /**
     * Decodes, in place, the value under wordKey and each element of the array under arrayKey;
     * passing null for either key skips that part, and an empty locale falls back to en_US.
     */
    void implPostProcessResponse(@NonNull Map<String, String> localesAndEncodings, @Nullable JSONObject jsonObj, @Nullable String locale, @Nullable String wordKey, @Nullable String arrayKey) throws Exception {
        if (null != jsonObj) {
            final String localeToUse = StringUtils.isEmpty(locale) ? DEFAULT_LOCALE : locale;
            if (null != wordKey) {
                final String word = jsonObj.optString(wordKey);
                jsonObj.put(wordKey, implStringCodec(word, localeToUse, localesAndEncodings, false));
            }
            if (null != arrayKey) {
                JSONArray jsonArray = jsonObj.optJSONArray(arrayKey);
                final int len = (null != jsonArray) ? jsonArray.length() : 0;
                for (int pos = 0; pos < len; pos++) {
                    jsonArray.put(pos, implStringCodec(jsonArray.optString(pos), localeToUse, localesAndEncodings, false));
                }
            }
        }
    }

    // - private implementation --------------------------------------------

    private @Nullable JSONObject implGetEmptyJSONArray(@NonNull JSONObject jsonParams, @NonNull String key) {
        // Returns a ready-made empty result when the value under key is missing or blank; null
        // tells the caller to make the remote call.
        try {
            if (StringUtils.isBlank(jsonParams.optString(key))) {
                return new JSONObject().put(KEY_SPELLRESULT, EMPTY_JSON_ARRAY);
            }
        } catch (Exception e) {
            LOG.warn("SpellCheck client received exception in shortcut check for empty request: {}", Throwables.getRootCause(e));
        }
        return null;
    }

    // - Members ----------------------------------------------------------

    private static final Logger LOG = LoggerFactory.getLogger(SpellCheckClient.class);

    /**
     * Read as a boolean that defaults to true when absent.
     */
    private final static String CONFIG_KEY_SPELLCHECK_ENABLED = "io.ox/office//module/spellingEnabled";

    private final static String CONFIG_KEY_SPELLCHECK_SERVICE_URL = "com.calralia.office.spellcheck.remoteURL";
    /**
     * Used whenever the URL property is blank, so a default setup targets a service on the local
     * host.
     */
    private final static String CONFIG_DEFAULT_SPELLCHECK_SERVICE_URL = "http://localhost:8003";

    // - constants ---------------------------------------------------------

    private final static String DEFAULT_ENCODING = "UTF-8";
    /**
     * Fallback for missing request locales and for blank locales in the service's list.
     */
    private final static String DEFAULT_LOCALE = "en_US";

    /**
     * Compared case-insensitively with serverId from the health reply; any other value makes the
     * probe return VERSION_INVALID.
     */
    private final static String HTTPSERVER_ID_SPELLCHECK = "77fdc062-570b-11ea-91c3-8bd6e5445cb5";

    private final static String PATH_SPELLCHECK_SERVICE_HEALTH = "/health";
    private final static String PATH_SPELLCHECK_SERVICE_CHECK_SPELLING = "/check-spelling";
    private final static String PATH_SPELLCHECK_SERVICE_CHECK_PARAGRAPH_SPELLING = "/check-paragraph-spelling";
    private final static String PATH_SPELLCHECK_SERVICE_SUGGEST_REPLACEMENTS = "/suggest-replacements";
    private final static String PATH_SPELLCHECK_SERVICE_GET_SUPPORTED_LOCALES = "/supported-locales";
    private final static String PATH_SPELLCHECK_SERVICE_IS_MISSPELLED = "/is-misspelled";

    private final static String KEY_ENCODING = "encoding";
    private final static String KEY_HEALTH = "health";
    private final static String KEY_LOCALE = "locale";
    private final static String KEY_PARAGRAPH = "paragraph";
    private final static String KEY_REPLACEMENTS = "replacements";
    private final static String KEY_SERVERAPI = "serverAPI";
    private final static String KEY_SERVERID = "serverId";
    private final static String KEY_SPELLRESULT = "spellResult";
    private final static String KEY_SUPPORTEDLOCALES = "supportedLocales";
    /**
     * Same name with a capital S; accepted when reading the service's list and used as the key in
     * getSupportedLocales replies.
     */
    private final static String KEY_SUPPORTEDLOCALES_ALT = "SupportedLocales";
    private final static String KEY_TEXT = "text";
    private final static String KEY_WORD = "word";

    private static final String MIME_TYPE_JSON = "application/json";

    /**
     * One shared instance is placed in every locally answered empty reply.
     */
    private static final JSONArray EMPTY_JSON_ARRAY = new JSONArray();

    /**
     * Compared with the status code so rate-limit replies are logged with their own message.
     */
    private static final int SC_TOO_MANY_REQUESTS = 429;

    final private VersionValidator m_versionValidator;

    /**
     * One-shot flag so the unreachable-service error is logged once per instance.
     */
    final private AtomicBoolean m_subsequentRemoteCall = new AtomicBoolean(false);

    @Autowired
    private ConfigurationService m_configService;

    @Autowired
    private SSLSocketFactoryProvider m_sslSocketFactoryProvider;

    @Autowired
    private TimerService m_timerService;

    /**
     * Null while spell checking is disabled or the URL is invalid; each request path is appended
     * to it.
     */
    private String m_spellCheckURL = null;

    /**
     * Holds null until the first successful locale update; the holder object itself is the lock
     * for every read, clear and replacement of the map.
     */
    private AtomicReference<Map<String, String>> m_localesAndEncodings = new AtomicReference<Map<String, String>>();
}
