/*
 * Holds one broker's login settings, filled in a single pass by loadConfig: it reads the plist
 * into a map through PlistFileUtil and runs every key through one of three converters (text for
 * strings, number for the two ints, flag for the booleans), so a missing or malformed value is
 * turned into a default rather than an exception. Getters only return the stored fields. Before
 * loadConfig runs, the string fields are null rather than empty, so callers should load first. The
 * two setPending setters overwrite the broker code and parameter in place, and a later loadConfig
 * call puts the plist values back.
 */
package com.valrotia.android.stock.model;

import android.content.Context;

import com.valrotia.android.stock.util.PlistFileUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The chosen broker's configuration for the login screen and the login chain: read by loadConfig(key, context)
 * from filesDir/plist/config_&lt;key&gt;.plist. A key missing from the plist gives false, 0 or an empty text.
 */
public class BrokerConfig {
    private String brokerCode;
    private String brokerParam;
    private String brokerPrefix;
    private String defaultBrokerId;
    private String loginKey;
    private String email;
    private String phone;
    private String openAccountUrl;
    private String externalUrl;
    private String externalLinkText;
    private String blockedMessage;
    private String primaryExchange;
    private String secondaryExchange;
    private String preferredExchange;
    private String exchangeHost;
    private int exchangePort;
    private String exchangePath;
    private int announcementCount;
    private boolean hasRememberMe;
    private boolean showRegisterLink;
    private boolean showForgetPassword;
    private boolean showTermLink;
    private boolean showImportantNote;
    private boolean showLoginLogo;
    private boolean hasLanguageSwitch;
    private boolean hasBlockingCheck;
    private boolean hasExtraConfig;
    private boolean hasTradeAccounts;
    private boolean canRetryExchange;
    private boolean dmaEnabled;

    /**
     * Leaves every field at its Java default (null, 0 or false) until loadConfig is called.
     */
    public BrokerConfig() {
    }

    /** Reads the broker's config plist into this object. */
    public void loadConfig(String key, Context context) {
        // The directory is the app's files directory joined to PlistFileUtil.localPlistDir by a
        // slash, and the file name comes from configFileName(key).
        Map<String, Object> m = PlistFileUtil.readPlist(
                context.getFilesDir().getPath() + "/" + PlistFileUtil.localPlistDir, PlistFileUtil.configFileName(key));
        // A null map is swapped for an empty one so that each lookup below falls through to its
        // default instead of failing.
        if (m == null) {
            m = new HashMap<String, Object>();
        }
        brokerCode = text(m, "BrokerCode");
        brokerParam = text(m, "BrokerParam");
        brokerPrefix = text(m, "BrokerPrefix");
        defaultBrokerId = text(m, "DefaultBrokerId");
        loginKey = text(m, "LoginKey");
        email = text(m, "Email");
        phone = text(m, "Phone");
        openAccountUrl = text(m, "OpenAccountUrl");
        externalUrl = text(m, "ExternalUrl");
        externalLinkText = text(m, "ExternalLinkText");
        blockedMessage = text(m, "BlockedMessage");
        primaryExchange = text(m, "PrimaryExchange");
        secondaryExchange = text(m, "SecondaryExchange");
        preferredExchange = text(m, "PreferredExchange");
        exchangeHost = text(m, "ExchangeHost");
        exchangePath = text(m, "ExchangePath");
        // Ports and counts go through number: a stored Number such as 8080.0 becomes 8080 by
        // truncation, the text " 443 " becomes 443, and text like "80a" gives 0.
        exchangePort = number(m, "ExchangePort");
        announcementCount = number(m, "AnnouncementCount");
        // Several plist keys differ from the field names; for example, RememberMe fills
        // hasRememberMe and RetryExchange fills canRetryExchange.
        hasRememberMe = flag(m, "RememberMe");
        showRegisterLink = flag(m, "ShowRegisterLink");
        showForgetPassword = flag(m, "ShowForgetPassword");
        showTermLink = flag(m, "ShowTermLink");
        showImportantNote = flag(m, "ShowImportantNote");
        showLoginLogo = flag(m, "ShowLoginLogo");
        hasLanguageSwitch = flag(m, "LanguageSwitch");
        hasBlockingCheck = flag(m, "BlockingCheck");
        hasExtraConfig = flag(m, "ExtraConfig");
        hasTradeAccounts = flag(m, "TradeAccounts");
        canRetryExchange = flag(m, "RetryExchange");
        dmaEnabled = flag(m, "DmaEnabled");
    }

