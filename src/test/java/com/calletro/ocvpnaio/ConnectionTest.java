/*
 * Exercises connecting, disconnecting and speed tests end to end through page calls. Each test
 * starts the app and issues calls such as connect, startConnect or startDownloadTest. It then
 * waits for page prompts, for host events naming launched command lines, and for backend log lines
 * and stored stats. The asserted command lines pin down the ports and arguments that AioVpnService
 * and the speed tests use, and awaitNoProcesses checks that stopping leaves no native process
 * behind.
 */
package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;

import org.junit.Test;

import java.net.Socket;
import java.util.Collections;
import java.util.List;

public class ConnectionTest extends AppTest {

    /**
     * A single switched-on server, the list form that connect receives as JSON.
     */
    static List<ShadowSocksServer> server(String groupId, String address) {
        ShadowSocksServer s = new ShadowSocksServer();
        s.groupId = groupId;
        s.address = address;
        s.on = true;
        return Collections.singletonList(s);
    }

    private void awaitNoProcesses() {
        // Pumps in 50 ms steps until no native process remains, failing after 5 s with the
        // survivors named.
        for (long end = System.currentTimeMillis() + 5000; !host.nativeProcesses().isEmpty(); host.pump(50)) {
            assertTrue("left running: " + host.nativeProcesses(), System.currentTimeMillis() < end);
        }
    }

    private long count(String text) {
        // Counts recorded commands whose text contains the given text; used to check that a prompt
        // was sent only once.
        return host.commands.stream().filter(c -> c.toString().contains(text)).count();
    }

    @Test
    public void connectStartsClientServiceAndTunnelThenDisconnectEndsThem() throws Exception {
        start(null, true);
        // g2 is Quito in the test data, hence the expected prompt.
        call("connect", "AIONG", server("g2", "127.0.0.8"));
        cmd("msgPrompt", "Connected to Quito");
        host.awaitEvent("vpn interface up", 10000);
        assertTrue(host.activity.isVpnServiceRunning());
        // The AIONG connection uses the default socksPort 10808, and tun2socks takes the /30
        // gateway address.
        host.awaitEvent("libtun2socks.so --netif-ipaddr 26.26.26.2 --netif-netmask 255.255.255.252 --socks-server-addr 127.0.0.1:10808", 5000);
        host.awaitEvent("libttngclient.so --socks-port 10808", 5000);
        // Retries for up to 5 s until a socket connects on 10808, showing the client process is
        // listening.
        for (long end = System.currentTimeMillis() + 5000; ; host.pump(100)) {
            try (Socket s = new Socket("127.0.0.1", 10808)) {
                break;
            } catch (java.io.IOException notYet) {
                assertTrue(System.currentTimeMillis() < end);
            }
        }
        call("stopVpn");
        host.awaitEvent("service stopped", 5000);
        assertFalse(host.activity.isVpnServiceRunning());
        awaitNoProcesses();
    }

    @Test
    public void refusedConfigShowsItsDescAndStartsNothing() throws Exception {
        start(null, true);
        // No data entry has groupId gx, so the backend refuses and its desc is shown.
        call("connect", "AIONG", server("gx", "127.0.0.99"));
        cmd("msgPrompt", "No such server");
        // Gives any stray launch 500 ms to appear before asserting that nothing started.
        host.pump(500);
        assertTrue(host.nativeProcesses().isEmpty());
        assertFalse(host.events.toString().contains("service started"));
    }

    @Test
    public void connectionEndsAtItsExpiry() throws Exception {
        // A 3 s expiry makes the app disconnect on its own. SSNG connects on socksPortSs 10809.
        data.connExpireSeconds = 3;
        start(null, true);
        call("connect", "SSNG", server("g1", "127.0.0.7"));
        host.awaitEvent("libssngclient.so --socks-port 10809", 10000);
        cmd("msgPrompt", "disconnecting");
        host.awaitEvent("service stopped", 5000);
        awaitNoProcesses();
    }

