/*
 * Holds every configuration value in a field that load fills once and a getter reads; only the
 * quantity unit also has a setter. load reads a single map and passes each key through small
 * readers that accept booleans and numbers either as typed values or as text, and fall back to a
 * fixed default when the key is absent. A null map is treated as empty, so every field still gets
 * its default. Icons are looked up by drawable name through the context, which load stores before
 * any icon is read. Besides its own fields, load writes AppConfig's host, port and the region
 * entry for the package.
 */
package com.valrotia.android.stock.model;

import android.content.Context;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.util.PlistFileUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app-wide settings: read by load(packageName, context) from filesDir/plist/config_&lt;packageName&gt;.plist
 * (the config the splash screen fetched or copied from the assets). A key missing from the plist gives the default
 * of its getter: false, 0, an empty text or list, the app's own icon; the root check defaults to on. Load also
 * points AppConfig.host and AppConfig.port at the quote server the plist names (QcHost, QcPort).
 */
public class AppSettings {
    /**
     * Names the plist file to read and is kept so that reload reads the same one.
     */
    private String packageName;

    // servers
    private String pushUrl;
    /**
     * The address fields come from the key of the same name with a capital first letter, and are
     * an empty text when missing; the exceptions are baseUrl, read from DtiPageUrl, and the two
     * chart URLs, which are null when missing.
     */
    private String serverHost;
    /**
     * Null rather than empty when the plist lacks the key, so a reader must handle null.
     */
    private String chartUrlPrimary;
    private String chartUrlSecondary;
    private String chartBaseUrl;
    private String chartServerType;
    private String screenerBaseUrl;
    private String iBillionaireUrl;
    private String dtiUrl;
    /**
     * Read from the DtiPageUrl key, not from a key named like the field.
     */
    private String baseUrl;
    private String elasticNewsUrl;
    private String researchReportUrl;
    private String capitalIQUrl;
    private String fundamentalUrl;
    private String stockAlertUrl;
    private String announcementUrl;
    private String aboutUrl;
    private String termsUrl;
    private String privacyUrl;
    private String disclaimerUrl;
    private String subscriptionServicesUrl;
    private String subscriptionStatusUrl;

    // protocol and start switches
    private boolean rootCheckEnabled;
    /**
     * All switches in this group and the feature group default to false when the key is missing;
     * rootCheckEnabled alone defaults to true.
     */
    private boolean tutorialEnabled;
    private boolean textMode;
    private boolean extendedFields;
    private boolean newKeyMode;
    /**
     * WatchlistActivity's task reads this to send the user parameter as bytes (USERPARAMINBYTE) or
     * as the stored string (USERPARAM).
     */
    private boolean userParamInBytes;
    private boolean e2eeEnabled;
    private boolean hasAtpServer;
    private boolean customServerEnabled;
    private boolean customStreamerEnabled;
    private boolean refreshIntervalEnabled;

    // features
    private boolean canChangePassword;
    private boolean canChangePin;
    private boolean canEnterPrice;
    private boolean canEnterQuantity;
    private boolean tradingEnabled;
    /**
     * Read from the QuantityLimit key.
     */
    private boolean hasQuantityLimit;
    private boolean archiveNewsEnabled;
    private boolean chartDisabled;
    private boolean useSymbolCode;
    private boolean deductCharges;
    private boolean dtiEnabled;
    private boolean dtiSupported;
    private boolean elasticNewsEnabled;
    private boolean iBillionaireEnabled;
    private boolean iBillionaireInApp;
    private boolean iScreenerEnabled;
    private boolean ideasEnabled;
    private boolean imageDepthMode;
    private boolean imageSearchEnabled;
    private boolean newsFeedEnabled;
    private boolean stockNewsEnabled;
    private boolean noteEnabled;
    private boolean orderBookEnabled;
    private boolean pinRequired;
    private boolean plainNewsTitle;
    private boolean portfolioDisclaimerRequired;
    private boolean poweredByShown;
    private boolean pushNotiEnabled;
    private boolean ratingEnabled;
    private boolean remoteNewsEnabled;
    private boolean researchModule;
    private boolean sgxEnabled;
    private boolean showSymbolName;
    private boolean stockAlertEnabled;
    private boolean touchIdEnabled;
    private boolean tradeLimitDetailed;
    private boolean tradePinPromptEnabled;
    private boolean tradePreferenceEnabled;
    private boolean triggerWarningEnabled;
    private boolean watchlistLimited;
    private boolean watchlistLimitEnabled;
    private boolean showShortSell;
    private boolean showSkipConfirm;
    private boolean useBaseSymbol;

