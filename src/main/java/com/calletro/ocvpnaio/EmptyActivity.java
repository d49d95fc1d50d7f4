/*
 * Hosts the app's single WebView screen and links it to the native VPN side. Commands reach the
 * page through sendWebCmd, which calls handleCmdJson, and calls come back through the
 * MainWebJsHandler bound as "androidWeb". On resume, a welcome config is fetched off the UI
 * thread: a DNS TXT lookup gives its URL, the config picks RootUrlHolder.rootUrl, and then the
 * main page loads. Once the page's setPlatform script has run, the activity sends preferences,
 * proxy profiles, the server list and the login state. Connecting and benchmarking both go through
 * connectServer, which gets a config from the root server, kills the old native clients and builds
 * a LocalConnCfg. The flag fields below stop the long-running flows from starting twice.
 */
package com.calletro.ocvpnaio;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calletro.ocvpnaio.allpay.R;
import com.google.gson.JsonObject;

import org.minidns.hla.ResolverApi;
import org.minidns.hla.ResolverResult;
import org.minidns.record.TXT;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The static instance field, the RootUrlHolder.rootUrl base address and the boolean guards are
 * shared by the UI thread, timer threads and the worker threads started here, with no locking in
 * the shown code.
 */
public class EmptyActivity extends ComponentActivity {

    /**
     * Set while doSpeedTest runs. A second doSpeedTest call returns at once instead of starting a
     * parallel benchmark on the same test ports.
     */
    boolean speedTestBusy = false;
    /**
     * Checked by runDownloadTests only between server addresses. Clearing it through
     * stopSpeedTest, or through a connect while stopBenchWhenConnect is set, ends the run after
     * the current server's test.
     */
    boolean speedTestActive = false;
    /**
     * Guards startConnect, so only one smart-connect search runs at a time.
     */
    boolean smartConnecting = false;
    /**
     * Guards connectGuarded. A call made while another connect is running is dropped, not queued.
     */
    boolean connectBusy = false;
    boolean enabledFlag = false;
    boolean vpnStopping = false;
    /**
     * Becomes true after the first ping round of this activity instance, so later server refreshes
     * do not upload bench results again.
     */
    boolean benchResultSent = false;
    /**
     * Time of the last main-page load, used by applyWelcomeCfg to limit reloads. Maintenance mode
     * sets it to 0 so the next normal config reloads the page at once.
     */
    long lastWebLoadMs;
    /**
     * Time of the last welcome-config fetch. It starts at 0, so the first loadWelcomeCfgIfDue call
     * always fetches.
     */
    long lastWelcomeLoadMs;
    /**
     * Request code used both for the system VPN consent screen and for the direct onActivityResult
     * call made when consent already exists. onActivityResult ignores every other code.
     */
    private static int vpnRequestCode = 110;
    /**
     * The config most recently built by connectServer, for speed tests and real connects alike.
     * onActivityResult uses it when the result intent is null.
     */
    private CommonModel.LocalConnCfg localConnCfg;
    /**
     * Set by saveServerCfgClient. Read by gotoReview to choose which store package to open.
     */
    CommonModel.AiongServerCfgClient serverCfgClient;
    private long lastBackPressMs;
    /**
     * Starts as a default WelcomeCfg, so loadWelcomeCfgIfDue can read loadWelcomeCfgDurationMs
     * before any remote config has arrived.
     */
    CommonModel.WelcomeCfg welcomeCfg = new CommonModel.WelcomeCfg();
    /**
     * Assigned in onCreate, so it points at the newest created activity.
     */
    static EmptyActivity instance;
    /**
     * Holds the pending auto-disconnect timer. scheduleDisconnect cancels the old one before
     * arming a new one.
     */
    Timer expireTimer;

    boolean pendingFlag = false;

    /**
     * Returns the package manager's installed-application list when QUERY_ALL_PACKAGES is granted
     * or when pRequest is true. Otherwise it returns an empty list, never null. requestAndAppSet
     * passes true, so it always gets the package manager result.
     */
    public static List getInstalledApps(Context context, boolean pRequest) {
        List infos = new ArrayList();
        if (ContextCompat.checkSelfPermission(context.getApplicationContext(), "android.permission.QUERY_ALL_PACKAGES") == PackageManager.PERMISSION_GRANTED) {
            Log.d("AiongActivity", "getInstalledApplications PERMISSION_GRANTED");
            return context.getApplicationContext().getPackageManager().getInstalledApplications(0);
        }
        if (pRequest) {
            Log.d("AiongActivity", "getInstalledApplications requestPermission");
            return context.getApplicationContext().getPackageManager().getInstalledApplications(0);
        }
        Log.d("AiongActivity", "getInstalledApplications return empty");
        return infos;
    }

    /**
     * Reads the package list stored by saveInstalledAppList. When no stored text is found it
     * returns a fresh AppProxyInfos, so callers can iterate apps without a null check.
     */
    public static CommonModel.AppProxyInfos readAppProxyInfos(Context ctx) {
        String jsonText = Utils.readDataFile(ctx, "AppProxyInfos");
        if (Utils.isNotEmpty(jsonText)) {
            return JsonUtils.fromJson(jsonText, CommonModel.AppProxyInfos.class);
        }
        return new CommonModel.AppProxyInfos();
    }

    /**
     * Never null through this path, because loadMergedProxySettings falls back to the first
     * profile and adds a built-in "system" profile when the list is empty.
     */
    public static CommonModel.AndroidRuleProfile readCurrentProfile(Context ctx) {
        return loadMergedProxySettings(ctx).currentProfile;
    }

    /**
     * Benchmarks one protocol against the listed server addresses, one at a time. For each address
     * it gets a speed-test config, starts the local proxy, downloads the test file and stores the
     * rate. All results are saved to ServerStats once, at the end.
     */
    private void runDownloadTests(String protocolName, List servers) {
        // Loads the saved server list and stats, and copies every protocol's stored stat into each
        // server, so pushing one server to the page keeps its other protocols' figures.
        CommonModel.ShadowSocksServers serversData = Utils.getData(this, CommonModel.ShadowSocksServers.class);
        CommonModel.ServerStats serverStats = Utils.getData(this, CommonModel.ServerStats.class);
        copyBenchStatsForServers(serverStats, serversData);
        CommonModel.CommonPref pref = Utils.getPref();
        // The SOCKS port depends on the protocol: the AIONG test port, the SSNG test port, or the
        // normal SOCKS port for any other name. The download client below always goes through
        // pref.httpPort.
        int socksPort = pref.socksPort;
        boolean testSs = protocolName.equalsIgnoreCase(CommonModel.CommonPref.SSNG);
        boolean testAiong = protocolName.equalsIgnoreCase(CommonModel.CommonPref.AIONG);
        if (testAiong) {
            socksPort = pref.socksPortTest;
        } else if (testSs) {
            socksPort = pref.socksPortTestSs;
        }
        // One client serves the whole run. Its timeouts all equal pref.downloadTestSeconds, which
        // caps each download.
        OkHttpClient httpC = buildHttpClient(pref);
        // The stop flag is read before each address. An address already being tested runs to the
        // end.
        for (String addr : (List<String>) servers) {
            if (!speedTestActive) {
                break;
            }
            // Addresses match case-insensitively. If the saved list holds two servers with the
            // same address, both are tested for that one address.
            for (ShadowSocksServer server : serversData.servers) {
                if (!server.address.equalsIgnoreCase(addr)) {
                    continue;
                }
                // With forSpeedTest true, connectServer only kills the node clients and does not
                // request VPN consent. The returned config carries the download URL.
                CommonModel.LocalConnCfg lcfg = connectServer(Collections.singletonList(server), true, protocolName, null);
                // The benching flag is pushed to the page before the test and cleared afterwards,
                // so the page can show the server as in progress.
                if (testAiong) {
                    server.benchingAiong = true;
                } else {
                    server.benchingSsng = true;
                }
                sendWebCmd("loadSingleServer", server);
                double detectSpeed = 0.0d;
                CommonModel.AiongConnCfg aiongConnCfg = lcfg.aiongConnCfg;
                // Test only when the root server returned a config with code 0. A missing config
                // (unparseable reply) or an error code records a speed of 0 for this server.
                if (aiongConnCfg != null && aiongConnCfg.code == 0) {
                    detectSpeed = runSpeedTestSafe(server, lcfg, serverStats, protocolName, httpC, socksPort);
                }
                // A new stat replaces any earlier one, both on the server object and in
                // ServerStats under the server's groupId. That entry is what collectBenchResults
                // later reads.
                ShadowSocksServer.ServerStat s2 = new ShadowSocksServer.ServerStat();
                s2.downloadSpeedBps = detectSpeed;
                server.benchStats.put(protocolName, s2);
                serverStats.ensureProtocol(protocolName).servers.put(server.groupId, s2);
                if (testAiong) {
                    server.benchingAiong = false;
                } else {
                    server.benchingSsng = false;
                }
                sendWebCmd("loadSingleServer", server);
            }
        }
        Utils.saveData(this, serverStats);
    }

    /**
     * Looks up application labels on a Timer thread, which can be slow for many packages, and
     * streams them to the page in batches. sendAppInfosBatch empties the list after each send, so
     * each batch holds only new entries.
     */
    class AppLabelLoadTask extends TimerTask {
        final List apps;

        AppLabelLoadTask(List apps) {
            this.apps = apps;
        }

        @Override
        public void run() {
            // A separate settings object used only as a batch carrier for the labels; it is not
            // the one sent by continueAppSet.
            CommonModel.PerProxySettings newSettings = new CommonModel.PerProxySettings();
            int iInstalledAppsSize = 0;
            Iterator it = this.apps.iterator();
            while (it.hasNext()) {
                ApplicationInfo info = (ApplicationInfo) it.next();
                iInstalledAppsSize++;
                CommonModel.AppProxyInfo info2 = new CommonModel.AppProxyInfo();
                info2.packageName = info.packageName;
                info2.appName = EmptyActivity.this.getApplication().getPackageManager().getApplicationLabel(info).toString();
                newSettings.apps.add(info2);
                // Sends every 50 apps. With 120 apps, batches of 50 and 50 go out inside the loop
                // and the last 20 are sent after it.
                if (iInstalledAppsSize % 50 == 0) {
                    sendAppInfosBatch(newSettings);
                }
            }
            // Flushes the remainder. When the count is an exact multiple of 50 the list is already
            // empty and nothing is sent.
            sendAppInfosBatch(newSettings);
        }
    }