    @Test
    public void smartConnectConnectsTheFirstConfigFastEnough() throws Exception {
        start(null, true);
        call("startConnect", "AIONG");
        cmd("msgPrompt", "smartConnectDone");
        cmd("msgPrompt", "Connected to Quito");
        awaitLog("bps=150000");
        host.awaitEvent("service started", 5000);
    }

    @Test
    public void smartConnectSaysWhenNoneIsFastEnoughOrOffered() throws Exception {
        // 1e12 bps is above every server, so configs exist but none qualifies. Emptying the
        // servers then gives the plain no-found prompt, whose trailing quote keeps it from
        // matching smartConnectNoFoundValid.
        data.minSpeedTestBps = 1e12;
        start(null, true);
        call("startConnect", "AIONG");
        cmd("msgPrompt", "smartConnectNoFoundValid");
        data.servers = new JsonArray();
        call("startConnect", "AIONG");
        cmd("msgPrompt", "smartConnectNoFound\"");
        assertFalse(host.events.toString().contains("service started"));
    }

    @Test
    public void speedTestMeasuresEachServerThroughTheProxyLiveAndSaved() throws Exception {
        start(null, true);
        call("startDownloadTest", "AIONG", new String[]{"127.0.0.7", "127.0.0.8"});
        cmd("msgPrompt", "speedTestDone");
        // The live update marks the server as benching AIONG only, with an AIONG speed already
        // filled in.
        cmd("loadSingleServer", "\"benchingAiong\":true,\"benchingSsng\":false,\"benchStats\":{\"AIONG\":{\"downloadSpeedBps\":1");
        CommonModel.ServerStats stats = Utils.getData(host.activity, CommonModel.ServerStats.class);
        double lima = stats.protocolStats.get("AIONG").servers.get("g1").downloadSpeedBps;
        double quito = stats.protocolStats.get("AIONG").servers.get("g2").downloadSpeedBps;
        // Lima must land between 90000 and 160000 bps, and Quito must measure above twice Lima.
        assertTrue("Lima " + lima, lima > 90000 && lima < 160000);
        assertTrue("Quito " + quito, quito > 2 * lima);
        // A 1 ms wait means the AIONG test client must already have started on socksPortTest
        // 10818.
        host.awaitEvent("libttngclient.so --socks-port 10818", 1);
    }

    @Test
    public void speedTestAllAddsSsngOnItsOwnPortOnlyWhenEnabled() throws Exception {
        start(null, true);
        call("startDownloadTest", "ALL", new String[]{"127.0.0.8"});
        cmd("msgPrompt", "speedTestDone");
        // With enableSsng on by default, ALL also runs SSNG on 10819 and the backend sees
        // protocol=SSNG.
        host.awaitEvent("libssngclient.so --socks-port 10819", 1);
        assertTrue(host.backend.log.toString().contains("protocol=SSNG"));
        CommonModel.CommonPref pref = Utils.getPref();
        pref.enableSsng = false;
        Utils.savePref(pref);
        // Clearing the log and commands keeps the second run's checks separate from the first.
        host.backend.log.clear();
        host.commands.clear();
        call("startDownloadTest", "ALL", new String[]{"127.0.0.8"});
        cmd("msgPrompt", "speedTestDone");
        assertTrue(host.backend.log.toString().contains("protocol=AIONG"));
        assertFalse(host.backend.log.toString().contains("protocol=SSNG"));
    }

    @Test
    public void secondSpeedTestIsIgnoredAndStopEndsItBetweenServers() throws Exception {
        start(null, true);
        call("startDownloadTest", "AIONG", new String[]{"127.0.0.7", "127.0.0.8"});
        cmd("msgPrompt", "speedTestStart");
        // Sent while the first test runs. It must be ignored, so speedTestStart is counted only
        // once below.
        call("startDownloadTest", "AIONG", new String[]{"127.0.0.8"});
        awaitLog("GET /download");
        call("stopSpeedTest");
        cmd("msgPrompt", "testToStop");
        cmd("msgPrompt", "speedTestDone");
        assertEquals(1, count("speedTestStart"));
        assertFalse(host.backend.log.toString().contains("127.0.0.8"));
    }
}