    // numbers
    private int idleTimeoutMillis;
    /**
     * These, and idleTimeoutMillis above them, default to 0 when missing or when their text
     * doesn't parse as an int.
     */
    private int announcementFlag;
    private int tradeType;
    private int refreshInterval;
    private int lotSize;
    private int lotDigits;
    private int secondaryLotUnitMode;
    private int maxStocksPerWatchlist;
    private int maxWatchlists;
    /**
     * The only field that has a setter besides being loaded; 0 when the plist lacks it.
     */
    private int viewQuantityMeasurement;

    // texts
    private String appTitle;
    /**
     * Every text in this group is an empty text when its key is missing, never null.
     */
    private String appIntro;
    private String appConclusion;
    private String keyFeaturesTitle;
    private String requirements;
    private String sponsor;
    private String product;
    private String sponsorCode;
    private String researchSource;
    private String researchCode;
    private String newsCode;
    private String capitalIQTitle;
    private String fundamentalTitle;
    private String fundamentalNewsLabel;
    private String researchLabel;
    private String newsSource;
    private String defaultReportPeriod;
    private String sourceCode;
    private String stockAlertBrokerCode;
    private String stockAlertDisclaimer;
    private String tValueTitle;
    private String moverTitle;
    private String currencyRateLabel;
    /**
     * Also stored in AppConfig.regionByPackage under the package name during load.
     */
    private String countryCode;

    // lists
    private List<String> keyFeatures;
    /**
     * Every list field is a new list built by load, empty when the key is missing or isn't a list,
     * so after load none of them is null.
     */
    private List<String> termsOfService;
    private List<String> termsAndConditions;
    private List<String> privacyPolicy;
    /**
     * Read from the Disclaimer key.
     */
    private List<String> disclaimerList;
    /**
     * Read from the DtiTerms key.
     */
    private List<String> items;
    private List<String> sectorCodes;
    private List<String> noTradingSectors;
    private List<String> shortSellSymbols;
    private List<String> privateOrderMarkets;
    private List<String> excludedPayments;
    /**
     * Only the entries of NewsCategories that are maps are kept; any other entries are skipped.
     */
    private List<Map<String, Object>> newsCategories;

    // icons (drawable resource ids)
    private int iconResource;
    /**
     * Each icon field holds a drawable resource id and falls back to the app's own icon, so it is
     * never 0 after load.
     */
    private int settingsIcon;
    private int announcementIcon;
    private int forgetPinIconResource;
    private int fundamentalIconResource;
    private int newsIconResId;
    private int infoIcon;
    private int orderConfirmIcon;
    private int orderDetailIcon;
    private int portfolioDetailIcon;
    private int aboutBackground;
    private int titleBarBackground;

    /**
     * The application context when one is available, so that a long-lived settings object does not
     * keep an activity alive.
     */
    private Context context;

    /**
     * Until load runs, texts and lists are null, flags false and numbers 0, including the root
     * check.
     */
    public AppSettings() {
    }

    /** Reads the settings of the given package's config plist into this object. */
    public void load(String packageName, Context context) {
        this.packageName = packageName;
        // Stored before any icon lookup, because icon reads this.context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Map<String, Object> m = PlistFileUtil.readPlist(
                this.context.getFilesDir().getPath() + "/" + PlistFileUtil.localPlistDir,
                PlistFileUtil.configFileName(packageName));
        // A null read is replaced by an empty map, so every key below takes its default.
        if (m == null) {
            m = new java.util.HashMap<String, Object>();
        }