    /**
     * Any completed HTTP exchange counts as ready, whatever its status code. Only an exception
     * (refused connection, timeout) means not ready. The response is closed at once so the probe
     * does not hold a connection.
     */
    private boolean isProxyReady(CommonModel.LocalConnCfg lcfg, OkHttpClient httpC, Request request) {
        try {
            Response res = httpC.newCall(request).execute();
            res.close();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Kills the two native client processes by name through a shell script. stopVpn calls this on
     * every stop, including before a speed test.
     */
    public static void killNodeClients(Context ctx) {
        Utils.runScript(ctx, "killall -9 libttngclient.so");
        Utils.runScript(ctx, "killall -9 libssngclient.so");
    }

    /**
     * Kills the other two native processes. stopVpn calls it only when the whole VPN is being
     * stopped, not before speed tests.
     */
    public static void killTunnelProcesses(Context ctx) {
        Utils.runScript(ctx, "killall -9 libtun2socks.so");
        Utils.runScript(ctx, "killall -9 liboverture.so");
    }

    /**
     * Turns any exception from the test into a speed of 0.0. A failing server then scores as slow,
     * and the callers' loops go on to the next server.
     */
    private double runSpeedTestSafe(ShadowSocksServer server, CommonModel.LocalConnCfg lcfg, CommonModel.ServerStats serverStats, String protocolName, OkHttpClient httpC, int socksPort) {
        try {
            return runSpeedTest(server, lcfg, serverStats, protocolName, httpC, socksPort);
        } catch (Exception err) {
            err.printStackTrace();
            return 0.0d;
        }
    }

    /**
     * Starts the local proxy for this config, waits for it to answer, then downloads the test file
     * through the proxy and returns bytes per second. Progress rates are pushed to the page about
     * once per second while reading.
     */
    private double runSpeedTest(final ShadowSocksServer server, final CommonModel.LocalConnCfg lcfg, final CommonModel.ServerStats serverStats, final String protocolName, OkHttpClient httpC, int socksPort) {
        AioVpnService.startLocalProxy(this, lcfg);
        // Probe client with 5-second limits and no retry, routed through the local HTTP proxy at
        // lcfg.httpPort. connectServer copies pref.httpPort into lcfg.httpPort, so the probe and
        // the download client use the same port for configs built there.
        OkHttpClient probeClient = new OkHttpClient.Builder().callTimeout(5L, TimeUnit.SECONDS).connectTimeout(5L, TimeUnit.SECONDS).readTimeout(5L, TimeUnit.SECONDS).writeTimeout(5L, TimeUnit.SECONDS).retryOnConnectionFailure(false).cache(null).proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", lcfg.httpPort))).build();
        final String dlUrl = lcfg.aiongConnCfg.downloadTestFileUrl;
        // The same request is used for the readiness probes and for the measured download.
        Request request = new Request.Builder().url(dlUrl).addHeader("user-agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/111.0.0.0 Safari/537.36").get().build();
        long startTime = System.currentTimeMillis();
        long alreadyWait = 0;
        // wait until the local proxy answers, at most about 5 seconds
        while (alreadyWait <= 5000) {
            // The counter goes up before each 200 ms sleep. Checks happen at 0, 200, … 5000, which
            // gives up to 26 probes. Each probe can also take up to its own 5-second timeout, so
            // the real wait can be longer. The download is tried even if no probe ever succeeds.
            alreadyWait += 200;
            try {
                Thread.sleep(200);
                // A probe sends the full download request but closes the response as soon as
                // headers arrive.
                if (isProxyReady(lcfg, probeClient, request)) {
                    Log.i("AiongActivity", "DownloadTest server portReady");
                    break;
                }
            } catch (InterruptedException err) {
                err.printStackTrace();
            }
        }
        Log.i("AiongActivity", "DownloadTest server start dlUrl=" + dlUrl);
        long total = 0;
        // The download goes through httpC (pref.httpPort, downloadTestSeconds timeouts), so a slow
        // server is cut off by that call timeout. The bytes read up to that point still count.
        try (Response res = httpC.newCall(request).execute()) {
            byte[] buffer = new byte[8192];
            // Only a 200 response is measured. Any other status leaves total at 0 and the speed at
            // 0.
            if (res.code() == 200) {
                InputStream in = res.body().byteStream();
                final long start = System.currentTimeMillis();
                // Timing restarts once headers have arrived, so proxy start-up and connect latency
                // are kept out of the measured rate.
                startTime = start;
                long lastReportTs = 0;
                while (true) {
                    int iRead = in.read(buffer);
                    if (iRead <= 0) {
                        break;
                    }
                    final long readTotal = total + iRead;
                    final long now = System.currentTimeMillis();
                    // lastReportTs starts at 0, so the first chunk always triggers a report, and
                    // later ones come at most about once per second.
                    if (now - lastReportTs > 1000) {
                        // Each report runs on its own short thread so the read loop is not held up
                        // by the page update. readTotal and now are final copies of this moment's
                        // values.
                        new Thread() {
                            @Override
                            public void run() {
                                recordDownloadSpeed(server, protocolName, readTotal, start, now, lcfg);
                            }
                        }.start();
                        lastReportTs = now;
                    }
                    // total moves forward only after a successful read. If an IOException ends the
                    // stream early, the final speed is computed from the bytes read before it.
                    total = readTotal;
                }
            }
        } catch (IOException err) {
            err.printStackTrace();
        }
        Log.i("AiongActivity", "DownloadTest server done");
        long endTs = System.currentTimeMillis();
        // Final rate: for example, 6,000,000 bytes over 3000 ms gives 2,000,000 bytes per second.
        // This also overwrites the last progress entry on the server.
        return recordDownloadSpeed(server, protocolName, total, startTime, endTs, lcfg);
    }

    /**
     * Pings every enabled server on its own thread, waits a bounded time, then saves the stats and
     * uploads bench results once per activity instance. Threads are not joined or stopped: a
     * thread that finishes after the wait still updates the shared serverStats object and the
     * page, but not this save.
     */
    private void pingAllServers(CommonModel.ShadowSocksServers serversData, CommonModel.ServerStats serverStats) {
        List threads = new ArrayList();
        for (ShadowSocksServer server : serversData.servers) {
            if (server.on) {
                PingThread pingThread = new PingThread(server, serverStats);
                threads.add(pingThread);
                pingThread.start();
            }
        }
        long waitedMs = 0;
        boolean allPingDone = false;
        // The wait runs in 500 ms steps while waitedMs is below 3200. Checks at 500, 1000, … 3000
        // allow a seventh sleep to 3500, so the longest wait is 3.5 seconds.
        while (!allPingDone && waitedMs < 3200) {
            try {
                Thread.sleep(500L);
                waitedMs += 500;
            } catch (InterruptedException err) {
                err.printStackTrace();
            }
            // The round counts as done only when no ping thread is still alive. The scan stops at
            // the first live thread it finds.
            allPingDone = true;
            Iterator it2 = threads.iterator();
            while (true) {
                if (it2.hasNext()) {
                    if (((PingThread) it2.next()).isAlive()) {
                        allPingDone = false;
                        break;
                    }
                } else {
                    break;
                }
            }
            if (allPingDone) {
                Log.i("AiongActivity", "all ping test done " + waitedMs);
            }
        }
        Log.i("AiongActivity", "ping done " + waitedMs);
        Utils.saveData(this, serverStats);
        // The flag is set after the upload starts, and the upload runs on its own thread, so this
        // method does not wait for it.
        if (!this.benchResultSent) {
            uploadBenchResult();
        }
        this.benchResultSent = true;
    }

    /**
     * Picks the system or the user profile file by the flag. Returns null when nothing is stored,
     * and callers treat that as "no profiles".
     */
    public static CommonModel.PerProxySettings readPerProxySettings(Context ctx, boolean isSystem) {
        String jsonText = Utils.readDataFile(ctx, isSystem ? "PROXY_PROFILE_SYSTEM" : "PROXY_PROFILE_USER");
        if (Utils.isNotEmpty(jsonText)) {
            return JsonUtils.fromJson(jsonText, CommonModel.PerProxySettings.class);
        }
        return null;
    }

    /**
     * Merges the system and user profile files into one list for the page. System profiles come
     * first and are marked uneditable. The current profile id always comes from the user file. For
     * example, system [A] and user [B] with current "B" give [A, B] with B current. A current id
     * "X" that matches nothing falls back to A, and currentProfileId is rewritten to A's id.
     */
    public static CommonModel.PerProxySettings loadMergedProxySettings(Context ctx) {
        CommonModel.PerProxySettings userSettings = new CommonModel.PerProxySettingsUI();
        userSettings.isSystem = false;
        CommonModel.PerProxySettings systemSettings = readPerProxySettings(ctx, true);
        if (systemSettings != null) {
            for (CommonModel.AndroidRuleProfile profile : systemSettings.profiles) {
                profile.uneditable = true;
                userSettings.profiles.add(profile);
            }
        }
        CommonModel.PerProxySettings perAppData = readPerProxySettings(ctx, false);
        if (perAppData != null) {
            userSettings.currentProfileId = perAppData.currentProfileId;
            userSettings.profiles.addAll(perAppData.profiles);
        }
        // With no stored profiles at all, a built-in non-whitelist profile with id "system" is
        // added and selected, so the list is never empty when get(0) runs below.
        if (userSettings.profiles.isEmpty()) {
            CommonModel.AndroidRuleProfile profile2 = new CommonModel.AndroidRuleProfile();
            profile2.id = "system";
            profile2.uneditable = true;
            profile2.isWhiteListMode = false;
            userSettings.profiles.add(profile2);
            userSettings.currentProfileId = "system";
        }
        if (Utils.isNotEmpty(userSettings.currentProfileId)) {
            // The first profile whose id matches wins. Because system profiles come first, a
            // system profile beats a user profile with the same id.
            Iterator it = userSettings.profiles.iterator();
            while (true) {
                if (it.hasNext()) {
                    CommonModel.AndroidRuleProfile profile3 = (CommonModel.AndroidRuleProfile) it.next();
                    if (profile3.id.equals(userSettings.currentProfileId)) {
                        userSettings.currentProfile = profile3;
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        if (userSettings.currentProfile == null) {
            userSettings.currentProfile = userSettings.profiles.get(0);
        }
        userSettings.currentProfileId = userSettings.currentProfile.id;
        // Every uneditable profile, whether from the system file or the built-in fallback, gets
        // the same "systemDefault" title key.
        for (CommonModel.AndroidRuleProfile prof : userSettings.profiles) {
            if (prof.uneditable) {
                prof.titleI18nKey = "systemDefault";
            }
        }
        return userSettings;
    }

    /**
     * Writes the whole settings object as JSON over the system or user file, chosen by isSystem.
     */
    public static void savePerProxySettingsFile(Context ctx, CommonModel.PerProxySettings perUserSettings) {
        Utils.saveDataFile(ctx, perUserSettings.isSystem ? "PROXY_PROFILE_SYSTEM" : "PROXY_PROFILE_USER", JsonUtils.toJson(perUserSettings));
    }

    /**
     * Stores profiles received from elsewhere. An empty or missing profile list is ignored, so
     * existing files are not wiped. For user settings the stored currentProfileId wins over the
     * incoming one, so this path never changes the user's selection once a user file exists.
     */
    public static void savePerProxySettings(Context ctx, CommonModel.PerProxySettings settings) {
        if (settings.profiles == null || settings.profiles.isEmpty()) {
            return;
        }
        if (!settings.isSystem) {
            CommonModel.PerProxySettings oldSettings = readPerProxySettings(ctx, false);
            if (oldSettings != null) {
                settings.currentProfileId = oldSettings.currentProfileId;
            }
        }
        savePerProxySettingsFile(ctx, settings);
    }

    /**
     * Makes sure the server has an entry for the protocol: the stat stored under its groupId if
     * there is one, otherwise a new empty stat. The stored stat object itself is placed on the
     * server, so both hold the same object.
     */
    private void copyBenchStat(CommonModel.ServerStats serverStats, ShadowSocksServer server, String protocolName) {
        CommonModel.ServerStatProtocol pStat = serverStats.protocolStats.get(protocolName);
        if (pStat == null) {
            server.benchStats.put(protocolName, new ShadowSocksServer.ServerStat());
            return;
        }
        ShadowSocksServer.ServerStat bStat = pStat.servers.get(server.groupId);
        if (bStat == null) {
            server.benchStats.put(protocolName, new ShadowSocksServer.ServerStat());
        } else {
            server.benchStats.put(protocolName, bStat);
        }
    }

    /**
     * Persists package names only, with no labels. fetchProxyProfile later sends these names to
     * the page. A null list stores an empty list.
     */
    public static void saveInstalledAppList(Context ctx, List installedApps) {
        CommonModel.AppProxyInfos appProxyInfos = new CommonModel.AppProxyInfos();
        if (installedApps != null) {
            for (ApplicationInfo appInfo : (List<ApplicationInfo>) installedApps) {
                CommonModel.AppProxyInfo ainfo = new CommonModel.AppProxyInfo();
                ainfo.packageName = appInfo.packageName;
                appProxyInfos.apps.add(ainfo);
            }
        }
        Utils.saveDataFile(ctx, "AppProxyInfos", JsonUtils.toJson(appProxyInfos));
    }

    /**
     * Converts a byte count and time window into a rate and stores it as this protocol's new stat
     * on the server object only; ServerStats is updated by the callers. Smart-connect tests skip
     * the page update.
     */
    private double recordDownloadSpeed(ShadowSocksServer server, String protocolName, long bytesRead, long startMs, long endMs, CommonModel.LocalConnCfg lcfg) {
        double detectSpeed = calcSpeedBps(bytesRead, startMs, endMs);
        ShadowSocksServer.ServerStat stat = new ShadowSocksServer.ServerStat();
        stat.downloadSpeedBps = detectSpeed;
        server.benchStats.put(protocolName, stat);
        Log.i("AiongActivity", "sendDownloadSpeed " + detectSpeed);
        if (!lcfg.aiongConnCfg.isSmartTest) {
            sendWebCmd("loadSingleServer", server);
        }
        return detectSpeed;
    }

    /**
     * Catches everything from one protocol's run, so doSpeedTest can go on to the next protocol
     * and still clear speedTestBusy.
     */
    private void runDownloadTestSafe(String protocolName, List servers) {
        try {
            runDownloadTests(protocolName, servers);
        } catch (Exception err) {
            Log.e("AiongActivity", "doDownloadTest error");
            err.printStackTrace();
        }
    }

    /**
     * Sets the base server URL. For any locale country other than "CN" or "156" it takes the planB
     * string resource without probing. Otherwise it tries, in order, the saved portal, the
     * RootInit resource and the welcome config's rootUrls. The LinkedHashSet drops repeats while
     * keeping their first position. The first candidate whose /status answers "ok" is saved and
     * used. If none answers, rootUrl keeps its previous value.
     */
    public void chooseRootUrl(CommonModel.WelcomeCfg welcomeCfg) {
        Locale loc = getResources().getConfiguration().locale;
        if (!loc.getCountry().equalsIgnoreCase("CN") && !loc.getCountry().equalsIgnoreCase("156")) {
            RootUrlHolder.rootUrl = StringResources.get(this, "planB");
            return;
        }
        Set roots = new LinkedHashSet();
        String savedPortal = readPortalUrl();
        if (Utils.isNotEmpty(savedPortal)) {
            roots.add(savedPortal);
        }
        roots.add(StringResources.get(this, "RootInit"));
        roots.addAll(welcomeCfg.rootUrls);
        Iterator it = roots.iterator();
        while (true) {
            if (it.hasNext()) {
                String u = (String) it.next();
                // Each probe can take several seconds with retries, so this loop makes network
                // calls and must run off the UI thread. The shown caller chain starts on the
                // welcome-config executor.
                if (isRootUrlOk(u)) {
                    Log.d("AiongActivity", "isRootUrlOk " + u);
                    savePortal(u);
                    RootUrlHolder.rootUrl = u;
                    break;
                }
            } else {
                break;
            }
        }
    }

    /**
     * VpnService.prepare returns an intent only when the user still has to grant VPN consent. When
     * it returns null, consent already exists, and onActivityResult is called directly with
     * RESULT_OK and a new intent carrying the same serialized config.
     */
    public void requestVpnPermission(CommonModel.LocalConnCfg lcfg) {
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            intent.putExtra("localConnCfg", JsonUtils.toJson(lcfg));
            startActivityForResult(intent, vpnRequestCode);
            return;
        }
        Intent tmp = new Intent();
        tmp.putExtra("localConnCfg", JsonUtils.toJson(lcfg));
        onActivityResult(vpnRequestCode, RESULT_OK, tmp);
    }

    /**
     * Regroups the stored stats from protocol → groupId → stat into one result per groupId holding
     * AIONG speed, SSNG speed and ping. For example, AIONG {g1: 3e6} and PING {g1: 80} give g1
     * with speedAiong 3e6 and speedPing 80. Other protocol names still create an entry for their
     * groupIds but set no field.
     */
    public Map collectBenchResults() {
        CommonModel.ServerStats serverStats = Utils.getData(this, CommonModel.ServerStats.class);
        HashMap results = new HashMap();
        Iterator it2 = serverStats.protocolStats.entrySet().iterator();
        while (it2.hasNext()) {
            Map.Entry pEntry = (Map.Entry) it2.next();
            String pName = (String) pEntry.getKey();
            for (Map.Entry<String, ShadowSocksServer.ServerStat> serverEntry : ((CommonModel.ServerStatProtocol) pEntry.getValue()).servers.entrySet()) {
                String groupIdStr = serverEntry.getKey();
                ShadowSocksServer.ServerStat s = serverEntry.getValue();
                CommonModel.BenchServerResult sResult = (CommonModel.BenchServerResult) results.get(groupIdStr);
                if (sResult == null) {
                    sResult = new CommonModel.BenchServerResult();
                    results.put(groupIdStr, sResult);
                }
                sResult.groupId = groupIdStr;
                if (pName.equalsIgnoreCase(CommonModel.CommonPref.AIONG)) {
                    sResult.speedAiong = s.downloadSpeedBps;
                } else if (pName.equalsIgnoreCase(CommonModel.CommonPref.SSNG)) {
                    sResult.speedSsng = s.downloadSpeedBps;
                } else if (pName.equalsIgnoreCase(CommonModel.CommonPref.PING)) {
                    sResult.speedPing = s.ping;
                }
            }
        }
        return results;
    }

    /**
     * Only clears the flag and tells the page. The server being tested finishes, and
     * runDownloadTests stops before the next address.
     */
    public void stopSpeedTest() {
        this.speedTestActive = false;
        sendMsgKey("testToStop");
    }

    /**
     * Collects the device and app fields the page and the server expect. The device id is the
     * stored "oaid" value. buildRegisterRequest and refreshServers send it Base64-encoded.
     */
    public CommonModel.ClientWebCfg buildClientWebCfg() {
        CommonModel.ClientWebCfg clientWebCfg = new CommonModel.ClientWebCfg();
        clientWebCfg.osVersion = "" + Build.VERSION.SDK_INT;
        clientWebCfg.usePayGate = true;
        clientWebCfg.payTitle = Utils.getPayTitle(this);
        clientWebCfg.deviceId = Utils.getData(this, "oaid");
        clientWebCfg.androidOaid = Utils.getData(this, "androidOaid");
        clientWebCfg.appName = getString(R.string.app_name);
        clientWebCfg.versionCode = "341";
        clientWebCfg.packageName = getPackageName();
        Log.i("AiongActivity", "clientWebCfg is " + JsonUtils.toJson(clientWebCfg));
        return clientWebCfg;
    }

    /**
     * Saves the user in preferences before telling the page. loadUser then sends the user and asks
     * the page to fetch the user proxy profile.
     */
    public void onLoginSuccess(CommonModel.User user) {
        CommonModel.CommonPref pref = Utils.getPref();
        pref.user = user;
        Utils.savePref(pref);
        sendWebCmd("successLogin", "");
        loadUser(user);
    }

    /**
     * Client for benchmark downloads. All four timeouts equal pref.downloadTestSeconds, retry is
     * off so a failure is measured as it is, caching is off so each test downloads again, and
     * traffic goes through the local HTTP proxy port.
     */
    public OkHttpClient buildHttpClient(CommonModel.CommonPref pref) {
        long timeoutSeconds = pref.downloadTestSeconds;
        return new OkHttpClient.Builder().callTimeout(timeoutSeconds, TimeUnit.SECONDS).connectTimeout(timeoutSeconds, TimeUnit.SECONDS).readTimeout(timeoutSeconds, TimeUnit.SECONDS).writeTimeout(timeoutSeconds, TimeUnit.SECONDS).retryOnConnectionFailure(false).cache(null).proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", pref.httpPort))).build();
    }

    /**
     * Posts to the UI thread so worker threads can call it. success chooses the long duration,
     * otherwise the short one.
     */
    public void showToast(final String msg, final boolean success) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(EmptyActivity.this, msg, success ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs connectServer at most once at a time. The busy flag is cleared even when the connect
     * throws, because the exception is caught before the reset.
     */
    public void connectGuarded(List servers, boolean forSpeedTest, String protoName, CommonModel.AiongConnCfg aiongConnCfg) {
        if (this.connectBusy) {
            return;
        }
        this.connectBusy = true;
        // With stopBenchWhenConnect on, a running benchmark is asked to stop at its next address.
        if (Utils.getPref().stopBenchWhenConnect) {
            this.speedTestActive = false;
        }
        try {
            connectServer(servers, forSpeedTest, protoName, aiongConnCfg);
        } catch (Exception err) {
            err.printStackTrace();
        }
        this.connectBusy = false;
    }

    /**
     * Returns the root URL saved by savePortal after a successful probe in chooseRootUrl.
     */
    public String readPortalUrl() {
        return Utils.getData(this, "portal");
    }

    /**
     * The t parameter is the current time in milliseconds, so each generated URL is different.
     * When isDevFlag is on, a fixed development address is returned instead.
     */
    public String buildRateUrl() {
        String rateUrl = String.format("%s/web/rateback/index.html?t=%s", RootUrlHolder.rootUrl, System.currentTimeMillis());
        return isDevFlag() ? "http://192.168.3.99:3002" : rateUrl;
    }

    /**
     * Opens the store page for this app, or for rateAppPackageName when the server config enables
     * it and gives a non-empty name. If no activity can handle the intent, a toast is shown
     * instead.
     */
    public void gotoReview() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String packageName = getPackageName();
        if (this.serverCfgClient != null && this.serverCfgClient.rateAppUseBackend && Utils.isNotEmpty(this.serverCfgClient.rateAppPackageName)) {
            packageName = this.serverCfgClient.rateAppPackageName;
        }
        Log.d("AiongActivity", "gotoReview " + packageName);
        intent.setData(Uri.parse("market://details?id=" + packageName));
        try {
            startActivity(intent);
        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(EmptyActivity.this, "\u65e0\u6cd5\u6253\u5f00\u5e94\u7528\u5e02\u573a,\u6216\u8bb8\u60a8\u6ca1\u6709\u5b89\u88c5Google Play", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Asks the root server for candidate configs, sending this client's IP and its stored ping
     * results. It tests each candidate in the order given and connects for real to the first one
     * faster than minSpeedTestBps. It makes synchronous requests and sleeps, so it must run off
     * the UI thread. A logged-in user is required, because pref.user is dereferenced.
     */
    public void startSmartConnect(String protocolName) {
        sendMsgKey("startSmartConnect");
        HttpRequest.SyncRequest request = HttpRequest.sync(RootUrlHolder.rootUrl + "/smartconnaiongcfg");
        CommonModel.SmartConnParam smartConnParam = new CommonModel.SmartConnParam();
        smartConnParam.sourceIp = Utils.getWebCfgToClient().myIp;
        CommonModel.ServerStats serverStats = Utils.getData(this, CommonModel.ServerStats.class);
        // Only PING stats are sent, one entry per groupId. Download speeds from earlier benchmarks
        // are not included.
        if (serverStats.protocolStats.containsKey(CommonModel.CommonPref.PING)) {
            Map<String, ShadowSocksServer.ServerStat> pingStats = serverStats.protocolStats.get(CommonModel.CommonPref.PING).servers;
            if (pingStats != null) {
                for (Map.Entry<String, ShadowSocksServer.ServerStat> entry : pingStats.entrySet()) {
                    CommonModel.BenchServerResult sb = new CommonModel.BenchServerResult();
                    sb.groupId = entry.getKey();
                    sb.speedPing = entry.getValue().ping;
                    smartConnParam.serverBenches.add(sb);
                }
            }
        }
        CommonModel.CommonPref pref = Utils.getPref();
        request.addParam("userName", pref.user.userName);
        request.addParam("password", pref.user.userPass);
        request.addParam("rootServer", RootUrlHolder.rootUrl);
        request.addParam("smartConnParam", JsonUtils.toJson(smartConnParam));
        CommonModel.SmartConnAiong smartConn = JsonUtils.fromJson(request.execute(), CommonModel.SmartConnAiong.class);
        // A nonzero code shows the server's own description. An empty candidate list shows a keyed
        // message instead.
        if (smartConn.code != 0) {
            showInfoMsg(smartConn.desc);
        } else if (smartConn.connCfgs == null || smartConn.connCfgs.isEmpty()) {
            showInfoKey("smartConnectNoFound");
        } else {
            OkHttpClient httpC = buildHttpClient(pref);
            sendMsgKey("filterNodesDone");
            Iterator it = smartConn.connCfgs.iterator();
            while (it.hasNext()) {
                CommonModel.AiongConnCfg aiongConnCfg = (CommonModel.AiongConnCfg) it.next();
                // The candidate is copied before isSmartTest is set, so smartConn's list is left
                // unchanged. The copy is used for both the test connect and the final connect.
                CommonModel.AiongConnCfg aiongConnCfgCp = JsonUtils.copy(aiongConnCfg, CommonModel.AiongConnCfg.class);
                aiongConnCfgCp.isSmartTest = true;
                CommonModel.LocalConnCfg lcfg = connectServer(new ArrayList(), true, protocolName, aiongConnCfgCp);
                sendMsgKey("testingConn");
                // The comparison is strictly greater. A candidate that measures exactly
                // minSpeedTestBps is skipped. The stat is recorded on the original candidate's
                // server object.
                if (runSpeedTestSafe(aiongConnCfg.server, lcfg, serverStats, protocolName, httpC, pref.socksPortTest) > smartConn.minSpeedTestBps) {
                    // Connects again with the same config but forSpeedTest false, which stops the
                    // full VPN, requests consent and schedules the expiry disconnect.
                    connectServer(new ArrayList(), false, protocolName, aiongConnCfgCp);
                    sendMsgKey("smartConnectDone");
                    return;
                }
            }
            // Reached only after every candidate was tested and none was fast enough.
            showInfoKey("smartConnectNoFoundValid");
        }
    }

    /**
     * Resets the base URL to the bundled RootInit value before showing the bundled intro page. A
     * later welcome-config pass may replace it.
     */
    public void loadIntroPage() {
        RootUrlHolder.rootUrl = StringResources.get(this, "RootInit");
        loadWebUrl("file:///android_asset/intro.html");
    }

    /**
     * On only when the DEV_FLAG resource equals "on", ignoring case. A missing value counts as
     * off.
     */
    public boolean isDevFlag() {
        String flag = StringResources.get(this, "DEV_FLAG");
        return flag != null && flag.equalsIgnoreCase("on");
    }

    /**
     * Checks the form, then sends the Base64-encoded new password with the current stored
     * credentials. On success the encoded value becomes the stored password and onLoginSuccess
     * re-saves the user.
     */
    public void changePassword(final CommonModel.WebForm form) {
        if (form.newPass == null || form.newPass.trim().equalsIgnoreCase("")) {
            showInfoKey("passwordCantBeEmpty");
            return;
        }
        // Both fields are trimmed before comparing, so surrounding spaces do not cause a mismatch.
        // The value sent is the untrimmed newPass.
        if (!form.newPass.trim().equals(form.newPassConfirm.trim())) {
            showInfoKey("passwordsDifferent");
            return;
        }
        form.newPass = Utils.encodeBase64(form.newPass);
        HttpRequest.AsyncRequest request = HttpRequest.async(RootUrlHolder.rootUrl + "/user/changepwd");
        CommonModel.CommonPref pref = Utils.getPref();
        request.addParam("userName", pref.user.userName);
        request.addParam("password", pref.user.userPass);
        request.addParam("newPassword", form.newPass);
        request.addParam("packageName", getPackageName());
        request.send(new HttpCallback(new HttpCallback.SuccessHandler() {
            @Override
            public void onSuccess(String res) {
                AioResult aioResult = JsonUtils.fromJson(res, AioResult.class);
                if (aioResult != null && aioResult.isSuccess()) {
                    sendMsgKey("editPassSuccess");
                    CommonModel.User user = Utils.getPref().user;
                    user.userPass = form.newPass;
                    onLoginSuccess(user);
                }
            }
        }));
    }

    /**
     * A root URL counts as working only when GET url + "/status" returns a body equal to "ok"
     * after trimming, ignoring case. It uses a 5-second timeout and 2 retries 1 second apart. Any
     * exception or empty body means not working.
     */
    public boolean isRootUrlOk(String url) {
        try {
            String res = HttpRequest.async(url + "/status").timeout(5000).retry(2, 1000).execute();
            if (Utils.isEmpty(res)) {
                return false;
            }
            return res.trim().equalsIgnoreCase("ok");
        } catch (Exception err) {
            Log.e("AiongActivity", "isRootUrlOk error", err);
            return false;
        }
    }

    /**
     * Checks the cached credentials in the background through the register endpoint in
     * non-register mode. Only an explicit failure reply sends the page to the login screen.
     * Network errors are ignored, so the cached login stays in effect.
     */
    public void autoLogin(CommonModel.User user) {
        HttpRequest.AsyncRequest request = buildRegisterRequest(false, user.userName, user.userPass, "", null);
        request.send(new HttpCallback(new HttpCallback.SuccessHandler() {
            @Override
            public void onSuccess(String res) {
                AioResult aioResult = JsonUtils.fromJson(res, AioResult.class);
                if (aioResult != null && !aioResult.isSuccess()) {
                    sendWebCmd("showLogin", "");
                }
            }
        }, new HttpCallback.ErrorHandler() {
            @Override
            public void onError() {
            }
        }));
    }

    /**
     * Matches AioVpnService by class name among the running services the system reports. stopVpn
     * broadcasts the close intent only when this finds it.
     */
    public boolean isVpnServiceRunning() {
        for (ActivityManager.RunningServiceInfo service : ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
            if (AioVpnService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Three cases. With no user and no earlier auto-registration, it marks the flag saved first
     * and auto-registers with an empty name and password, so a failed attempt is never retried on
     * later launches. With no user after that, it shows login. With a stored user, it logs in
     * locally at once and checks the credentials in the background.
     */
    public void checkUserState() {
        CommonModel.CommonPref pref = Utils.getPref();
        if (pref.user == null) {
            if (!pref.userAutoGened) {
                pref.userAutoGened = true;
                Utils.savePref(pref);
                CommonModel.WebForm form = new CommonModel.WebForm();
                form.userName = "";
                form.password = "";
                registerWithInvite(form);
            } else {
                sendWebCmd("showLogin", "");
            }
        } else {
            onLoginSuccess(pref.user);
            autoLogin(pref.user);
        }
    }

    /**
     * Gets or accepts a server config, builds the LocalConnCfg for the native side, and stops the
     * previous connection. For real connects it then asks for VPN consent, which starts the
     * service, and schedules the expiry disconnect. Returns a config whose aiongConnCfg is null
     * when no config could be parsed, and one holding only the config when the server returned an
     * error code.
     */
    public CommonModel.LocalConnCfg connectServer(List servers, boolean forSpeedTest, String protoName, CommonModel.AiongConnCfg aiongConnCfg) {
        CommonModel.AiongConnCfg aiongConnCfg2;
        CommonModel.CommonPref pref = Utils.getPref();
        boolean testSs = protoName.equalsIgnoreCase(CommonModel.CommonPref.SSNG);
        boolean testAiong = protoName.equalsIgnoreCase(CommonModel.CommonPref.AIONG);
        ShadowSocksServer server = new ShadowSocksServer();
        if (aiongConnCfg == null) {
            CommonModel.AiongConnParam connParam = new CommonModel.AiongConnParam();
            int si = 0;
            // Server tuples are numbered from 1 in list order. Smart connect passes an empty list
            // together with a ready config, so it skips this request.
            Iterator it = servers.iterator();
            while (it.hasNext()) {
                ShadowSocksServer s = (ShadowSocksServer) it.next();
                si++;
                CommonModel.AiongConnCfgServerTuple tuple = new CommonModel.AiongConnCfgServerTuple();
                tuple.address = s.address;
                tuple.serverIndex = si;
                connParam.serverTuples.add(tuple);
            }
            HttpRequest.AsyncRequest request = HttpRequest.async(RootUrlHolder.rootUrl + "/connaiongcfg");
            request.addParam("userName", pref.user.userName);
            request.addParam("password", pref.user.userPass);
            request.addParam("rootServer", RootUrlHolder.rootUrl);
            request.addParam("nodeAddr", "");
            request.addParam("forSpeedTest", forSpeedTest);
            request.addParam("connParam", JsonUtils.toJson(connParam));
            request.addParam("protocol", protoName);
            request.addParam("quicVersion", "2");
            // The request runs synchronously here, so connectServer must be called off the UI
            // thread.
            aiongConnCfg2 = JsonUtils.fromJson(request.execute(), CommonModel.AiongConnCfg.class);
        } else {
            aiongConnCfg2 = aiongConnCfg;
        }
        if (aiongConnCfg2 == null) {
            return new CommonModel.LocalConnCfg();
        }
        // Without a server in the reply, the empty ShadowSocksServer created above is used, so
        // node_addr and city come from that empty object.
        if (aiongConnCfg2.server != null) {
            server = aiongConnCfg2.server;
        } else {
            Log.e("AiongActivity", "ConnectServer server from AiongConnCfg should not be null");
        }
        CommonModel.LocalConnCfg lcfg = new CommonModel.LocalConnCfg();
        if (aiongConnCfg2.code != 0) {
            lcfg.aiongConnCfg = aiongConnCfg2;
            showInfoMsg(aiongConnCfg2.desc);
            return lcfg;
        }
        // Extra data handed to the native client, with field names kept in snake_case. Each
        // returned tuple maps to one client tuple with host, port, index and QUIC port.
        CommonModel.ConnExtraToQuicServer connExtra = new CommonModel.ConnExtraToQuicServer();
        connExtra.conn_ts = aiongConnCfg2.connTs;
        connExtra.root_server = RootUrlHolder.rootUrl;
        connExtra.node_addr = server.address;
        for (CommonModel.AiongConnCfgServerTuple t : aiongConnCfg2.serverTuples) {
            CommonModel.AiongConnCfgServerTupleClient tc = new CommonModel.AiongConnCfgServerTupleClient();
            tc.server_port = t.port;
            tc.server_host = t.address;
            tc.server_index = t.serverIndex;
            tc.quic_port = t.quicPort;
            connExtra.server_tuples.add(tc);
        }
        connExtra.is_for_speed_test = forSpeedTest;
        // Only speed-test connections get the download host. Normal connections leave
        // speed_test_dst_host unset.
        if (forSpeedTest) {
            connExtra.speed_test_dst_host = aiongConnCfg2.downloadTestHostname;
        }
        // Local SOCKS port by protocol and purpose. Any protocol other than AIONG or SSNG gets
        // port 0.
        int localPort = 0;
        if (testAiong) {
            localPort = forSpeedTest ? pref.socksPortTest : pref.socksPort;
        } else if (testSs) {
            localPort = forSpeedTest ? pref.socksPortTestSs : pref.socksPortSs;
        }
        // A real connect stops the VPN service and tunnel processes. A speed test only kills the
        // node clients, so a running tunnel is kept.
        stopVpn(!forSpeedTest);
        lcfg.server = server;
        lcfg.forBench = forSpeedTest;
        lcfg.protocol = protoName;
        lcfg.aiongConnCfg = aiongConnCfg2;
        lcfg.connExtra = connExtra;
        lcfg.socksPort = localPort;
        lcfg.user = pref.user;
        lcfg.enableUdp = pref.enableUdp;
        lcfg.enableHttp = pref.enableHttp;
        lcfg.httpPort = pref.httpPort;
        lcfg.deviceId = Utils.getData(getApplicationContext(), "oaid");
        // Saved before requesting consent, so onActivityResult has it as a fallback when the
        // result intent is null.
        this.localConnCfg = lcfg;
        String txtPrefix = forSpeedTest ? "\u6d4b\u901f: " : "";
        if (!forSpeedTest) {
            requestVpnPermission(lcfg);
            scheduleDisconnect(aiongConnCfg2);
            if (Utils.isNotEmpty(aiongConnCfg2.desc)) {
                showMsg(aiongConnCfg2.desc.trim());
            }
            String msg = String.format("%s\u5df2\u8fde\u63a5\u5230%s", txtPrefix, server.city);
            // The English text is made by replacing the Chinese phrases in the same message with "
            // Connected to " and "Speed test". The page receives both forms.
            sendBilingualMsg(msg, msg.replace("\u5df2\u8fde\u63a5\u5230", " Connected to ").replace("\u6d4b\u901f", "Speed test"), "");
        }
        return lcfg;
    }

    /**
     * Always kills the node clients. With withService it also kills the tunnel processes and, if
     * the VPN service is running, broadcasts "ocvpnaio.close". It then blocks the calling thread
     * for one second, so it must not be called on the UI thread.
     */
    public void stopVpn(boolean withService) {
        this.vpnStopping = false;
        killNodeClients(this);
        if (withService) {
            killTunnelProcesses(this);
            if (isVpnServiceRunning()) {
                sendBroadcast(new Intent("ocvpnaio.close"));
            }
        }
        SystemClock.sleep(1000);
    }

    /**
     * Posts to the UI thread, because the WebView may only be touched there. Workers and callbacks
     * use this form.
     */
    public void loadWebUrl(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadWebUrlNow(url);
            }
        });
    }

    /**
     * Must run on the UI thread. Enables JavaScript, images and file access for the page, and
     * debugging when isDevFlag is on.
     */
    public void loadWebUrlNow(String url) {
        Log.i("AiongActivity", "checkAndLoadWeb now load web " + url);
        WebView mWebview = findViewById(R.id.mainWebView);
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setLoadsImagesAutomatically(true);
        mWebview.getSettings().setAllowFileAccess(true);
        if (isDevFlag()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        MainWebJsHandler webJsHandler = new MainWebJsHandler();
        // Any earlier interface is removed before a new MainWebJsHandler is bound, so only one
        // handler object answers to "androidWeb". A WebView applies a newly added interface on the
        // next page load, which loadUrl then triggers.
        mWebview.removeJavascriptInterface("androidWeb");
        mWebview.addJavascriptInterface(webJsHandler, "androidWeb");
        mWebview.loadUrl(url);
    }

    /**
     * Runs the welcome-config refresh on a new single-thread executor. shutdown is called straight
     * after queuing, so the queued task still runs and the thread ends when it is done.
     */
    public void loadWelcomeCfgAsync() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("AiongActivity", "loadWelcomeCfg start");
                loadWelcomeCfgIfDue();
                Log.d("AiongActivity", "loadWelcomeCfg done");
            }
        });
        executor.shutdown();
    }

    /**
     * Sends the user, install time, locale, package name and version to the root server, and
     * passes the parsed ServerInitCfg to the page as "clientInitCfg". It does not change the
     * serverCfgClient field.
     */
    public void fetchInitCfg() {
        CommonModel.CommonPref pref = Utils.getPref();
        CommonModel.ClientInfo clientInfo = new CommonModel.ClientInfo();
        if (pref.user != null) {
            clientInfo.userName = pref.user.userName;
            clientInfo.userPass = pref.user.userPass;
        }
        clientInfo.installTs = pref.installTs;
        clientInfo.locale = Locale.getDefault().toString();
        clientInfo.packageName = getPackageName();
        clientInfo.versionCode = 341;
        HttpRequest.AsyncRequest request = HttpRequest.async(RootUrlHolder.rootUrl + "/getAiongInitCfg");
        request.addParam("clientInfo", JsonUtils.toJson(clientInfo));
        request.send(new HttpCallback(new HttpCallback.SuccessHandler() {
            public void onSuccess(String res) {
                CommonModel.ServerInitCfg serverCfgClient = JsonUtils.fromJson(res, CommonModel.ServerInitCfg.class);
                sendWebCmd("clientInitCfg", serverCfgClient);
            }
        }));
    }

    /**
     * Throttles welcome-config fetches by the interval in the current config. For example, with
     * loadWelcomeCfgDurationMs 600000, a resume within 10 minutes of the last fetch does nothing.
     * The time is recorded before fetching, so a failed fetch also waits out the interval.
     */
    public void loadWelcomeCfgIfDue() {
        if (System.currentTimeMillis() - this.lastWelcomeLoadMs < this.welcomeCfg.loadWelcomeCfgDurationMs) {
            return;
        }
        this.lastWelcomeLoadMs = System.currentTimeMillis();
        loadWelcomeCfgWrap();
    }

    /**
     * Sets the install time only once. The page receives the preferences before they are saved.
     */
    public void initPref() {
        CommonModel.CommonPref pref = Utils.getPref();
        if (pref.installTs == 0) {
            pref.installTs = System.currentTimeMillis();
        }
        sendWebCmd("loadPref", pref);
        Utils.savePref(pref);
    }

    /**
     * A failed or empty fetch is replaced by a default WelcomeCfg, which is still stored and
     * applied, so root URL selection and page loading go ahead.
     */
    public void applyWelcomeCfgUrl(String url) {
        CommonModel.WelcomeCfg wcfg = fetchWelcomeCfg(url);
        if (wcfg == null) {
            wcfg = new CommonModel.WelcomeCfg();
        }
        this.welcomeCfg = wcfg;
        applyWelcomeCfg(wcfg);
    }

    /**
     * Fetches and parses the welcome config with a 7-second timeout and 3 retries 1 second apart.
     * Any error or empty body gives null.
     */
    public CommonModel.WelcomeCfg fetchWelcomeCfg(String url) {
        try {
            String res = HttpRequest.async(url).timeout(7000).retry(3, 1000).execute();
            Log.d("AiongActivity", "loadWelcomeCfgRemote cfg " + res);
            if (Utils.isEmpty(res)) {
                return null;
            }
            return JsonUtils.fromJson(res, CommonModel.WelcomeCfg.class);
        } catch (Exception err) {
            Log.e("AiongActivity", "loadWelcomeCfg error", err);
            return null;
        }
    }

    /**
     * Starts the payment screen through an implicit action with the buy data as JSON. If nothing
     * handles the action, the error is only logged.
     */
    public void proceedBuy(AioPayItem.AiongBuyData buyData) {
        Intent intent = new Intent();
        intent.setAction("com.calletro.ocvpnaio.aiong.pay.pingpppay");
        intent.putExtra("buyData", JsonUtils.toJson(buyData));
        try {
            startActivity(intent);
        } catch (Exception err) {
            Log.e("AiongActivity", "ProceedBuy startActivity err", err);
            err.printStackTrace();
        }
    }

    /**
     * Clears only the stored user. Other preferences, and userAutoGened, stay, so checkUserState
     * later shows login instead of auto-registering again.
     */
    public void logout() {
        CommonModel.CommonPref pref = Utils.getPref();
        pref.user = null;
        Utils.savePref(pref);
        sendWebCmd("showLogin", "");
    }

    /**
     * Requests the server list with the stored credentials, or empty ones when logged out. It
     * keeps enabled servers only, fills their stats, prunes stale stats, saves everything, pushes
     * the list to the page and starts a ping round.
     */
    public void refreshServers() {
        String userName = "";
        String userPass = "";
        CommonModel.User userX = Utils.getPref().user;
        if (userX != null) {
            userName = userX.userName;
            userPass = userX.userPass;
        }
        CommonModel.ClientWebCfg clientWebCfg = buildClientWebCfg();
        HttpRequest.async(RootUrlHolder.rootUrl + "/configAiong").addParam("packagename", getPackageName()).addParam("showCn", "true").addParam("platform", "android").addParam("clientWebCfgEncoded", Utils.encodeBase64(JsonUtils.toJson(clientWebCfg))).addParam("userName", userName).addParam("password", userPass).send(new HttpCallback(new HttpCallback.SuccessHandler() {
            @Override
            public void onSuccess(String ss) {
                Log.i("AiongActivity", "RefreshServers onSuccess " + ss);
                CommonModel.ConfigAiongClient configAiong = JsonUtils.fromJson(ss, CommonModel.ConfigAiongClient.class);
                Log.i("AiongActivity", "RefreshServers after onSuccess " + ss);
                if (configAiong == null) {
                    return;
                }
                // The server list arrives Base64-encoded inside the res field and is decoded and
                // parsed a second time.
                String serversJson = Utils.decodeBase64(configAiong.res);
                CommonModel.ShadowSocksServers shadowSocksServers = JsonUtils.fromJson(serversJson, CommonModel.ShadowSocksServers.class);
                CommonModel.ShadowSocksServers serversNotDel = new CommonModel.ShadowSocksServers();
                CommonModel.ServerStats serverStats = Utils.getData(EmptyActivity.this, CommonModel.ServerStats.class);
                Set groupIds = new HashSet();
                Iterator it = shadowSocksServers.servers.iterator();
                while (it.hasNext()) {
                    ShadowSocksServer server = (ShadowSocksServer) it.next();
                    // Disabled servers are dropped from the saved list, and their groupIds do not
                    // count as current when pruning below.
                    if (!server.on) {
                        continue;
                    }
                    groupIds.add(server.groupId);
                    copyBenchStat(serverStats, server, CommonModel.CommonPref.AIONG);
                    copyBenchStat(serverStats, server, CommonModel.CommonPref.SSNG);
                    copyBenchStat(serverStats, server, CommonModel.CommonPref.PING);
                    serversNotDel.servers.add(server);
                }
                Iterator it2 = serverStats.protocolStats.entrySet().iterator();
                while (it2.hasNext()) {
                    CommonModel.ServerStatProtocol servers = (CommonModel.ServerStatProtocol) ((Map.Entry) it2.next()).getValue();
                    // Each protocol's map is pruned only when it holds more than twice the number
                    // of servers received, counting disabled ones. With 10 received servers, a map
                    // of 21 entries is cut down to the enabled groupIds, while a map of 20 is left
                    // as it is.
                    if (servers.servers.size() > shadowSocksServers.servers.size() * 2) {
                        Iterator<Map.Entry<String, ShadowSocksServer.ServerStat>> it3 = servers.servers.entrySet().iterator();
                        while (it3.hasNext()) {
                            if (!groupIds.contains(it3.next().getKey())) {
                                it3.remove();
                            }
                        }
                    }
                }
                // Stats are saved before the list goes to the page, and pingAllServers saves them
                // again after its round.
                Utils.saveData(EmptyActivity.this, serverStats);
                sendWebCmd("loadServers", serversNotDel);
                Utils.saveData(EmptyActivity.this, serversNotDel);
                pingAllServers(serversNotDel, serverStats);
            }
        }));
    }

    /**
     * Makes sure every server carries an AIONG, SSNG and PING entry, taken from the stored stats
     * or new and empty.
     */
    public void copyBenchStatsForServers(CommonModel.ServerStats serverStats, CommonModel.ShadowSocksServers serversData) {
        for (ShadowSocksServer server : serversData.servers) {
            copyBenchStat(serverStats, server, CommonModel.CommonPref.AIONG);
            copyBenchStat(serverStats, server, CommonModel.CommonPref.SSNG);
            copyBenchStat(serverStats, server, CommonModel.CommonPref.PING);
        }
    }

    /**
     * Passes true to getInstalledApps, so it reads the package manager list whether or not
     * QUERY_ALL_PACKAGES is granted.
     */
    public void requestAndAppSet() {
        sendMsgKey("loadingPerAppProxy");
        Log.d("AiongActivity", "RequestAndAppSet getInstalledApplications start");
        List infos = getInstalledApps(this, true);
        Log.d("AiongActivity", "RequestAndAppSet getInstalledApplications done " + (infos == null ? "0" : infos.size()));
        continueAppSet(infos);
    }

    /**
     * Returns the round-trip time in milliseconds when InetAddress.isReachable succeeds. Otherwise
     * it returns timeOut: for an unknown host, an I/O error or no answer. The clock starts after
     * name lookup, so DNS time is not included.
     */
    public long pingAddr(String addr, int timeOut) {
        try {
            InetAddress ipAddress = InetAddress.getByName(addr);
            long pingStartTime = System.currentTimeMillis();
            if (ipAddress.isReachable(timeOut)) {
                return System.currentTimeMillis() - pingStartTime;
            }
        } catch (UnknownHostException e) {
            Log.e("AiongActivity", "pingAddr UnknownHostException " + addr);
        } catch (IOException e) {
        }
        return timeOut;
    }

    /**
     * Sends the reset request for the entered mail address, including the current root URL, locale
     * and app name. Only a success reply shows a message.
     */
    public void sendPwdReset(CommonModel.WebForm form) {
        HttpRequest.AsyncRequest request = HttpRequest.async(RootUrlHolder.rootUrl + "/sendpwdreset");
        request.addParam("mailAddr", form.resetPassMail);
        request.addParam("rootUrl", RootUrlHolder.rootUrl);
        request.addParam("locale", Locale.getDefault().toString());
        request.addParam("appName", getString(R.string.app_name));
        request.send(new HttpCallback(new HttpCallback.SuccessHandler() {
            @Override
            public void onSuccess(String s) {
                AioResult r = JsonUtils.fromJson(s, AioResult.class);
                if (r != null && r.isSuccess()) {
                    sendMsgKey("sentResetPassMailSuccess");
                }
            }
        }));
    }

    /**
     * In maintenance mode it optionally shows a toast and a maintenance page, skips root URL
     * selection, and clears lastWebLoadMs so the next normal config reloads the main page at once.
     * Otherwise it picks the root URL and reloads the page when loadWebRootDurationMs has passed
     * since the last load.
     */
    public void applyWelcomeCfg(CommonModel.WelcomeCfg welcomeCfg) {
        if (welcomeCfg.inMaintenance) {
            Log.i("AiongActivity", "inMaintenance");
            this.lastWebLoadMs = 0;
            if (welcomeCfg.showMaintenanceToast) {
                Log.i("AiongActivity", "inMaintenance isMaintenanceToast");
                showToast(welcomeCfg.maintenanceDesc, true);
            }
            if (welcomeCfg.showMaintenanceWeb) {
                Log.i("AiongActivity", "inMaintenance isMaintenanceWeb");
                loadWebUrl(welcomeCfg.maintenanceUrl);
                return;
            }
            return;
        }
        chooseRootUrl(welcomeCfg);
        // For example, with loadWebRootDurationMs 300000 and the last load 200 s ago, the page is
        // not reloaded. At 301 s, it is reloaded and the time is reset.
        if (System.currentTimeMillis() - this.lastWebLoadMs > welcomeCfg.loadWebRootDurationMs) {
            this.lastWebLoadMs = System.currentTimeMillis();
            loadWebUrl(buildRateUrl());
        }
    }

    /**
     * One ping worker per server. It records the result on the server, pushes it to the page, and
     * writes it into the ServerStats object shared by all workers.
     */
    class PingThread extends Thread {
        CommonModel.ServerStats serverStats;
        ShadowSocksServer server;

        public PingThread(ShadowSocksServer server, CommonModel.ServerStats serverStats) {
            this.server = server;
            this.serverStats = serverStats;
        }

        @Override
        public void run() {
            long pingStart = System.currentTimeMillis();
            long bestPingTime = 999;
            // Up to three attempts with a 999 ms limit. It stops at the first answer under 999 ms,
            // and the stored value is the last attempt, so a server that never answers records
            // 999.
            for (int i = 0; i < 3; i++) {
                long ping = pingAddr(this.server.address, 999);
                bestPingTime = ping;
                if (ping < 999) {
                    break;
                }
            }
            Log.i("AiongActivity", "single ping done " + (System.currentTimeMillis() - pingStart) + " " + this.server.groupId);
            ShadowSocksServer.ServerStat s = new ShadowSocksServer.ServerStat();
            s.ping = bestPingTime;
            this.server.benchStats.put(CommonModel.CommonPref.PING, s);
            sendWebCmd("loadSingleServer", this.server);
            this.serverStats.ensureProtocol(CommonModel.CommonPref.PING).servers.put(this.server.groupId, s);
        }
    }

    /**
     * The incoming settings replace the stored ones except for user and ignoreVersion, which are
     * kept from the stored preferences so a settings save cannot log the user out.
     */
    public void saveSettings(CommonModel.CommonPref pref) {
        CommonModel.CommonPref prefLocal = Utils.getPref();
        pref.user = prefLocal.user;
        pref.ignoreVersion = prefLocal.ignoreVersion;
        Utils.savePref(pref);
        sendMsgKey("settingsSaved");
    }

    /**
     * Builds the request shared by login (registerMode false) and registration. Email is added
     * only when non-empty. invCode and autoGen are sent only when registering, and autoGen is true
     * when both name and mail are empty, as in checkUserState's auto-registration.
     */
    public HttpRequest.AsyncRequest buildRegisterRequest(boolean registerMode, String userName, String userPass, String invCode, String mail) {
        HttpRequest.AsyncRequest request = HttpRequest.async(RootUrlHolder.rootUrl + "/user/register");
        request.addParam("userName", userName);
        request.addParam("password", userPass);
        request.addParam("register", registerMode + "");
        request.addParam("locale", Locale.getDefault().toString());
        request.addParam("packageName", getPackageName());
        if (Utils.isNotEmpty(mail)) {
            request.addParam("email", mail);
        }
        if (registerMode) {
            request.addParam("invCode", invCode);
            request.addParam("autoGen", Utils.isEmpty(userName) && Utils.isEmpty(mail));
        }
        String clientWebCfgJson = JsonUtils.toJson(buildClientWebCfg());
        request.addParam("clientWebCfgEncoded", Utils.encodeBase64(clientWebCfgJson));
        return request;
    }

    /**
     * Sends literal text in the msg field. The "Key" variants below send msgKey instead.
     */
    public void showErrorMsg(String str) {
        sendMsg(str, "error");
    }

    /**
     * Picks the target class from paymentPlatformOrg, then passes the pay data, usePayGate and the
     * stored user name. A logged-in user is required.
     */
    public void proceedPayment(JsonObject payData) {
        Intent intent = null;
        String paymentPlatformOrg = payData.get("paymentPlatformOrg").getAsString();
        if (paymentPlatformOrg.equalsIgnoreCase(CommonModel.PAY_ALIPAY)) {
            intent = new Intent(this, PingppActivity.class);
        } else if (paymentPlatformOrg.equalsIgnoreCase(CommonModel.PAY_GOOGLE_IAB)) {
            intent = new Intent(this, GoogleIapService.class);
        }
        intent.putExtra("buyData", JsonUtils.toJson(payData));
        intent.putExtra("usePayGate", true);
        intent.putExtra("userName", Utils.getPref().user.userName);
        try {
            startActivity(intent);
        } catch (Exception err) {
            Log.e("AiongActivity", "ProceedBuy startActivity err", err);
            err.printStackTrace();
        }
    }

    public void showInfoMsg(String msg) {
        sendMsg(msg, "info");
    }

    /**
     * Looks up the TXT record of the logDomain resource and reads the first answer. The text is
     * Base64-decoded and split on commas, and the first field is used as the welcome-config URL.
     * Only IOException is caught here. loadWelcomeCfgWrap catches everything else.
     */
    public void queryDnsTxt() {
        try {
            ResolverResult<TXT> res = ResolverApi.INSTANCE.resolve(StringResources.get(this, "logDomain"), TXT.class);
            if (res != null && res.wasSuccessful()) {
                Log.d("AiongActivity", "queryDnsTxt res " + res.toString());
                if (!res.getAnswers().isEmpty()) {
                    TXT txtRecordItem = res.getAnswers().iterator().next();
                    Log.d("AiongActivity", "queryDnsTxt txt str " + txtRecordItem.getText());
                    String[] arr = Utils.decodeBase64(txtRecordItem.getText().trim()).trim().split(",");
                    if (arr != null && arr.length > 0) {
                        Log.d("AiongActivity", "queryDnsTxt gateUrl: " + arr[0]);
                        applyWelcomeCfgUrl(arr[0]);
                    }
                }
            }
        } catch (IOException err) {
            Log.e("AiongActivity", "queryDnsTxt error");
            err.printStackTrace();
        }
    }

    /**
     * Sends a message by key with a type. sendMsgKey uses an empty type, and showInfoKey and
     * showErrorKey use "info" and "error".
     */
    public void sendMsgPrompt(String msgKey, String type) {
        CommonModel.MsgPrompt msgPrompt = new CommonModel.MsgPrompt();
        msgPrompt.msgKey = msgKey;
        msgPrompt.type = type;
        sendWebCmd("msgPrompt", msgPrompt);
    }

    /**
     * Catches every exception from the DNS and welcome-config chain, so a failure there does not
     * reach the executor thread.
     */
    public void loadWelcomeCfgWrap() {
        try {
            queryDnsTxt();
        } catch (Exception err) {
            Log.e("AiongActivity", "queryDnsTxtWrap error");
            err.printStackTrace();
        }
    }

    public void showErrorKey(String key) {
        sendMsgPrompt(key, "error");
    }

    public void showInfoKey(String key) {
        sendMsgPrompt(key, "info");
    }

    /**
     * Returns the merged profiles plus one entry per installed app, with an empty name for now, so
     * the page can list apps at once. Labels arrive later through AppLabelLoadTask on a new Timer.
     * apps must not be null here, because it is iterated.
     */
    public CommonModel.PerProxySettings readPerProxySettingsForWeb(Context ctx, final List apps) {
        CommonModel.PerProxySettings settings = loadMergedProxySettings(ctx);
        Log.d("AiongActivity", "RequestAndAppSet readPerProxySettingsForWeb info start");
        for (ApplicationInfo app : (List<ApplicationInfo>) apps) {
            CommonModel.AppProxyInfo info = new CommonModel.AppProxyInfo();
            info.packageName = app.packageName;
            info.appName = "";
            settings.apps.add(info);
        }
        Log.d("AiongActivity", "RequestAndAppSet readPerProxySettingsForWeb info done");
        new Timer().schedule(new AppLabelLoadTask(apps), 0);
        return settings;
    }

    public void sendMsgKey(String msgKey) {
        sendMsgPrompt(msgKey, "");
    }

    /**
     * Sends literal text with a type, without a key.
     */
    public void sendMsg(String msg, String type) {
        CommonModel.MsgPrompt msgPrompt = new CommonModel.MsgPrompt();
        msgPrompt.msg = msg;
        msgPrompt.type = type;
        sendWebCmd("msgPrompt", msgPrompt);
    }

    public void requestUserMessages() {
        Log.d("AiongActivity", "requestUserMessages start");
        sendWebCmd("requestUserMessages", "");
    }

    /**
     * Sends separate Chinese and English texts, so the page can choose between them.
     */
    public void sendBilingualMsg(String msgCn, String msgEn, String type) {
        CommonModel.MsgPrompt msgPrompt = new CommonModel.MsgPrompt();
        msgPrompt.msgCn = msgCn;
        msgPrompt.msgEn = msgEn;
        msgPrompt.type = type;
        sendWebCmd("msgPrompt", msgPrompt);
    }

    /**
     * Removes the app list and every uneditable profile before saving. System profiles added by
     * loadMergedProxySettings are therefore not written into the file chosen by settings.isSystem.
     */
    public void savePerAppProxy(CommonModel.PerProxySettings settings) {
        sendMsgKey("savingPerAppProxy");
        settings.apps.clear();
        Iterator<CommonModel.AndroidRuleProfile> iter = settings.profiles.iterator();
        while (iter.hasNext()) {
            if (iter.next().uneditable) {
                iter.remove();
            }
        }
        savePerProxySettingsFile(this, settings);
        sendMsgKey("perAppProxySaved");
    }

    public void showMsg(String msg) {
        sendMsg(msg, "");
    }

    /**
     * Logs in through the register endpoint in non-register mode, sending the Base64-encoded
     * trimmed password. On success, a name or email returned by the server replaces the entered
     * one before onLoginSuccess. Error codes 212 and 213 show a keyed message, and other failures
     * are silent.
     */
    public void registerUser(CommonModel.WebForm form) {
        final CommonModel.User user = new CommonModel.User();
        user.userName = form.userName.trim();
        user.userPass = Utils.encodeBase64(form.password.trim());
        HttpRequest.AsyncRequest request = buildRegisterRequest(false, user.userName, user.userPass, "", form.email);
        request.send(new HttpCallback(new HttpCallback.SuccessHandler() {
            @Override
            public void onSuccess(String s) {
                AioResult r = JsonUtils.fromJson(s, AioResult.class);
                if (r != null && r.isSuccess()) {
                    if (Utils.isNotEmpty(r.userName)) {
                        user.userName = r.userName;
                    }
                    if (Utils.isNotEmpty(r.email)) {
                        user.email = r.email;
                    }
                    onLoginSuccess(user);
                } else if (r != null && (r.errCode == 212 || r.errCode == 213)) {
                    showInfoKey("userNotExistOrPassFail");
                }
            }
        }));
    }

    public void registerWithInvite(CommonModel.WebForm form) {
        final CommonModel.User user = new CommonModel.User();
        user.userName = form.userName.trim();
        user.userPass = Utils.encodeBase64(form.password.trim());
        HttpRequest.AsyncRequest request = buildRegisterRequest(true, user.userName, user.userPass, form.invCode, form.email);
        request.send(new HttpCallback(new HttpCallback.SuccessHandler() {
            @Override
            public void onSuccess(String s) {
                AioResult r = JsonUtils.fromJson(s, AioResult.class);
                if (r != null && r.isSuccess()) {
                    if (Utils.isNotEmpty(r.userName)) {
                        user.userName = r.userName;
                    }
                    if (Utils.isNotEmpty(r.userPass)) {
                        user.userPass = r.userPass;
                    }
                    if (Utils.isNotEmpty(r.email)) {
                        user.email = r.email;
                    }
                    if (Utils.isNotEmpty(r.autoGenedFlag)) {
                        user.autoGened = true;
                    }
                    onLoginSuccess(user);
                    sendMsgKey("registerSuccess");
                } else if (r != null && !r.isSuccess()) {
                    showErrorKey("userExisted");
                }
            }
        }));
    }

    /**
     * Persists the working root URL so chooseRootUrl tries it first next time.
     */
    public void savePortal(String url) {
        Utils.saveData(this, "portal", url);
    }

    /**
     * Handles only the VPN request code. With RESULT_OK it starts AioVpnService with the extras
     * from the result intent, whether that came from the consent screen or from
     * requestVpnPermission's direct call, or otherwise with the saved localConnCfg. Any other
     * result shows an error message.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != vpnRequestCode) {
            return;
        }
        if (resultCode == RESULT_OK) {
            Intent vsIntent = new Intent(this, AioVpnService.class);
            if (data != null) {
                vsIntent.putExtras(data.getExtras());
            } else if (this.localConnCfg != null) {
                vsIntent.putExtra("localConnCfg", JsonUtils.toJson(this.localConnCfg));
            }
            startService(vsIntent);
            return;
        }
        showErrorMsg("\u8bf7\u91cd\u8bd5");
    }

    /**
     * A second back press within 1500 ms of the first leaves the screen. Otherwise the press goes
     * to the page. For example, presses 1000 ms apart exit, while presses 2000 ms apart both go to
     * the page.
     */
    @Override
    public void onBackPressed() {
        long timeMs = System.currentTimeMillis();
        if (timeMs - this.lastBackPressMs < 1500) {
            super.onBackPressed();
            return;
        }
        sendWebCmd("androidBackPressed", "");
        this.lastBackPressMs = timeMs;
    }

    /**
     * instance is set before super.onCreate. The WebView gets the system bar insets as margins, so
     * with edge-to-edge on it is not drawn under the bars. Returning CONSUMED stops the insets
     * from being passed on further.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;
        Log.d("AiongActivity", "EmptyActivity onCreate start");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        EdgeToEdge.enable(this);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainWebView), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    params.topMargin = systemBars.top;
                    params.leftMargin = systemBars.left;
                    params.bottomMargin = systemBars.bottom;
                    params.rightMargin = systemBars.right;
                    v.setLayoutParams(params);
                }
                return WindowInsetsCompat.CONSUMED;
            }
        });
        loadIntroPage();
        Log.d("AiongActivity", "EmptyActivity onCreate done");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Each resume starts a welcome-config refresh, which loadWelcomeCfgIfDue throttles.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadWelcomeCfgAsync();
    }

    public void saveServerCfgClient(CommonModel.AiongServerCfgClient cfg) {
        Log.d("AiongActivity", "saveServerCfgClient now");
        this.serverCfgClient = cfg;
    }

    /**
     * expireTs is an absolute time in milliseconds. A value of 0 or below means no expiry. Any
     * earlier timer is cancelled, so only the latest connection's expiry applies. The delay is
     * expireTs minus the current time.
     */
    public void scheduleDisconnect(CommonModel.AiongConnCfg aiongConnCfg) {
        if (aiongConnCfg.expireTs <= 0) {
            return;
        }
        if (this.expireTimer != null) {
            this.expireTimer.cancel();
        }
        this.expireTimer = new Timer();
        this.expireTimer.schedule(new TimerTask() {
            public void run() {
                sendMsgKey("disconnecting");
                stopVpn(true);
            }
        }, aiongConnCfg.expireTs - System.currentTimeMillis());
    }

    /**
     * The JSON is built inside sendWebCmd before it returns, so clearing the list straight after
     * does not change the batch already sent. An empty list sends nothing.
     */
    public void sendAppInfosBatch(CommonModel.PerProxySettings settings) {
        if (settings.apps.isEmpty()) {
            return;
        }
        sendWebCmd("loadAndroidAppInfos", settings);
        settings.apps.clear();
    }

    /**
     * Sends a single key/value state change to the page. doSpeedTest uses it for "testing" 1 and
     * 0.
     */
    public void updateClientState(String key, Object value) {
        CommonModel.ClientState state = new CommonModel.ClientState();
        state.mKey = key;
        state.mValue = value;
        sendWebCmd("updateClientState", state);
    }

    /**
     * Bytes per second, with 0 when no bytes were read or the window is empty. For example,
     * 1,048,576 bytes over 512 ms gives 1,048,576 × 1000 / 512 = 2,048,000.
     */
    double calcSpeedBps(long bytesRead, long startMs, long endMs) {
        double detectSpeed = 0.0d;
        if (bytesRead != 0 && startMs != endMs) {
            detectSpeed = (bytesRead * 1000.0d) / (endMs - startMs);
        }
        return detectSpeed;
    }

    /**
     * Sends the user to the page, then asks the page for the user (non-system) proxy profile.
     */
    public void loadUser(CommonModel.User user) {
        sendWebCmd("loadUser", user);
        fetchProxyProfile(false);
    }

    /**
     * Sends the merged profiles and app list to the page, then stores the package names for later
     * profile requests.
     */
    public void continueAppSet(List apps) {
        Log.d("AiongActivity", "RequestAndAppSet continueRequestAndAppSet " + (apps == null ? "0" : apps.size()));
        CommonModel.PerProxySettings perAppSettings = readPerProxySettingsForWeb(this, apps);
        sendWebCmd("loadPerProxySettings", perAppSettings);
        sendMsgKey("perAppProxyLoaded");
        if (apps != null) {
            saveInstalledAppList(this, apps);
        }
    }

    /**
     * Runs on its own thread because the request is synchronous. It sends the stored results
     * grouped by groupId, the client IP and the credentials when logged in.
     */
    public void uploadBenchResult() {
        new Thread() {
            public void run() {
                CommonModel.CommonPref pref = Utils.getPref();
                CommonModel.BenchResult benchResult = new CommonModel.BenchResult();
                if (pref.user != null) {
                    benchResult.userName = pref.user.userName;
                    benchResult.userPass = pref.user.userPass;
                }
                Map<String, CommonModel.BenchServerResult> results = collectBenchResults();
                benchResult.serverResults.addAll(results.values());
                benchResult.clientIp = Utils.getWebCfgToClient().myIp;
                HttpRequest.SyncRequest request = HttpRequest.sync(RootUrlHolder.rootUrl + "/benchResult");
                request.addParam("benchResult", JsonUtils.toJson(benchResult));
                request.execute();
            }
        }.start();
    }

    /**
     * Calls setPlatform in the page, and when that returns, runs the start-up chain in order:
     * platform config with root URL, preferences, system proxy profile, server refresh, login
     * state and init config.
     */
    public void setPlatformJs() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView webView = findViewById(R.id.mainWebView);
                webView.evaluateJavascript("setPlatform('android');", new ValueCallback<String>() {
                    public void onReceiveValue(String s) {
                        Log.d("AiongActivity", "setPlatform callback");
                        CommonModel.PlatformCfg cfg = new CommonModel.PlatformCfg();
                        cfg.rootUrl = RootUrlHolder.rootUrl;
                        cfg.clientWebCfg = buildClientWebCfg();
                        sendWebCmd("loadPlatformCfg", cfg);
                        initPref();
                        fetchProxyProfile(true);
                        refreshServers();
                        checkUserState();
                        fetchInitCfg();
                    }
                });
            }
        });
    }

    /**
     * Runs doSpeedTest on a new thread, because the test sleeps, blocks on the network and calls
     * stopVpn.
     */
    public void startDownloadTestThread(final String protocol, final List servers) {
        new Thread() {
            public void run() {
                doSpeedTest(protocol, servers);
            }
        }.start();
    }

    /**
     * The command is JSON-encoded twice. The first pass gives the object's JSON, and the second
     * turns it into a quoted JavaScript string, so handleCmdJson receives a string to parse;
     * {"cmd":"x"} becomes "{\"cmd\":\"x\"}". The JSON is built on the calling thread, and only
     * evaluation is posted to the UI thread.
     */
    public void sendWebCmd(String key, Object val) {
        CommonModel.ToWebObj to = new CommonModel.ToWebObj();
        to.cmd = key;
        to.obj = val;
        final WebView webView = findViewById(R.id.mainWebView);
        final String execJavascript = "handleCmdJson(JSON_STR);".replace("JSON_STR", JsonUtils.toJson(JsonUtils.toJson(to)));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(execJavascript, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String str) {
                    }
                });
            }
        });
    }

    /**
     * Runs the requested benchmark: "ALL" runs AIONG and then SSNG when enableSsng is set, while
     * AIONG or SSNG run alone. Any other name runs nothing but still sends the start and done
     * messages. The busy flag blocks overlapping runs. stopVpn(false) kills only the node clients
     * first.
     */
    public void doSpeedTest(String protocolName, List servers) {
        if (this.speedTestBusy) {
            Log.d("AiongActivity", "doTesthandle benching, will return");
            return;
        }
        sendMsgKey("speedTestStart");
        this.speedTestActive = true;
        this.speedTestBusy = true;
        stopVpn(false);
        CommonModel.CommonPref pref = Utils.getPref();
        updateClientState("testing", "1");
        if (protocolName.equalsIgnoreCase("ALL")) {
            runDownloadTestSafe(CommonModel.CommonPref.AIONG, servers);
            if (pref.enableSsng) {
                runDownloadTestSafe(CommonModel.CommonPref.SSNG, servers);
            }
        } else if (protocolName.equalsIgnoreCase(CommonModel.CommonPref.AIONG)) {
            runDownloadTestSafe(CommonModel.CommonPref.AIONG, servers);
        } else if (protocolName.equalsIgnoreCase(CommonModel.CommonPref.SSNG)) {
            runDownloadTestSafe(CommonModel.CommonPref.SSNG, servers);
        }
        updateClientState("testing", "0");
        this.speedTestBusy = false;
        sendMsgKey("speedTestDone");
    }

    /**
     * Sets the email and optionally a new password, which is sent Base64-encoded and sent empty
     * when blank. On success the stored email changes, and the password changes only if one was
     * given. Error code 216 shows a keyed message.
     */
    public void setMailAndPassword(final CommonModel.WebForm webForm) {
        if (Utils.isNotEmpty(webForm.newPass)) {
            webForm.newPass = Utils.encodeBase64(webForm.newPass);
        }
        HttpRequest.AsyncRequest request = HttpRequest.async(RootUrlHolder.rootUrl + "/setMailAndPassword");
        CommonModel.CommonPref pref = Utils.getPref();
        request.addParam("userName", pref.user.userName);
        request.addParam("password", pref.user.userPass);
        request.addParam("newPassword", webForm.newPass);
        request.addParam("email", webForm.email);
        request.send(new HttpCallback(new HttpCallback.SuccessHandler() {
            @Override
            public void onSuccess(String s) {
                AioResult r = JsonUtils.fromJson(s, AioResult.class);
                if (r != null && r.isSuccess()) {
                    sendMsgKey("setMailAddrSuccess");
                    CommonModel.CommonPref pref = Utils.getPref();
                    pref.user.email = webForm.email;
                    if (Utils.isNotEmpty(webForm.newPass)) {
                        pref.user.userPass = webForm.newPass;
                    }
                    Utils.savePref(pref);
                    onLoginSuccess(pref.user);
                } else if (r != null && r.errCode == 216) {
                    showInfoKey("mailAddrExisted");
                }
            }
        }));
    }

    /**
     * Asks the page to fetch a system or user proxy profile for the package names stored by
     * saveInstalledAppList.
     */
    public void fetchProxyProfile(boolean requestSystemProfile) {
        CommonModel.AndroidProxyProfileRequest req = new CommonModel.AndroidProxyProfileRequest();
        req.isSystem = requestSystemProfile;
        Iterator it = readAppProxyInfos(this).apps.iterator();
        while (it.hasNext()) {
            req.packageNames.add(((CommonModel.AppProxyInfo) it.next()).packageName);
        }
        sendWebCmd("fetchAndroidProxyProfile", req);
    }

    /**
     * Runs one smart-connect search at a time. The flag is cleared even when startSmartConnect
     * throws.
     */
    public void startConnect(String protocolName) {
        if (this.smartConnecting) {
            return;
        }
        this.smartConnecting = true;
        try {
            if (Utils.getPref().stopBenchWhenConnect) {
                this.speedTestActive = false;
            }
            startSmartConnect(protocolName);
        } catch (Exception err) {
            err.printStackTrace();
        }
        this.smartConnecting = false;
    }
}
