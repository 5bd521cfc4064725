/*
 * Checks how AppSettings reads a plist config file from the app's files directory. Each test first
 * writes a small plist under a key, then has a new AppSettings load that key. Present entries come
 * back through the getters, and absent ones give fixed defaults. Host and port land in the static
 * fields of AppConfig rather than in the settings object.
 */
package com.valrotia.android.stock.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.util.PlistFileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    /**
     * Writes a plist holding a Version entry plus the given entries, under the name
     * PlistFileUtil.configFileName(key) in the local plist directory. It then loads a fresh
     * AppSettings from that key.
     */
    private AppSettings load(String key, String entries) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getFilesDir(), PlistFileUtil.localPlistDir);
        // The directory has to exist before writing, or FileWriter fails on the missing parent.
        dir.mkdirs();
        // The try block closes the writer, so the file is complete before load reads it.
        try (FileWriter out = new FileWriter(new File(dir, PlistFileUtil.configFileName(key)))) {
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                    + "<key>Version</key><string>1</string>" + entries + "</dict></plist>");
        }
        AppSettings settings = new AppSettings();
        settings.load(key, context);
        return settings;
    }

    @Test
    public void readsTheKeysThePlistHas() throws IOException {
        AppSettings settings = load("full", "<key>QcHost</key><string>127.0.0.1</string><key>QcPort</key><integer>8580</integer>"
                + "<key>RootCheckEnabled</key><false/><key>TutorialEnabled</key><true/>"
                + "<key>ChartUrlPrimary</key><string>http://127.0.0.1:8580/</string>"
                + "<key>MaxStocksPerWatchlist</key><integer>20</integer>"
                + "<key>TermsOfService</key><array><string>one</string><string>two</string></array>");
        // Host and port are checked on the static AppConfig fields, so a later load in the same
        // process can overwrite them.
        assertEquals("127.0.0.1", AppConfig.host);
        assertEquals(8580, AppConfig.port);
        assertFalse(settings.isRootCheckEnabled());
        assertTrue(settings.isTutorialEnabled());
        assertEquals("http://127.0.0.1:8580/", settings.chartUrlPrimary());
        assertEquals(20, settings.getMaxStocksPerWatchlist());
        // The array of two strings comes back as a list of size 2.
        assertEquals(2, settings.getTermsOfService().size());
    }

    @Test
    public void missingKeysGiveTheDefaults() throws IOException {
        // With no entries the file holds only Version, so every getter below falls back to its
        // default.
        AppSettings settings = load("bare", "");
        assertTrue(settings.isRootCheckEnabled());
        assertFalse(settings.isTutorialEnabled());
        assertNull(settings.chartUrlPrimary());
        assertEquals("", settings.getStockAlertDisclaimer());
        assertEquals(0, settings.getMaxStocksPerWatchlist());
        assertTrue(settings.getTermsOfService().isEmpty());
        // Without an icon entry the icon resource is the application's own icon.
        assertEquals(RuntimeEnvironment.getApplication().getApplicationInfo().icon, settings.getIconResource());
    }
}
