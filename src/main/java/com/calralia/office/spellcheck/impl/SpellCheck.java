/*
 * Routes spell-check requests to one of two backends, chosen afresh on each call. The client
 * backend is preferred and Hunspell is the fallback; when neither reports itself valid, the answer
 * is an empty JSON object. An enable flag is read from configuration at bean initialisation and
 * cleared at shutdown. Only isValid consults that flag, while each request method depends solely
 * on backend validity.
 */
package com.calralia.office.spellcheck.impl;

import com.calralia.config.ConfigurationService;
import com.calralia.office.spellcheck.api.ISpellCheck;
import com.calralia.office.spellcheck.api.IValidator;
import com.calralia.office.spellcheck.impl.client.SpellCheckClient;
import com.calralia.office.spellcheck.impl.hunspell.SpellCheckHunspell;
import com.calralia.office.tools.annotation.NonNull;
import com.calralia.office.tools.annotation.RegisteredService;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered as the ISpellCheck implementation, the class also implements IValidator, so the same
 * instance answers isValid for the service.
 */
@Service
@RegisteredService(registeredClass=ISpellCheck.class)
public class SpellCheck implements InitializingBean, DisposableBean, IValidator, ISpellCheck {

    private static final Logger LOG = LoggerFactory.getLogger(SpellCheck.class);

    // - Members ---------------------------------------------------------------

    private final AtomicBoolean m_enabled = new AtomicBoolean(false);

    @Autowired
    private ConfigurationService m_configService;

    @Autowired
    private SpellCheckClient m_spellCheckClient;

    @Autowired
    private SpellCheckHunspell m_spellCheckHunspell;

    // - Implementation --------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void afterPropertiesSet() throws Exception {

        // read properties
        m_enabled.set(m_configService.getBoolProperty("io.ox/office//module/spellingEnabled", false));

        // add status information to log
        LOG.info(new StringBuilder(128).
            append("SpellChecking is ").append(m_enabled.get() ? "enabled" : "disabled").
            append(" by configuration").toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy() throws Exception {
        // Clears the flag only when it was set, so isValid returns false after shutdown.
        if (m_enabled.compareAndSet(true, false)) {
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isValid() {
        // The flag is checked first, so when spelling is disabled no backend is queried. With the
        // flag true, a valid Hunspell backend alone makes this true even if the client is invalid.
        return m_enabled.get()
                && (null != implGetValidSpellCheck());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject checkSpelling(@NonNull final JSONObject jsonParams) throws Exception {
        // The backend is selected once and held in a local, so the instance that passed the
        // validity test is the one the request goes to.
        final ISpellCheck spellCheck = implGetValidSpellCheck();
        return ((null != spellCheck) ? spellCheck.checkSpelling(jsonParams) : implGetErrorJsonObject());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject checkParagraphSpelling(@NonNull final JSONObject jsonParams) throws Exception {
        final ISpellCheck spellCheck = implGetValidSpellCheck();
        return ((null != spellCheck) ? spellCheck.checkParagraphSpelling(jsonParams) : implGetErrorJsonObject());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject suggestReplacements(@NonNull final JSONObject jsonParams) throws Exception {
        final ISpellCheck spellCheck = implGetValidSpellCheck();
        return ((null != spellCheck) ? spellCheck.suggestReplacements(jsonParams) : implGetErrorJsonObject());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject isMisspelled(@NonNull final JSONObject jsonParams) throws Exception {
        final ISpellCheck spellCheck = implGetValidSpellCheck();
        return ((null != spellCheck) ? spellCheck.isMisspelled(jsonParams) : implGetErrorJsonObject());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject getSupportedLocales() throws Exception {
        final ISpellCheck spellCheck = implGetValidSpellCheck();
        // With no valid backend, no locales are listed and the caller gets an empty object, as
        // with the other request methods.
        return ((null != spellCheck) ? spellCheck.getSupportedLocales() : implGetErrorJsonObject());
    }

    // - Implementation Helper -------------------------------------------------

    private ISpellCheck implGetValidSpellCheck() {
        // The client is tested first, and Hunspell is tested only when the client is invalid.
        // Validity is re-evaluated on every request, so the chosen backend can switch from one
        // call to the next.
        return (m_spellCheckClient.isValid()) ? m_spellCheckClient : ((m_spellCheckHunspell.isValid()) ? m_spellCheckHunspell : null);
    }

    private JSONObject implGetErrorJsonObject() {
        // A new object with no keys is built on every call, so a caller may modify the result
        // without affecting later calls.
        return new JSONObject();
    }
}