    private static String text(Map<String, Object> m, String key) {
        Object v = m.get(key);
        // Any non-null value is turned into text with toString, so a number stored under a text
        // key, such as 12, comes back as "12".
        return v == null ? "" : v.toString();
    }

    private static boolean flag(Map<String, Object> m, String key) {
        Object v = m.get(key);
        // A stored Boolean is used as is; anything else is trimmed and parsed ignoring case, so "
        // TRUE " gives true while "yes" or "1" gives false.
        return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString().trim());
    }

    private static int number(Map<String, Object> m, String key) {
        Object v = m.get(key);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        try {
            return v == null ? 0 : Integer.parseInt(v.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The broker code sent at login: the plist's, unless a deep link handed another one over. */
    public String getBrokerCode() {
        return brokerCode;
    }

    /**
     * Replaces the loaded broker code in place; nothing keeps the plist value, so only another
     * loadConfig restores it.
     */
    public void setPendingBrokerCode(String brokerCode) {
        this.brokerCode = brokerCode;
    }

    /** The broker parameter sent at login: the plist's, unless a deep link handed another one over. */
    public String getBrokerParam() {
        return brokerParam;
    }

    /**
     * Works like setPendingBrokerCode, but for the broker parameter.
     */
    public void setPendingBrokerParam(String brokerParam) {
        this.brokerParam = brokerParam;
    }

    public String getBrokerPrefix() {
        return brokerPrefix;
    }

    public String getDefaultBrokerId() {
        return defaultBrokerId;
    }

    public String getLoginKey() {
        return loginKey;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getOpenAccountUrl() {
        return openAccountUrl;
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    public String getExternalLinkText() {
        return externalLinkText;
    }

    public String getBlockedMessage() {
        return blockedMessage;
    }

    public String getPrimaryExchange() {
        return primaryExchange;
    }

    public String getSecondaryExchange() {
        return secondaryExchange;
    }

    public String getPreferredExchange() {
        return preferredExchange;
    }

    public String getExchangeHost() {
        return exchangeHost;
    }

    /**
     * Zero when ExchangePort is absent or is not a whole number.
     */
    public int getExchangePort() {
        return exchangePort;
    }

    public String getExchangePath() {
        return exchangePath;
    }

    public int getAnnouncementCount() {
        return announcementCount;
    }

    public boolean hasRememberMe() {
        return hasRememberMe;
    }

    public boolean showRegisterLink() {
        return showRegisterLink;
    }

    public boolean showForgetPassword() {
        return showForgetPassword;
    }

    public boolean showTermLink() {
        return showTermLink;
    }

    public boolean showImportantNote() {
        return showImportantNote;
    }

    public boolean showLoginLogo() {
        return showLoginLogo;
    }

    public boolean hasLanguageSwitch() {
        return hasLanguageSwitch;
    }

    public boolean hasBlockingCheck() {
        return hasBlockingCheck;
    }

    public boolean hasExtraConfig() {
        return hasExtraConfig;
    }

    public boolean hasTradeAccounts() {
        return hasTradeAccounts;
    }

    public boolean canRetryExchange() {
        return canRetryExchange;
    }

    /**
     * False unless DmaEnabled holds Boolean true or the text true.
     */
    public boolean isDmaEnabled() {
        return dmaEnabled;
    }
}