        // The current AppConfig values serve as the defaults, so a plist without QcHost or QcPort
        // leaves them unchanged; every load, reload included, rewrites them.
        AppConfig.host = text(m, "QcHost", AppConfig.host);
        AppConfig.port = number(m, "QcPort", AppConfig.port);
        pushUrl = text(m, "PushUrl", "");
        serverHost = text(m, "ServerHost", "");
        chartUrlPrimary = text(m, "ChartUrlPrimary", null);
        chartUrlSecondary = text(m, "ChartUrlSecondary", null);
        chartBaseUrl = text(m, "ChartBaseUrl", "");
        chartServerType = text(m, "ChartServerType", "");
        screenerBaseUrl = text(m, "ScreenerBaseUrl", "");
        iBillionaireUrl = text(m, "IBillionaireUrl", "");
        dtiUrl = text(m, "DtiUrl", "");
        baseUrl = text(m, "DtiPageUrl", "");
        elasticNewsUrl = text(m, "ElasticNewsUrl", "");
        researchReportUrl = text(m, "ResearchReportUrl", "");
        capitalIQUrl = text(m, "CapitalIQUrl", "");
        fundamentalUrl = text(m, "FundamentalUrl", "");
        stockAlertUrl = text(m, "StockAlertUrl", "");
        announcementUrl = text(m, "AnnouncementUrl", "");
        aboutUrl = text(m, "AboutUrl", "");
        termsUrl = text(m, "TermsUrl", "");
        privacyUrl = text(m, "PrivacyUrl", "");
        disclaimerUrl = text(m, "DisclaimerUrl", "");
        subscriptionServicesUrl = text(m, "SubscriptionServicesUrl", "");
        subscriptionStatusUrl = text(m, "SubscriptionStatusUrl", "");

        rootCheckEnabled = flag(m, "RootCheckEnabled", true);
        tutorialEnabled = flag(m, "TutorialEnabled", false);
        textMode = flag(m, "TextMode", false);
        extendedFields = flag(m, "ExtendedFields", false);
        newKeyMode = flag(m, "NewKeyMode", false);
        userParamInBytes = flag(m, "UserParamInBytes", false);
        e2eeEnabled = flag(m, "E2eeEnabled", false);
        hasAtpServer = flag(m, "HasAtpServer", false);
        customServerEnabled = flag(m, "CustomServerEnabled", false);
        customStreamerEnabled = flag(m, "CustomStreamerEnabled", false);
        refreshIntervalEnabled = flag(m, "RefreshIntervalEnabled", false);

