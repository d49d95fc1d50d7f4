/*
 * Drives the whole app through the AppTest base. Each test first sets up what it needs: a locale,
 * data saved with Utils, or backend data. It then starts the app under AppHost and makes the web
 * page's calls on the androidWeb bridge with call. Results are checked in four places: the
 * commands the page receives through cmd, the host's events, the backend's log and what Utils has
 * stored. The tests cover the launch sequence and its threads, portal choice, maintenance mode,
 * the page handshake, server lists, accounts, settings, the store link and the Back key.
 */
package com.calletro.ocvpnaio;

import static com.calletro.ocvpnaio.host.BackendStandIn.BASE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class PageTest extends AppTest {

    @Test
    public void launchShowsIntroPageWithBridgeThenTheRootPage() throws Exception {
        // A 1 ms limit makes awaitEvent check the events once before it pumps, so the intro page
        // must already have loaded by the time start returns.
        start(null, false);
        host.awaitEvent("webview loads file:///android_asset/intro.html", 1);
        assertNotNull(host.activity.getAssets().open("intro.html"));
        assertNotNull(shadowOf(host.webView()).getJavascriptInterface("androidWeb"));
        // Before the root page loads, the backend must log a TXT lookup for this name; AppHost
        // sends every minidns query to the backend's loopback DNS port.
        awaitLog("DNS TXT gate.aio.internal");
        // The root URL carries a t query value; only the text up to t= is matched, so any value
        // passes.
        host.awaitEvent("webview loads " + BASE + "/planb/web/rateback/index.html?t=", 10000);
        // Settling first lets the pools started at launch create their threads, so the count taken
        // next is a baseline that three pause and resume cycles must not raise.
        host.settle(10000);
        long threads = poolThreads();
        for (int i = 0; i < 3; i++) {
            host.controller.pause().resume();
        }
        host.settle(10000);
        assertTrue(poolThreads() <= threads);
    }

    /** Threads of the app's scheduled executors, running or waiting for work. */
    private static long poolThreads() {
        // Counts every thread with a frame from ScheduledThreadPoolExecutor or one of its nested
        // classes, which startsWith also matches (ScheduledThreadPoolExecutor$DelayedWorkQueue,
        // where idle workers wait in take); threads of other executors are not counted.
        return Thread.getAllStackTraces().values().stream().filter(trace -> Arrays.stream(trace)
                .anyMatch(f -> f.getClassName().startsWith(ScheduledThreadPoolExecutor.class.getName()))).count();
    }

    @Test
    public void chinaLocaleSkipsADeadPortalAndSavesTheFirstLiveRoot() throws Exception {
        // Saved before start so the app finds this portal first; the test expects it to be passed
        // over.
        Utils.saveData(RuntimeEnvironment.getApplication(), "portal", "http://127.0.0.1:18099");
        // AppHost turns this into the Robolectric qualifier +zh-rCN, so resources resolve as for
        // that locale.
        start("zh-rCN", false);
        host.awaitEvent("webview loads " + BASE + "/init/web/rateback/index.html", 15000);
        // The first root that loaded replaces the saved portal.
        assertEquals(BASE + "/init", Utils.getData(host.activity, "portal"));
    }

    @Test
    public void maintenanceShowsToastAndPageInsteadOfTheRoot() throws Exception {
        // Welcome data that asks for both the toast and the maintenance page; the toast text is
        // maintenanceDesc as given.
        data.welcome = JsonUtils.fromJson("{\"inMaintenance\":true,\"showMaintenanceToast\":true,\"maintenanceDesc\":\"Back at six\","
                + "\"showMaintenanceWeb\":true,\"maintenanceUrl\":\"" + BASE + "/maintenance.html\"}", JsonObject.class);
        start(null, false);
        host.awaitEvent("toast: Back at six", 10000);
        // The 1 ms limit means the maintenance page load must already be recorded when the toast
        // is seen.
        host.awaitEvent("webview loads " + BASE + "/maintenance.html", 1);
        // Every root URL in these tests has rateback in its path, so no event may mention it: the
        // root page never loads in maintenance.
        assertFalse(host.events.toString().contains("rateback"));
    }

    @Test
    public void handshakeSendsPlatformPrefProfileUserAndInitCfg() throws Exception {
        // The backend serves this init config, and its notice text must reach the page in a
        // clientInitCfg command.
        data.initCfg = JsonUtils.fromJson("{\"notice\":\"hello\"}", JsonObject.class);
        start(null, true);
        // setPlatform is sent as a plain script, not as a handleCmdJson command, so AppHost
        // records it as a page runs event instead of a command.
        host.awaitEvent("page runs setPlatform('android');", 1);
        assertEquals(BASE + "/planb", cmd("loadPlatformCfg", "").getAsJsonObject("obj").get("rootUrl").getAsString());
        // Kept so that the handshake repeated after webReady can be shown to report the same
        // install time, not a new one.
        long installTs = cmd("loadPref", "installTs").getAsJsonObject("obj").get("installTs").getAsLong();
        cmd("fetchAndroidProxyProfile", "\"isSystem\":true");
        cmd("clientInitCfg", "hello");
        cmd("loadUser", "auto1");
        // Cleared so that the cmd checks after webReady can only match commands sent in reply to
        // it.
        host.commands.clear();
        call("webReady");
        assertEquals(installTs, cmd("loadPref", "installTs").getAsJsonObject("obj").get("installTs").getAsLong());
        awaitLog("/getAiongInitCfg");
    }

    @Test
    public void serverListKeepsServersThatAreOnPingsThemAndPrunesStaleStats() throws Exception {
        // Seven AIONG stats are saved before start for names the server list won't contain (only
        // two servers come back); loading the list must prune all of them.
        CommonModel.ServerStats stale = new CommonModel.ServerStats();
        for (int i = 0; i < 7; i++) {
            stale.ensureProtocol(CommonModel.CommonPref.AIONG).servers.put("stale" + i, new ShadowSocksServer.ServerStat());
        }
        Utils.saveData(RuntimeEnvironment.getApplication(), stale);
        start(null, true);
        // The loadServers command is found by the text g1, and its servers array must hold exactly
        // two entries.
        assertEquals(2, cmd("loadServers", "g1").getAsJsonObject("obj").getAsJsonArray("servers").size());
        CommonModel.ServerStats stats = Utils.getData(host.activity, CommonModel.ServerStats.class);
        // g2 was pinged while the list loaded, so a PING stat exists for it, with a ping under
        // 999.
        assertTrue(stats.protocolStats.get(CommonModel.CommonPref.PING).servers.get("g2").ping < 999);
        assertEquals("[]", stats.protocolStats.get(CommonModel.CommonPref.AIONG).servers.keySet().toString());
        call("refreshServers");
        // Pumps in 50 ms steps until four loadSingleServer commands have reached the page, then
        // one more second so the bench report can reach the backend.
        while (host.commands.stream().filter(c -> c.get("cmd").getAsString().equals("loadSingleServer")).count() < 4) {
            host.pump(50);
        }
        host.pump(1000);
        assertEquals(1, host.backend.benchResults.size());
    }

    @Test
    public void loginRegisterAndLogout() throws Exception {
        start(null, true);
        // The account generated at start is registered with the backend, which logs autoGen=true.
        awaitLog("autoGen=true");
        // registerUser with a name the backend doesn't know yet fails with userNotExistOrPassFail:
        // registerUser logs in, and registerWithInvite creates the account.
        call("registerUser", form("bob", "pw"));
        cmd("msgPrompt", "userNotExistOrPassFail");
        call("registerWithInvite", form("bob", "pw"));
        // The quotes make the text match the JSON string "bob" exactly, not just a name containing
        // bob.
        cmd("loadUser", "\"bob\"");
        call("registerWithInvite", form("bob", "other"));
        cmd("msgPrompt", "userExisted");
        call("logout");
        cmd("showLogin", "");
        // Logout clears the stored user as well as showing the login page.
        assertNull(Utils.getPref().user);
        // Cleared so that the userNotExistOrPassFail checked next must come from the new attempt
        // and not from the one before logout.
        host.commands.clear();
        call("registerUser", form("bob", "wrong"));
        cmd("msgPrompt", "userNotExistOrPassFail");
        call("registerUser", form("bob", "pw"));
        cmd("loadUser", "\"bob\"");
        // A name with spaces and double quotes must come back unchanged after its JSON trip to the
        // backend and on to the page.
        call("registerWithInvite", form("Ann \"A.\" Lee", "pw"));
        assertEquals("Ann \"A.\" Lee", cmd("loadUser", "Lee").getAsJsonObject("obj").get("userName").getAsString());
    }

    @Test
    public void laterStartLogsInQuietlyAndShowsLoginWhenRefused() throws Exception {
        CommonModel.CommonPref pref = new CommonModel.CommonPref();
        pref.userAutoGened = true;
        pref.user = new CommonModel.User();
        pref.user.userName = "gone";
        pref.user.userPass = "eA==";
        Utils.saveData(RuntimeEnvironment.getApplication(), pref);
        start(null, true);
        // The page first receives the stored user, then the login page once the login is refused.
        cmd("loadUser", "gone");
        cmd("showLogin", "");
        // A refused login must not make the app register a fresh automatic account in its place.
        assertFalse(host.backend.log.toString().contains("register=true"));
    }

    @Test
    public void changePasswordRefusesEmptyAndMismatchThenReLogsIn() throws Exception {
        start(null, true);
        cmd("loadUser", "auto1");
        CommonModel.WebForm f = new CommonModel.WebForm();
        // Whitespace-only passwords count as empty.
        f.newPass = " ";
        f.newPassConfirm = " ";
        call("changePassword", f);
        cmd("msgPrompt", "passwordCantBeEmpty");
        f.newPass = "n1";
        f.newPassConfirm = "n2";
        call("changePassword", f);
        cmd("msgPrompt", "passwordsDifferent");
        f.newPassConfirm = "n1";
        call("changePassword", f);
        cmd("msgPrompt", "editPassSuccess");
        // After a successful change the app logs in again; the page gets the new password
        // Base64-encoded, the same form in which the pref stores it.
        cmd("loadUser", Utils.encodeBase64("n1"));
        assertEquals(Utils.encodeBase64("n1"), Utils.getPref().user.userPass);
    }

    @Test
    public void setMailAndPasswordRefusesATakenMail() throws Exception {
        start(null, true);
        CommonModel.WebForm f = form("carol", "pw");
        f.email = "c@x.org";
        call("registerWithInvite", f);
        cmd("loadUser", "carol");
        call("registerWithInvite", form("dave", "pw"));
        cmd("loadUser", "dave");
        // dave is now the logged-in user, so asking for carol's address must be refused with
        // mailAddrExisted.
        call("setMailAndPassword", f);
        cmd("msgPrompt", "mailAddrExisted");
        f.email = "d@x.org";
        f.newPass = "pw2";
        // A free address and a new password both go into the stored user, with the password
        // Base64-encoded.
        call("setMailAndPassword", f);
        cmd("msgPrompt", "setMailAddrSuccess");
        assertEquals("d@x.org", Utils.getPref().user.email);
        assertEquals(Utils.encodeBase64("pw2"), Utils.getPref().user.userPass);
    }

    @Test
    public void passwordResetMailGoesToAKnownMailOnly() throws Exception {
        start(null, true);
        CommonModel.WebForm f = form("erin", "pw");
        f.email = "e@x.org";
        call("registerWithInvite", f);
        f.resetPassMail = "nobody@x.org";
        call("sendPwdReset", f);
        // A reset request for an address no account has still reaches the backend, as its log
        // shows.
        awaitLog("mailAddr=nobody@x.org");
        f.resetPassMail = "e@x.org";
        call("sendPwdReset", f);
        cmd("msgPrompt", "sentResetPassMailSuccess");
        // Only one success prompt was sent in all, so the unknown address got none.
        assertEquals(1, host.commands.stream().filter(c -> c.toString().contains("sentResetPassMailSuccess")).count());
        awaitLog("reset mail sent to e@x.org");
    }

    @Test
    public void saveSettingsKeepsUserAndIgnoredVersion() throws Exception {
        start(null, true);
        cmd("loadUser", "auto1");
        CommonModel.CommonPref pref = Utils.getPref();
        // The stored ignoreVersion differs from the page's, so the test can tell which one the
        // save keeps.
        pref.ignoreVersion = "340";
        Utils.savePref(pref);
        // The page's settings carry no user and another ignoreVersion; saveSettings must take
        // socksPort from them but keep the stored user and ignoreVersion.
        CommonModel.CommonPref fromPage = new CommonModel.CommonPref();
        fromPage.socksPort = 20000;
        fromPage.ignoreVersion = "999";
        call("saveSettings", fromPage);
        cmd("msgPrompt", "settingsSaved");
        CommonModel.CommonPref saved = Utils.getPref();
        assertEquals(20000, saved.socksPort);
        assertEquals("auto1", saved.user.userName);
        assertEquals("340", saved.ignoreVersion);
    }

    @Test
    public void reviewOpensTheStoreForTheBackendsPackage() throws Exception {
        start(null, false);
        call("gotoReview");
        // Until a server config is saved, the store link names com.calletro.ocvpnaio.allpay, the
        // package of the app's R class.
        host.awaitEvent("market://details?id=com.calletro.ocvpnaio.allpay", 2000);
        CommonModel.AiongServerCfgClient cfg = new CommonModel.AiongServerCfgClient();
        cfg.rateAppUseBackend = true;
        cfg.rateAppPackageName = "org.rated";
        // With rateAppUseBackend set, the package named by the server config replaces it in the
        // store link.
        call("saveServerCfgClient", cfg);
        call("gotoReview");
        host.awaitEvent("market://details?id=org.rated", 2000);
    }

    @Test
    public void backTellsThePageThenLeavesOnASecondPress() throws Exception {
        start(null, false);
        // The first Back goes to the page as androidBackPressed and keeps the activity running;
        // only the second press finishes it.
        host.back();
        cmd("androidBackPressed", "");
        assertFalse(host.activity.isFinishing());
        host.back();
        assertTrue(host.activity.isFinishing());
    }
}
