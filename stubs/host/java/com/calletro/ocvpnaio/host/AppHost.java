// Stand-in: the start, playing the Android host (under Robolectric) and the web page.
package com.calletro.ocvpnaio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.calletro.ocvpnaio.EmptyActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.minidns.DnsClient;
import org.minidns.dnsmessage.DnsMessage;
import org.minidns.dnsqueryresult.StandardDnsQueryResult;
import org.minidns.dnsserverlookup.AbstractDnsServerLookupMechanism;
import org.minidns.hla.ResolverApi;
import org.minidns.iterative.ReliableDnsClient;
import org.minidns.source.NetworkDataSource;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The start: runs the app under Robolectric, which is the Android host, with the backend stand-in up.
 * It plays the host's part (launcher, VPN permission, services, running-service list, installed apps,
 * native library folder) and the web page's: it makes the page's calls on the androidWeb bridge, off the
 * UI thread, and prints every command the app sends to the page, every URL loaded, activity or service
 * started, toast and process of the native stand-ins. Input: the file named by -Dinput (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    static volatile boolean printing;
    static volatile AppHost current;
    static final String[] NATIVE = {"libttngclient.s", "libssngclient.s", "libtun2socks.so", "liboverture.so"};
    private static boolean dnsConfigured;

    public final List<JsonObject> commands = Collections.synchronizedList(new ArrayList<>());
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    public BackendStandIn backend;
    public EmptyActivity activity;
    public ActivityController<EmptyActivity> controller;
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<Activity> screens = new ArrayList<>();
    private Map<String, String> processes = new LinkedHashMap<>();
    private int toasts;
    private volatile long lastChange;

    static void event(String line) {
        AppHost host = current;
        if (host != null) {
            host.events.add(line);
            host.lastChange = System.currentTimeMillis();
        }
        if (printing) {
            System.out.println("[app] " + line);
        }
    }

    /** As the page's script engine runs it: handleCmdJson's string literal, then JSON.parse of its value. */
    static void script(String script) {
        String prefix = "handleCmdJson(";
        // Any script other than a handleCmdJson call is only recorded as an event and never run,
        // unlike a WebView, which executes the JavaScript in the page.
        if (!script.startsWith(prefix)) {
            event("page runs " + script);
            return;
        }
        JsonObject cmd;
        try {
            JsonReader literal = new JsonReader(new StringReader(script.substring(prefix.length(), script.length() - 2)));
            literal.setStrictness(Strictness.LENIENT);
            JsonReader reader = new JsonReader(new StringReader(literal.nextString()));
            reader.setStrictness(Strictness.STRICT);
            cmd = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException | IOException e) {
            event("page script error " + e + " in " + script);
            return;
        }
        AppHost host = current;
        if (host != null) {
            host.commands.add(cmd);
            host.lastChange = System.currentTimeMillis();
        }
        if (printing) {
            System.out.println("[page] " + cmd.get("cmd").getAsString() + " " + cmd.get("obj"));
        }
    }

    /** minidns asks only the loopback stand-in: no hard-coded servers, no iteration from the root servers. */
    static synchronized void configureDns() {
        ReliableDnsClient rc = (ReliableDnsClient) ResolverApi.INSTANCE.getClient();
        rc.setDataSource(new NetworkDataSource() {
            @Override
            public StandardDnsQueryResult query(DnsMessage m, InetAddress a, int p) throws IOException {
                return super.query(m, InetAddress.getLoopbackAddress(), BackendStandIn.DNS_PORT);
            }
        });
        ((org.minidns.cache.LruCache) rc.getCache()).clear();
        rc.setUseHardcodedDnsServers(false);
        rc.setMode(ReliableDnsClient.Mode.recursiveOnly);
        if (!dnsConfigured) {
            dnsConfigured = true;
            DnsClient.addDnsServerLookupMechanism(new AbstractDnsServerLookupMechanism("loopback-stand-in", Integer.MIN_VALUE) {
                @Override
                public boolean isAvailable() {
                    return true;
                }

                @Override
                public List<String> getDnsServerAddresses() {
                    return Collections.singletonList("127.0.0.1");
                }
            });
        }
    }

    /** Brings up the backend, installs the apps, then starts the app from its launcher intent to resumed. */
    public void start(BackendStandIn.Data data, String locale, Map<String, String> apps) throws IOException {
        current = this;
        configureDns();
        backend = new BackendStandIn(data);
        if (locale != null) {
            RuntimeEnvironment.setQualifiers("+" + locale);
        }
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/native").getAbsolutePath();
        for (Map.Entry<String, String> e : apps.entrySet()) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = e.getKey();
            pi.applicationInfo = new ApplicationInfo();
            pi.applicationInfo.packageName = e.getKey();
            pi.applicationInfo.nonLocalizedLabel = e.getValue();
            shadowOf(app.getPackageManager()).installPackage(pi);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        event("launcher starts " + launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(EmptyActivity.class, launch).setup();
        activity = controller.get();
        settle(30000);
    }

    public WebView webView() {
        return activity.findViewById(com.calletro.ocvpnaio.allpay.R.id.mainWebView);
    }

    /** The page's call: the bridge method of that name, made off the UI thread while the main looper runs. */
    public void call(String method, String... args) throws Exception {
        Object bridge = shadowOf(webView()).getJavascriptInterface("androidWeb");
        for (java.lang.reflect.Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                event("page calls " + method + " " + String.join(" ", args));
                Throwable[] failure = new Throwable[1];
                Thread t = new Thread(() -> {
                    try {
                        m.invoke(bridge, (Object[]) args);
                    } catch (Exception e) {
                        failure[0] = e.getCause() != null ? e.getCause() : e;
                    }
                }, "JavaBridge");
                t.start();
                while (t.isAlive()) {
                    pump(20);
                }
                if (failure[0] != null) {
                    event("bridge call " + method + " failed: " + failure[0]);
                }
                return;
            }
        }
        throw new IllegalArgumentException("androidWeb has no " + method + " taking " + args.length + " arguments");
    }

    public void back() {
        event("back pressed");
        activity.onBackPressed();
        pump(50);
    }

    /** Runs the host for ms milliseconds. */
    public void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            step();
            pause(10);
        } while (System.currentTimeMillis() < end);
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the host until nothing new happened for 1.5 s, or at most maxMs. */
    public void settle(long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        lastChange = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - lastChange < 1500) {
            pump(50);
        }
    }

    /** Runs the host until the page has received a command named cmd whose JSON contains text, and returns it. */
    public JsonObject await(String cmd, String text, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        do {
            synchronized (commands) {
                for (JsonObject c : commands) {
                    if (c.get("cmd").getAsString().equals(cmd) && c.toString().contains(text)) {
                        return c;
                    }
                }
            }
            pump(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no " + cmd + " with " + text + " in " + commands);
    }

    /** Runs the host until an event containing text happened. */
    public String awaitEvent(String text, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        do {
            synchronized (events) {
                for (String e : events) {
                    if (e.contains(text)) {
                        return e;
                    }
                }
            }
            pump(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no event with " + text + " in " + events);
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        ShadowActivity shadowActivity = shadowOf(activity);
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null) {
            // a start from the activity is also recorded with its request code, a moment later when made off the UI thread
            ShadowActivity.IntentForResult forResult = shadowActivity.getNextStartedActivityForResult();
            for (int i = 0; forResult == null && i < 50; i++) {
                pause(4);
                forResult = shadowActivity.getNextStartedActivityForResult();
            }
            if (forResult != null && forResult.requestCode >= 0) {
                // the only screen the app starts for a result is the VPN permission dialog: the user answers OK
                event("VPN permission asked, answered OK");
                shadowActivity.receiveResult(forResult.intent, Activity.RESULT_OK, forResult.intent);
            } else {
                showActivity(app, started);
            }
        }
        for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                e.getValue().destroy();
                services.remove(e.getKey());
                event("service stopped " + e.getKey());
                listRunningServices();
            }
        }
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            startService(service);
        }
        for (Activity screen : new ArrayList<>(screens)) {
            if (screen.isFinishing()) {
                event("activity finished " + screen.getClass().getName());
                screens.remove(screen);
            }
        }
        // If several toasts appear between two steps, only the last one's text becomes an event;
        // Android shows each of them.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            event("toast: " + ShadowToast.getTextOfLatestToast());
        }
        watchProcesses();
    }

    @SuppressWarnings("unchecked")
    private void showActivity(Application app, Intent intent) {
        event("activity started " + intent.toUri(0));
        ComponentName c = intent.getComponent();
        if (c == null) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            // An intent that no screen of this app handles, such as a market link, is only logged;
            // Android would open the other app's activity, or throw ActivityNotFoundException when
            // no app handles it.
            if (ri == null || !ri.activityInfo.packageName.equals(app.getPackageName())) {
                event("no screen of this app handles it");
                return;
            }
            c = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(c.getClassName());
            screens.add(Robolectric.buildActivity(cls, intent).setup().get());
        } catch (ClassNotFoundException e) {
            event("no class " + c.getClassName());
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        event("service started " + name + " with " + intent.getStringExtra("localConnCfg"));
        ServiceController<? extends Service> c = services.get(name);
        try {
            if (c == null) {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, c);
                listRunningServices();
            }
            // Every start is delivered with flags 0 and start id 1, unlike Android, which gives
            // each new start of a running service a higher start id.
            c.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            event("no class " + name);
        }
    }

    private void listRunningServices() {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(RuntimeEnvironment.getApplication(), name);
            list.add(info);
        }
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService("activity")).setServices(list);
    }

    /** The native stand-ins now running: pid to command line. */
    public Map<String, String> nativeProcesses() {
        Map<String, String> now = new LinkedHashMap<>();
        try (Stream<Path> dirs = Files.list(Paths.get("/proc"))) {
            dirs.filter(d -> d.getFileName().toString().matches("\\d+")).forEach(d -> {
                try {
                    String stat = new String(Files.readAllBytes(d.resolve("stat")));
                    String comm = stat.substring(stat.indexOf('(') + 1, stat.lastIndexOf(')'));
                    if (java.util.Arrays.asList(NATIVE).contains(comm) && stat.charAt(stat.lastIndexOf(')') + 2) != 'Z') {
                        now.put(d.getFileName().toString(), new String(Files.readAllBytes(d.resolve("cmdline"))).replace('\0', ' ').trim());
                    }
                } catch (IOException | RuntimeException ignored) {
                    // the process ended while it was read
                }
            });
        } catch (IOException ignored) {
        }
        return now;
    }

    private void watchProcesses() {
        Map<String, String> now = nativeProcesses();
        for (Map.Entry<String, String> e : now.entrySet()) {
            if (!processes.containsKey(e.getKey())) {
                event("process started " + e.getKey() + ": " + e.getValue());
            }
        }
        for (Map.Entry<String, String> e : processes.entrySet()) {
            if (!now.containsKey(e.getKey())) {
                event("process ended " + e.getKey() + ": " + e.getValue().replaceAll(" --.*", ""));
            }
        }
        processes = now;
    }

    public void close() {
        for (String name : new String[]{"libttngclient.so", "libssngclient.so", "libtun2socks.so", "liboverture.so"}) {
            try {
                Runtime.getRuntime().exec(new String[]{"killall", "-q", "-9", name}).waitFor();
            } catch (Exception ignored) {
            }
        }
        if (backend != null) {
            backend.stop();
        }
        current = null;
    }

    /** Reads the input file: setup lines (backend, locale, app), then page calls, waits and Back presses. */
    @Test
    public void run() throws Exception {
        printing = true;
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("input", "stubs/host/example.txt")));
        BackendStandIn.Data data = new BackendStandIn.Data();
        String locale = null;
        Map<String, String> apps = new LinkedHashMap<>();
        int i = 0;
        for (; i < lines.size(); i++) {
            String[] w = lines.get(i).trim().split("\\s+", 2);
            if (w[0].equals("backend")) {
                data = new com.google.gson.Gson().fromJson(w[1], BackendStandIn.Data.class);
            } else if (w[0].equals("locale")) {
                locale = w[1];
            } else if (w[0].equals("app")) {
                String[] a = w[1].split("\\s+", 2);
                apps.put(a[0], a[1]);
            } else if (!w[0].isEmpty() && !w[0].startsWith("#")) {
                break;
            }
        }
        try {
            start(data, locale, apps);
            for (; i < lines.size(); i++) {
                String[] w = lines.get(i).trim().split("\\s+", 3);
                if (w[0].equals("call")) {
                    List<String> args = new ArrayList<>();
                    if (w.length > 2) {
                        for (JsonElement e : JsonParser.parseString(w[2]).getAsJsonArray()) {
                            args.add(e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() ? e.getAsString() : e.toString());
                        }
                    }
                    call(w[1], args.toArray(new String[0]));
                    settle(30000);
                } else if (w[0].equals("wait")) {
                    pump(Long.parseLong(w[1]));
                } else if (w[0].equals("back")) {
                    back();
                    if (activity.isFinishing()) {
                        event("activity finishing: the app leaves");
                    }
                }
            }
        } finally {
            close();
            printing = false;
        }
    }
}
