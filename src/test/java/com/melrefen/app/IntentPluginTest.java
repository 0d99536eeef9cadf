/*
 * Checks that the Intent plugin hands a link to another installed app, driving each call through
 * Page as the web page would. Most tests first call while no matching app is registered and expect
 * the not-installed rejection. They then register a fake app in Robolectric's package manager,
 * call again and inspect the started intent, and finally call without a required option.
 * nextStarted consumes the started intents one by one, so each assertion sees only the intent of
 * the call before it.
 */
package com.melrefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class IntentPluginTest {
    /**
     * Compared verbatim with the plugin's error message, so it must match that text character for
     * character.
     */
    private static final String NOT_INSTALLED = "این برنامه بر روی دستگاه شما نصب نیست";
    private static final String LINK = "https://example.com/film.m3u8";
    /**
     * Relaxed JSON with single quotes and unquoted keys; Page parses it with JSObject, and
     * org.json's lenient parser accepts this form.
     */
    private static final String DOWNLOAD = "{url: '" + LINK + "', filename: 'film.mp4'}";

    private Page page;

    @Before
    public void startApp() {
        // Makes startActivity throw when no registered activity resolves the intent, as a device
        // does, instead of just recording the intent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        page = new Page();
    }

    @Test
    public void downloadWithADMOpensADMsEditor() throws Exception {
        assertRejected(NOT_INSTALLED, page.call("Intent", "downloadWithADM", DOWNLOAD));

        // Registered with a MAIN filter and no data, so the call is expected to reach it by its
        // explicit component, as checked below.
        install("com.dv.adm", "com.dv.adm.AEditor", Intent.ACTION_MAIN, null, null);
        assertTrue(page.call("Intent", "downloadWithADM", DOWNLOAD).getBoolean("success"));
        Intent started = nextStarted();
        assertEquals(new ComponentName("com.dv.adm", "com.dv.adm.AEditor"), started.getComponent());
        assertEquals(LINK, started.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("film.mp4", started.getStringExtra("com.android.extra.filename"));

        assertRejected("Must provide a URL", page.call("Intent", "downloadWithADM", "{filename: 'film.mp4'}"));
        assertRejected("Must provide a FileName", page.call("Intent", "downloadWithADM", "{url: '" + LINK + "'}"));
        // The successful call's intent was already consumed, so null here shows that neither
        // rejected call started anything.
        assertNull(nextStarted());
    }

    @Test
    public void downloadWith1DMTriesEachEditionInTurn() throws Exception {
        assertRejected(NOT_INSTALLED, page.call("Intent", "downloadWith1DM", DOWNLOAD));

        install1DM("idm.internet.download.manager.adm.lite");
        assertTrue(page.call("Intent", "downloadWith1DM", DOWNLOAD).getBoolean("success"));
        Intent started = nextStarted();
        assertEquals("idm.internet.download.manager.adm.lite", started.getComponent().getPackageName());
        // For this target the link travels as the intent's data and the name goes under
        // extra_filename.
        assertEquals(Uri.parse(LINK), started.getData());
        assertEquals("film.mp4", started.getStringExtra("extra_filename"));

        // The lite edition stays installed; with lite and plus both present, the plus edition is
        // expected.
        install1DM("idm.internet.download.manager.plus");
        page.call("Intent", "downloadWith1DM", DOWNLOAD);
        assertEquals("idm.internet.download.manager.plus", nextStarted().getComponent().getPackageName());
        // With all three editions present the base package is expected, which gives the order
        // base, plus, lite.
        install1DM("idm.internet.download.manager");
        page.call("Intent", "downloadWith1DM", DOWNLOAD);
        assertEquals("idm.internet.download.manager", nextStarted().getComponent().getPackageName());

        assertRejected("Must provide a URL", page.call("Intent", "downloadWith1DM", "{filename: 'film.mp4'}"));
        assertRejected("Must provide a FileName", page.call("Intent", "downloadWith1DM", "{url: '" + LINK + "'}"));
    }

    @Test
    public void launchVLCPlayerViewsTheLinkInVLC() throws Exception {
        assertPlayerLaunch("launchVLCPlayer", "org.videolan.vlc");
    }

    @Test
    public void launchKMPlayerViewsTheLinkInKMPlayer() throws Exception {
        assertPlayerLaunch("launchKMPlayer", "com.kmplayer");
    }

    @Test
    public void launchMXPlayerPrefersProThenTheFreeEdition() throws Exception {
        assertPlayerLaunch("launchMXPlayer", "com.mxtech.videoplayer.ad");

        // The free edition is still registered from the helper call, so this shows that pro wins
        // when both are present.
        installPlayer("com.mxtech.videoplayer.pro");
        page.call("Intent", "launchMXPlayer", "{url: '" + LINK + "'}");
        assertEquals("com.mxtech.videoplayer.pro", nextStarted().getPackage());
    }

    /** Not installed, then installed, then called without a link. */
    private void assertPlayerLaunch(String method, String player) throws Exception {
        String options = "{url: '" + LINK + "'}";
        assertRejected(NOT_INSTALLED, page.call("Intent", method, options));

        installPlayer(player);
        assertTrue(page.call("Intent", method, options).getBoolean("success"));
        Intent started = nextStarted();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(player, started.getPackage());
        assertEquals(Uri.parse(LINK), started.getData());
        // The intent carries both data and MIME type, matching the filter that installPlayer
        // registers.
        assertEquals("application/x-mpegURL", started.getType());

        assertRejected("Must provide a URL", page.call("Intent", method, "{}"));
    }

    private static void assertRejected(String message, JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        assertEquals(message, answer.getJSONObject("error").getString("message"));
    }

    private Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns and gives null once the queue is
        // empty.
        return shadowOf(page.controller.get()).getNextStartedActivity();
    }

    private static void install1DM(String packageName) throws Exception {
        // Every edition declares the same activity class, so only the package name tells them
        // apart.
        install(packageName, "idm.internet.download.manager.Downloader", Intent.ACTION_MAIN, "https", null);
    }

    /** A video player whose activity views https links of HLS playlists. */
    private static void installPlayer(String packageName) throws Exception {
        install(packageName, packageName + ".PlayerActivity", Intent.ACTION_VIEW, "https", "application/x-mpegURL");
    }

    /** Installs an app with one activity and the intent filter of what that activity takes. */
    private static void install(String packageName, String activity, String action, String scheme, String type)
            throws Exception {
        ComponentName component = new ComponentName(packageName, activity);
        IntentFilter filter = new IntentFilter(action);
        // startActivity matches implicit intents only against filters with the DEFAULT category,
        // so without it an implicit launch would not resolve.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        // addDataType can throw MalformedMimeTypeException, hence the throws clause on install and
        // its callers.
        if (type != null) filter.addDataType(type);
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(component);
        packageManager.addIntentFilterForActivity(component, filter);
    }
}
