/*
 * Base for Robolectric tests that drive the app through AppHost. start launches the app with the
 * shared backend data, and call invokes a page-bridge method by name. cmd waits for what the app
 * sends to the page, and awaitLog waits for what it sends to the backend. Subclasses adjust data
 * and apps before start, since both are handed to the host there, and closeHost shuts the host
 * after every test.
 */
package com.calletro.ocvpnaio;

import com.calletro.ocvpnaio.host.AppHost;
import com.calletro.ocvpnaio.host.BackendStandIn;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The app as the start joins it: backend stand-in, host and page calls. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final AppHost host = new AppHost();
    /**
     * Three servers, with g3 switched off. ConnectionTest expects g1 (Lima) to measure between
     * 90000 and 160000 bps and g2 (Quito) at more than twice that.
     */
    protected final BackendStandIn.Data data = JsonUtils.fromJson("{\"servers\":["
            + "{\"groupId\":\"g1\",\"address\":\"127.0.0.7\",\"city\":\"Lima\",\"on\":true,\"standInBps\":150000},"
            + "{\"groupId\":\"g2\",\"address\":\"127.0.0.8\",\"city\":\"Quito\",\"on\":true,\"standInBps\":3000000},"
            + "{\"groupId\":\"g3\",\"address\":\"127.0.0.9\",\"city\":\"Oslo\",\"on\":false}],"
            + "\"downloadBytes\":150000,\"minSpeedTestBps\":400000}", BackendStandIn.Data.class);
    /**
     * Insertion-ordered app map, handed to the host at start.
     */
    protected final Map<String, String> apps = new LinkedHashMap<>();

    @After
    public void closeHost() {
        host.close();
    }

    /** Starts the app, and with handshake the page's first call, until the server pings are reported. */
    protected void start(String locale, boolean handshake) throws Exception {
        host.start(data, locale, apps);
        if (handshake) {
            call("webReady");
            awaitLog("/benchResult");
        }
    }

    /**
     * Strings pass through as they are, so a protocol such as AIONG arrives bare; any other
     * argument, such as a list or form, is turned into JSON.
     */
    protected void call(String method, Object... args) throws Exception {
        List<String> json = new ArrayList<>();
        for (Object a : args) {
            json.add(a instanceof String ? (String) a : JsonUtils.toJson(a));
        }
        host.call(method, json.toArray(new String[0]));
    }

    protected JsonObject cmd(String name, String text) {
        // Waits through host.await for up to 20 s.
        return host.await(name, text, 20000);
    }

    protected void awaitLog(String text) {
        // Polls for up to 20 s, pumping the host for 20 ms between checks, and locks the log list
        // while scanning it.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; host.pump(20)) {
            synchronized (host.backend.log) {
                if (host.backend.log.stream().anyMatch(l -> l.contains(text))) {
                    return;
                }
            }
        }
        throw new AssertionError("backend got no " + text + ": " + host.backend.log);
    }

    protected static CommonModel.WebForm form(String userName, String password) {
        CommonModel.WebForm f = new CommonModel.WebForm();
        f.userName = userName;
        f.password = password;
        return f;
    }
}
