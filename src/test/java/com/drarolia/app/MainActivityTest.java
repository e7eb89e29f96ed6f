package com.drarolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The program's start: MainActivity with its ten plugins, the living room, a call through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithTenPluginsAndTheBundledLivingRoom() throws Exception {
        Page page = Page.startAccepted();
        for (String id : new String[] {"DraroLiaPlayback", "DraroLiaVideo", "DraroLiaPlayerUi", "DraroLiaStatusBar",
                "DraroLiaCrashLog", "DraroLiaGlBg", "DraroLiaFollowRead", "DraroLiaBoot", "SdySkinZip", "SdyWxLogin"}) {
            // The plugin id is the assertion message, so a failure names the missing plugin.
            assertNotNull(id, page.activity.getBridge().getPlugin(id));
        }
        // PageWebView records each load it is asked for.
        assertTrue(PageWebView.seen.contains("load https://localhost"));
        assertEquals("public/app/drarolia", page.activity.getBridge().getServerBasePath());

        // The boot entry reports the bundled build, no OTA update, its index path and revision
        // "100".
        JSONObject entry = page.call("DraroLiaBoot.getEntry").getJSONObject("data");
        assertEquals("bundled", entry.getString("source"));
        assertFalse(entry.getBoolean("useOta"));
        assertEquals("app/drarolia/index.html", entry.getString("localPath"));
        assertEquals("100", entry.getString("revision"));
    }

    @Test
    public void withoutPrivacyConsentStartsAtTheDefaultPage() {
        // An empty map means no stored privacy consent.
        Page page = Page.start(java.util.Map.of());
        assertTrue(PageWebView.seen.contains("load https://localhost"));
        assertEquals("public", page.activity.getBridge().getServerBasePath());
    }
}
