/*
 * Tests per-app proxy settings. A system set and a user set of profiles are saved, either through
 * the bridge or through EmptyActivity's static methods. They are merged for the page with the
 * system profiles first. When a connection comes up, the current profile decides which apps
 * ShadowVpnBuilder records as allowed or disallowed. The settings and profile helpers build the
 * data that both save paths take, keeping profiles and apps in the order given.
 */
package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calletro.ocvpnaio.host.ShadowVpnBuilder;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

public class PerAppProxyTest extends AppTest {

    static CommonModel.PerProxySettings settings(boolean isSystem, String currentId, CommonModel.AndroidRuleProfile... profiles) {
        CommonModel.PerProxySettings s = new CommonModel.PerProxySettings();
        s.isSystem = isSystem;
        s.currentProfileId = currentId;
        s.profiles.addAll(Arrays.asList(profiles));
        return s;
    }

    static CommonModel.AndroidRuleProfile profile(String id, boolean allowList, String... apps) {
        CommonModel.AndroidRuleProfile p = new CommonModel.AndroidRuleProfile();
        p.id = id;
        p.isWhiteListMode = allowList;
        p.packageNames.addAll(Arrays.asList(apps));
        return p;
    }

    @Test
    public void appsListedWithMergedProfilesAndTheUserProfileAppliedOnConnect() throws Exception {
        apps.put("org.t.chat", "Chat");
        apps.put("org.t.news", "News");
        apps.put("org.t.game", "Game");
        start(null, true);
        call("savePerProxySettings", settings(true, null, profile("sys", false, "org.t.game")));
        // The page sends the system profile back among its own, marked uneditable; saving must
        // drop it, so only mine stays in the user's file.
        CommonModel.AndroidRuleProfile sysFromPage = profile("sys", false, "org.t.game");
        sysFromPage.uneditable = true;
        call("savePerAppProxy", settings(false, "mine", sysFromPage, profile("mine", true, "org.t.chat", "org.t.news")));
        cmd("msgPrompt", "perAppProxySaved");
        assertEquals(1, EmptyActivity.readPerProxySettings(host.activity, false).profiles.size());
        call("requestAndAppSet");
        JsonObject merged = cmd("loadPerProxySettings", "mine").getAsJsonObject("obj");
        assertEquals("mine", merged.get("currentProfileId").getAsString());
        // In the merged list the system profile comes first and stays uneditable.
        assertTrue(merged.getAsJsonArray("profiles").get(0).getAsJsonObject().get("uneditable").getAsBoolean());
        cmd("loadAndroidAppInfos", "{\"packageName\":\"org.t.news\",\"appName\":\"News\"}");
        call("connect", "AIONG", ConnectionTest.server("g1", "127.0.0.7"));
        host.awaitEvent("vpn interface up", 10000);
        // An allow-list profile only fills the allowed list, in the profile's order; the game
        // denied by the system profile is not added.
        assertEquals(Arrays.asList("org.t.chat", "org.t.news"), ShadowVpnBuilder.allowed);
        assertTrue(ShadowVpnBuilder.disallowed.isEmpty());
    }

    @Test
    public void denyListProfileLetsItsAppsBypass() throws Exception {
        apps.put("org.t.bank", "Bank");
        start(null, true);
        call("savePerAppProxy", settings(false, "deny", profile("deny", false, "org.t.bank")));
        call("connect", "AIONG", ConnectionTest.server("g1", "127.0.0.7"));
        host.awaitEvent("vpn interface up", 10000);
        // A deny-list profile only adds its apps as disallowed.
        assertEquals(Arrays.asList("org.t.bank"), ShadowVpnBuilder.disallowed);
        assertTrue(ShadowVpnBuilder.allowed.isEmpty());
    }

    @Test
    public void profileRules() {
        Context ctx = RuntimeEnvironment.getApplication();
        // With nothing saved, the current profile is a built-in system profile that can't be
        // edited and is a deny list.
        CommonModel.AndroidRuleProfile none = EmptyActivity.readCurrentProfile(ctx);
        assertEquals("system", none.id);
        assertTrue(none.uneditable);
        assertFalse(none.isWhiteListMode);
        // savePerProxySettingsFile sets the current id to b; naming a through savePerProxySettings
        // afterwards leaves b as the profile read back.
        EmptyActivity.savePerProxySettingsFile(ctx, settings(false, "b", profile("a", true), profile("b", false)));
        EmptyActivity.savePerProxySettings(ctx, settings(false, "a", profile("a", true), profile("b", false)));
        assertEquals("b", EmptyActivity.readCurrentProfile(ctx).id);
        EmptyActivity.savePerProxySettings(ctx, settings(true, null, profile("s", false)));
        // The system profile goes first and gets the systemDefault title key, while the current id
        // still comes from the user settings.
        CommonModel.PerProxySettings merged = EmptyActivity.loadMergedProxySettings(ctx);
        assertEquals("s", merged.profiles.get(0).id);
        assertEquals("systemDefault", merged.profiles.get(0).titleI18nKey);
        assertEquals("b", merged.currentProfileId);
    }
}