        canChangePassword = flag(m, "CanChangePassword", false);
        canChangePin = flag(m, "CanChangePin", false);
        canEnterPrice = flag(m, "CanEnterPrice", false);
        canEnterQuantity = flag(m, "CanEnterQuantity", false);
        tradingEnabled = flag(m, "TradingEnabled", false);
        hasQuantityLimit = flag(m, "QuantityLimit", false);
        archiveNewsEnabled = flag(m, "ArchiveNewsEnabled", false);
        chartDisabled = flag(m, "ChartDisabled", false);
        useSymbolCode = flag(m, "UseSymbolCode", false);
        deductCharges = flag(m, "DeductCharges", false);
        dtiEnabled = flag(m, "DtiEnabled", false);
        dtiSupported = flag(m, "DtiSupported", false);
        elasticNewsEnabled = flag(m, "ElasticNewsEnabled", false);
        iBillionaireEnabled = flag(m, "IBillionaireEnabled", false);
        iBillionaireInApp = flag(m, "IBillionaireInApp", false);
        iScreenerEnabled = flag(m, "IScreenerEnabled", false);
        ideasEnabled = flag(m, "IdeasEnabled", false);
        imageDepthMode = flag(m, "ImageDepthMode", false);
        imageSearchEnabled = flag(m, "ImageSearchEnabled", false);
        newsFeedEnabled = flag(m, "NewsFeedEnabled", false);
        stockNewsEnabled = flag(m, "StockNewsEnabled", false);
        noteEnabled = flag(m, "NoteEnabled", false);
        orderBookEnabled = flag(m, "OrderBookEnabled", false);
        pinRequired = flag(m, "PinRequired", false);
        plainNewsTitle = flag(m, "PlainNewsTitle", false);
        portfolioDisclaimerRequired = flag(m, "PortfolioDisclaimerRequired", false);
        poweredByShown = flag(m, "PoweredByShown", false);
        pushNotiEnabled = flag(m, "PushNotiEnabled", false);
        ratingEnabled = flag(m, "RatingEnabled", false);
        remoteNewsEnabled = flag(m, "RemoteNewsEnabled", false);
        researchModule = flag(m, "ResearchModule", false);
        sgxEnabled = flag(m, "SgxEnabled", false);
        showSymbolName = flag(m, "ShowSymbolName", false);
        stockAlertEnabled = flag(m, "StockAlertEnabled", false);
        touchIdEnabled = flag(m, "TouchIdEnabled", false);
        tradeLimitDetailed = flag(m, "TradeLimitDetailed", false);
        tradePinPromptEnabled = flag(m, "TradePinPromptEnabled", false);
        tradePreferenceEnabled = flag(m, "TradePreferenceEnabled", false);
        triggerWarningEnabled = flag(m, "TriggerWarningEnabled", false);
        watchlistLimited = flag(m, "WatchlistLimited", false);
        watchlistLimitEnabled = flag(m, "WatchlistLimitEnabled", false);
        showShortSell = flag(m, "ShowShortSell", false);
        showSkipConfirm = flag(m, "ShowSkipConfirm", false);
        useBaseSymbol = flag(m, "UseBaseSymbol", false);

        idleTimeoutMillis = number(m, "IdleTimeoutMillis", 0);
        announcementFlag = number(m, "AnnouncementFlag", 0);
        tradeType = number(m, "TradeType", 0);
        refreshInterval = number(m, "RefreshInterval", 0);
        lotSize = number(m, "LotSize", 0);
        lotDigits = number(m, "LotDigits", 0);
        secondaryLotUnitMode = number(m, "SecondaryLotUnitMode", 0);
        maxStocksPerWatchlist = number(m, "MaxStocksPerWatchlist", 0);
        maxWatchlists = number(m, "MaxWatchlists", 0);
        viewQuantityMeasurement = number(m, "ViewQuantityMeasurement", 0);

        appTitle = text(m, "AppTitle", "");
        appIntro = text(m, "AppIntro", "");
        appConclusion = text(m, "AppConclusion", "");
        keyFeaturesTitle = text(m, "KeyFeaturesTitle", "");
        requirements = text(m, "Requirements", "");
        sponsor = text(m, "Sponsor", "");
        product = text(m, "Product", "");
        sponsorCode = text(m, "SponsorCode", "");
        researchSource = text(m, "ResearchSource", "");
        researchCode = text(m, "ResearchCode", "");
        newsCode = text(m, "NewsCode", "");
        capitalIQTitle = text(m, "CapitalIQTitle", "");
        fundamentalTitle = text(m, "FundamentalTitle", "");
        fundamentalNewsLabel = text(m, "FundamentalNewsLabel", "");
        researchLabel = text(m, "ResearchLabel", "");
        newsSource = text(m, "NewsSource", "");
        defaultReportPeriod = text(m, "DefaultReportPeriod", "");
        sourceCode = text(m, "SourceCode", "");
        stockAlertBrokerCode = text(m, "StockAlertBrokerCode", "");
        stockAlertDisclaimer = text(m, "StockAlertDisclaimer", "");
        tValueTitle = text(m, "TValueTitle", "");
        moverTitle = text(m, "MoverTitle", "");
        currencyRateLabel = text(m, "CurrencyRateLabel", "");
        countryCode = text(m, "CountryCode", "");
        // Written even when the plist has no CountryCode, in which case the empty text is
        // recorded.
        AppConfig.regionByPackage.put(packageName, countryCode);

        keyFeatures = texts(m, "KeyFeatures");
        termsOfService = texts(m, "TermsOfService");
        termsAndConditions = texts(m, "TermsAndConditions");
        privacyPolicy = texts(m, "PrivacyPolicy");
        disclaimerList = texts(m, "Disclaimer");
        items = texts(m, "DtiTerms");
        sectorCodes = texts(m, "SectorCodes");
        noTradingSectors = texts(m, "NoTradingSectors");
        shortSellSymbols = texts(m, "ShortSellSymbols");
        privateOrderMarkets = texts(m, "PrivateOrderMarkets");
        excludedPayments = texts(m, "ExcludedPayments");
        newsCategories = new ArrayList<Map<String, Object>>();
        // A missing or non-list NewsCategories leaves the list empty; the cast of each map entry
        // is unchecked.
        if (m.get("NewsCategories") instanceof List) {
            for (Object entry : (List<?>) m.get("NewsCategories")) {
                if (entry instanceof Map) {
                    newsCategories.add((Map<String, Object>) entry);
                }
            }
        }

        // Every call resolves a name through the context stored at the top of load.
        iconResource = icon(m, "AppIcon");
        settingsIcon = icon(m, "SettingsIcon");
        announcementIcon = icon(m, "AnnouncementIcon");
        forgetPinIconResource = icon(m, "ForgetPinIcon");
        fundamentalIconResource = icon(m, "FundamentalIcon");
        newsIconResId = icon(m, "NewsIcon");
        infoIcon = icon(m, "InfoIcon");
        orderConfirmIcon = icon(m, "OrderConfirmIcon");
        orderDetailIcon = icon(m, "OrderDetailIcon");
        portfolioDetailIcon = icon(m, "PortfolioDetailIcon");
        aboutBackground = icon(m, "AboutBackground");
        titleBarBackground = icon(m, "TitleBarBackground");
    }

    /** Settings read afresh from the same package's plist, dropping what was changed since. */
    public AppSettings reload() {
        // A new object is returned, and this one keeps its values, including any quantity unit set
        // since; the caller decides which object to keep. It works only after load, since it needs
        // the stored package name and context.
        AppSettings settings = new AppSettings();
        settings.load(packageName, context);
        return settings;
    }

    private static String text(Map<String, Object> m, String key, String def) {
        Object v = m.get(key);
        // Any value is turned to text; e.g. a number 8080 under a text key gives "8080".
        return v == null ? def : v.toString();
    }

    private static boolean flag(Map<String, Object> m, String key, boolean def) {
        Object v = m.get(key);
        // A typed Boolean is used as is; otherwise the trimmed text counts as true only when it
        // reads "true" in any case, e.g. " TRUE " gives true and "yes" gives false.
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v == null ? def : Boolean.parseBoolean(v.toString().trim());
    }

    private static int number(Map<String, Object> m, String key, int def) {
        Object v = m.get(key);
        if (v instanceof Number) {
            // A typed number is truncated to int, e.g. 2.9 gives 2.
            return ((Number) v).intValue();
        }
        try {
            // Text is trimmed before parsing, e.g. " 15 " gives 15; text that doesn't parse, e.g.
            // "abc", gives the default.
            return v == null ? def : Integer.parseInt(v.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static List<String> texts(Map<String, Object> m, String key) {
        // Each element is turned to text with String.valueOf, so a null element becomes "null"
        // rather than being dropped.
        List<String> list = new ArrayList<String>();
        if (m.get(key) instanceof List) {
            for (Object v : (List<?>) m.get(key)) {
                list.add(String.valueOf(v));
            }
        }
        return list;
    }

    /** The drawable the plist names under key; the app's own icon when none is named or found. */
    private int icon(Map<String, Object> m, String key) {
        String name = text(m, key, "");
        // An empty name skips the lookup; getIdentifier gives 0 for a name with no drawable in
        // this package, and 0 in either case falls back to the app's icon.
        int id = name.length() == 0 ? 0
                : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id != 0 ? id : context.getApplicationInfo().icon;
    }

    public String getPushUrl() {
        return pushUrl;
    }

    public String getServerHost() {
        return serverHost;
    }

    /**
     * Null when the plist has no ChartUrlPrimary.
     */
    public String chartUrlPrimary() {
        return chartUrlPrimary;
    }

    /**
     * Null when the plist has no ChartUrlSecondary.
     */
    public String chartUrlSecondary() {
        return chartUrlSecondary;
    }

    public String getChartBaseUrl() {
        return chartBaseUrl;
    }

    public String getChartServerType() {
        return chartServerType;
    }

    public String getScreenerBaseUrl() {
        return screenerBaseUrl;
    }

    public String getIBillionaireUrl() {
        return iBillionaireUrl;
    }

    public String getDtiUrl() {
        return dtiUrl;
    }

    /**
     * The DtiPageUrl value.
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    public String getElasticNewsUrl() {
        return elasticNewsUrl;
    }

    public String getResearchReportUrl() {
        return researchReportUrl;
    }

    public String getCapitalIQUrl() {
        return capitalIQUrl;
    }

    public String getFundamentalUrl() {
        return fundamentalUrl;
    }

    public String getStockAlertUrl() {
        return stockAlertUrl;
    }

    public String getAnnouncementUrl() {
        return announcementUrl;
    }

    public String getAboutUrl() {
        return aboutUrl;
    }

    public String getTermsUrl() {
        return termsUrl;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public String getDisclaimerUrl() {
        return disclaimerUrl;
    }

    public String getSubscriptionServicesUrl() {
        return subscriptionServicesUrl;
    }

    public String getSubscriptionStatusUrl() {
        return subscriptionStatusUrl;
    }

    /**
     * The only switch that is true when the plist omits it.
     */
    public boolean isRootCheckEnabled() {
        return rootCheckEnabled;
    }

    public boolean isTutorialEnabled() {
        return tutorialEnabled;
    }

    public boolean isTextMode() {
        return textMode;
    }

    public boolean isExtendedFields() {
        return extendedFields;
    }

    public boolean isNewKeyMode() {
        return newKeyMode;
    }

    /**
     * Read on every WatchlistTask call to choose how the user parameter is sent.
     */
    public boolean isUserParamInBytes() {
        return userParamInBytes;
    }

    public boolean isE2eeEnabled() {
        return e2eeEnabled;
    }

    public boolean hasAtpServer() {
        return hasAtpServer;
    }

    public boolean isCustomServerEnabled() {
        return customServerEnabled;
    }

    public boolean isCustomStreamerEnabled() {
        return customStreamerEnabled;
    }

    public boolean isRefreshIntervalEnabled() {
        return refreshIntervalEnabled;
    }

    public boolean canChangePassword() {
        return canChangePassword;
    }

    public boolean canChangePin() {
        return canChangePin;
    }

    public boolean canEnterPrice() {
        return canEnterPrice;
    }

    public boolean canEnterQuantity() {
        return canEnterQuantity;
    }

    public boolean isTradingEnabled() {
        return tradingEnabled;
    }

    /**
     * Backed by the QuantityLimit key.
     */
    public boolean hasQuantityLimit() {
        return hasQuantityLimit;
    }

    public boolean isArchiveNewsEnabled() {
        return archiveNewsEnabled;
    }

    public boolean isChartDisabled() {
        return chartDisabled;
    }

    public boolean useSymbolCode() {
        return useSymbolCode;
    }

    public boolean isDeductCharges() {
        return deductCharges;
    }

    public boolean isDtiEnabled() {
        return dtiEnabled;
    }

    public boolean isDtiSupported() {
        return dtiSupported;
    }

    public boolean isElasticNewsEnabled() {
        return elasticNewsEnabled;
    }

    public boolean isIBillionaireEnabled() {
        return iBillionaireEnabled;
    }

    public boolean isIBillionaireInApp() {
        return iBillionaireInApp;
    }

    public boolean isIScreenerEnabled() {
        return iScreenerEnabled;
    }

    public boolean isIdeasEnabled() {
        return ideasEnabled;
    }

    public boolean isImageDepthMode() {
        return imageDepthMode;
    }

    public boolean isImageSearchEnabled() {
        return imageSearchEnabled;
    }

    public boolean isNewsFeedEnabled() {
        return newsFeedEnabled;
    }

    public boolean isStockNewsEnabled() {
        return stockNewsEnabled;
    }

    public boolean isNoteEnabled() {
        return noteEnabled;
    }

    public boolean isOrderBookEnabled() {
        return orderBookEnabled;
    }

    public boolean isPinRequired() {
        return pinRequired;
    }

    public boolean isPlainNewsTitle() {
        return plainNewsTitle;
    }

    public boolean isPortfolioDisclaimerRequired() {
        return portfolioDisclaimerRequired;
    }

    public boolean isPoweredByShown() {
        return poweredByShown;
    }

    public boolean isPushNotiEnabled() {
        return pushNotiEnabled;
    }

    public boolean isRatingEnabled() {
        return ratingEnabled;
    }

    public boolean isRemoteNewsEnabled() {
        return remoteNewsEnabled;
    }

    public boolean isResearchModule() {
        return researchModule;
    }

    public boolean isSgxEnabled() {
        return sgxEnabled;
    }

    public boolean isShowSymbolName() {
        return showSymbolName;
    }

    public boolean isStockAlertEnabled() {
        return stockAlertEnabled;
    }

    public boolean isTouchIdEnabled() {
        return touchIdEnabled;
    }

    public boolean isTradeLimitDetailed() {
        return tradeLimitDetailed;
    }

    public boolean isTradePinPromptEnabled() {
        return tradePinPromptEnabled;
    }

    public boolean isTradePreferenceEnabled() {
        return tradePreferenceEnabled;
    }

    public boolean isTriggerWarningEnabled() {
        return triggerWarningEnabled;
    }

    public boolean isWatchlistLimited() {
        return watchlistLimited;
    }

    public boolean isWatchlistLimitEnabled() {
        return watchlistLimitEnabled;
    }

    public boolean showShortSell() {
        return showShortSell;
    }

    public boolean showSkipConfirm() {
        return showSkipConfirm;
    }

    public boolean useBaseSymbol() {
        return useBaseSymbol;
    }

    public int getIdleTimeoutMillis() {
        return idleTimeoutMillis;
    }

    public int getAnnouncementFlag() {
        return announcementFlag;
    }

    public int getTradeType() {
        return tradeType;
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public int getLotSize() {
        return lotSize;
    }

    public int getLotDigits() {
        return lotDigits;
    }

    public int getSecondaryLotUnitMode() {
        return secondaryLotUnitMode;
    }

    /**
     * 0 when the plist lacks MaxStocksPerWatchlist.
     */
    public int getMaxStocksPerWatchlist() {
        return maxStocksPerWatchlist;
    }

    /**
     * 0 when the plist lacks MaxWatchlists.
     */
    public int getMaxWatchlists() {
        return maxWatchlists;
    }

    /** 1 shows and enters quantities in lots, 0 in units. */
    public int getViewQuantityMeasurement() {
        return viewQuantityMeasurement;
    }

    public void setViewQuantityMeasurement(int viewQuantityMeasurement) {
        // The value lasts only in this object; a reload rereads the plist's
        // ViewQuantityMeasurement.
        this.viewQuantityMeasurement = viewQuantityMeasurement;
    }

    public String getAppTitle() {
        return appTitle;
    }

    public String getAppIntro() {
        return appIntro;
    }

    public String getAppConclusion() {
        return appConclusion;
    }

    public String getKeyFeaturesTitle() {
        return keyFeaturesTitle;
    }

    public String getRequirements() {
        return requirements;
    }

    public String getSponsor() {
        return sponsor;
    }

    public String getProduct() {
        return product;
    }

    public String getSponsorCode() {
        return sponsorCode;
    }

    public String getResearchSource() {
        return researchSource;
    }

    public String getResearchCode() {
        return researchCode;
    }

    public String getNewsCode() {
        return newsCode;
    }

    public String getCapitalIQTitle() {
        return capitalIQTitle;
    }

    public String getFundamentalTitle() {
        return fundamentalTitle;
    }

    public String getFundamentalNewsLabel() {
        return fundamentalNewsLabel;
    }

    public String getResearchLabel() {
        return researchLabel;
    }

    public String getNewsSource() {
        return newsSource;
    }

    public String getDefaultReportPeriod() {
        return defaultReportPeriod;
    }

    public String getSourceCode() {
        return sourceCode;
    }

    public String getStockAlertBrokerCode() {
        return stockAlertBrokerCode;
    }

    public String getStockAlertDisclaimer() {
        return stockAlertDisclaimer;
    }

    public String getTValueTitle() {
        return tValueTitle;
    }

    public String getMoverTitle() {
        return moverTitle;
    }

    public String getCurrencyRateLabel() {
        return currencyRateLabel;
    }

    /**
     * The same value load put into AppConfig.regionByPackage for this package.
     */
    public String getCountryCode() {
        return countryCode;
    }

    public List<String> getKeyFeatures() {
        // Returns the field itself, so a caller's change to the list shows in these settings until
        // the next load; the same holds for every list getter.
        return keyFeatures;
    }

    public List<String> getTermsOfService() {
        return termsOfService;
    }

    public List<String> getTermsAndConditions() {
        return termsAndConditions;
    }

    public List<String> getPrivacyPolicy() {
        return privacyPolicy;
    }

    public List<String> getDisclaimerList() {
        // The list read from the Disclaimer key.
        return disclaimerList;
    }

    /** The DTI terms, one paragraph each. */
    public List<String> getItems() {
        return items;
    }

    public List<String> getSectorCodes() {
        return sectorCodes;
    }

    public List<String> getNoTradingSectors() {
        return noTradingSectors;
    }

    public List<String> getShortSellSymbols() {
        return shortSellSymbols;
    }

    public List<String> getPrivateOrderMarkets() {
        return privateOrderMarkets;
    }

    public List<String> getExcludedPayments() {
        return excludedPayments;
    }

    /** The research and news categories of the news server, as NewsCategory.load reads them. */
    public List<Map<String, Object>> getNewsCategories() {
        return newsCategories;
    }

    public int getIconResource() {
        // The app icon named by AppIcon, or the app's own icon; WatchlistActivity shows it in its
        // title bar.
        return iconResource;
    }

    public int getSettingsIcon() {
        return settingsIcon;
    }

    public int getAnnouncementIcon() {
        return announcementIcon;
    }

    public int getForgetPinIconResource() {
        return forgetPinIconResource;
    }

    public int getFundamentalIconResource() {
        return fundamentalIconResource;
    }

    public int getNewsIconResId() {
        return newsIconResId;
    }

    public int getInfoIcon() {
        return infoIcon;
    }

    public int getOrderConfirmIcon() {
        return orderConfirmIcon;
    }

    public int getOrderDetailIcon() {
        return orderDetailIcon;
    }

    public int getPortfolioDetailIcon() {
        return portfolioDetailIcon;
    }

    public int getAboutBackground() {
        return aboutBackground;
    }

    public int getTitleBarBackground() {
        // Resolved like the other icons, so it falls back to the app's icon when
        // TitleBarBackground is missing or names no drawable.
        return titleBarBackground;
    }
}
