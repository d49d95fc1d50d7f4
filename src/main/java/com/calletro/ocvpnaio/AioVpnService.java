/*
 * Runs the VPN. On start it launches the native proxy client for the protocol in the passed
 * config. It then opens a TUN interface that routes all IPv4 traffic and starts tun2socks on that
 * interface's descriptor, which feeds traffic into the local SOCKS port, plus a local DNS
 * forwarder. startProcess spawns the native programs without keeping handles, so stopAll ends them
 * through EmptyActivity's kill helpers and then closes the interface. The service stops itself on
 * an in-app ocvpnaio.close broadcast, and onDestroy runs stopAll.
 */
package com.calletro.ocvpnaio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AioVpnService extends VpnService {
    /**
     * The two ends of a /30 subnet. The interface takes .1, and .2 is both tun2socks' own address
     * and the DNS server given to apps, so apps' DNS queries reach tun2socks.
     */
    static final String TUN_ADDR = "26.26.26.1";
    static final String TUN_GATEWAY = "26.26.26.2";
    /**
     * Local port where liboverture listens and where tun2socks sends DNS traffic through --dnsgw.
     */
    static final int DNS_PORT = 5450;

    private ParcelFileDescriptor vpnInterface;

    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("AioVpnService", "close received");
            stopSelf();
        }
    };

    /**
     * Replaces the first element with its full path in the app's native library folder, so cmd
     * must be a mutable list that starts with a bare file name. Output and errors are merged into
     * the app's own output. A launch failure is only logged, and no Process handle is kept.
     */
    static void startProcess(Context ctx, List<String> cmd) {
        cmd.set(0, new File(ctx.getApplicationInfo().nativeLibraryDir, cmd.get(0)).getPath());
        Log.i("AioVpnService", "start " + cmd);
        try {
            new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
        } catch (IOException err) {
            Log.e("AioVpnService", "start failed " + cmd, err);
        }
    }

    /** Starts the local client of the config's protocol: a SOCKS proxy, and an HTTP one when enabled. */
    public static void startLocalProxy(Context ctx, CommonModel.LocalConnCfg lcfg) {
        // Any protocol other than SSNG (case ignored) runs libttngclient. For example, AIONG with
        // socks 10808 and HTTP on 10890 gives: libttngclient.so --socks-port 10808 --conn-extra
        // {json} --http-port 10890.
        String exe = CommonModel.CommonPref.SSNG.equalsIgnoreCase(lcfg.protocol) ? "libssngclient.so" : "libttngclient.so";
        List<String> cmd = new ArrayList<>(Arrays.asList(exe, "--socks-port", "" + lcfg.socksPort, "--conn-extra", JsonUtils.toJson(lcfg.connExtra)));
        if (lcfg.enableHttp) {
            cmd.addAll(Arrays.asList("--http-port", "" + lcfg.httpPort));
        }
        if (lcfg.enableUdp) {
            cmd.add("--udp");
        }
        // Only the user name is passed to the client, never the password.
        if (lcfg.user != null) {
            cmd.addAll(Arrays.asList("--user", lcfg.user.userName));
        }
        if (Utils.isNotEmpty(lcfg.deviceId)) {
            cmd.addAll(Arrays.asList("--device-id", lcfg.deviceId));
        }
        startProcess(ctx, cmd);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ContextCompat.registerReceiver(this, closeReceiver, new IntentFilter("ocvpnaio.close"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When the system restarts a sticky service it delivers a null intent. With no config the
        // service returns START_NOT_STICKY and starts nothing.
        String json = intent == null ? null : intent.getStringExtra("localConnCfg");
        if (Utils.isEmpty(json)) {
            return START_NOT_STICKY;
        }
        CommonModel.LocalConnCfg lcfg = JsonUtils.fromJson(json, CommonModel.LocalConnCfg.class);
        startLocalProxy(this, lcfg);
        try {
            Builder builder = new Builder().setSession(getString(com.calletro.ocvpnaio.allpay.R.string.app_name)).setMtu(1500)
                    .addAddress(InetAddress.getByName(TUN_ADDR), 30).addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .addDnsServer(InetAddress.getByName(TUN_GATEWAY));
            // The current rule profile picks the mode. In whitelist mode only its packages use the
            // VPN; otherwise its packages are kept out. A package that isn't installed is logged
            // and skipped.
            CommonModel.AndroidRuleProfile profile = EmptyActivity.readCurrentProfile(this);
            for (String pkg : profile.packageNames) {
                try {
                    if (profile.isWhiteListMode) {
                        builder.addAllowedApplication(pkg);
                    } else {
                        builder.addDisallowedApplication(pkg);
                    }
                } catch (PackageManager.NameNotFoundException err) {
                    Log.w("AioVpnService", "not installed " + pkg);
                }
            }
            // establish returns null when the app holds no VPN permission, which leads to stopSelf
            // below.
            vpnInterface = builder.establish();
        } catch (IOException err) {
            Log.e("AioVpnService", "vpn interface failed", err);
        }
        if (vpnInterface == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        startProcess(this, new ArrayList<>(Arrays.asList("libtun2socks.so", "--netif-ipaddr", TUN_GATEWAY, "--netif-netmask", "255.255.255.252",
                "--socks-server-addr", "127.0.0.1:" + lcfg.socksPort, "--tunmtu", "1500", "--tunfd", "" + vpnInterface.getFd(),
                "--dnsgw", "127.0.0.1:" + DNS_PORT)));
        startProcess(this, new ArrayList<>(Arrays.asList("liboverture.so", "--listen", "127.0.0.1:" + DNS_PORT)));
        // Asks the system to recreate the service if it is killed; that recreation lands in the
        // null-intent check above.
        return START_STICKY;
    }

    /**
     * Ends every native process through EmptyActivity, then closes the interface. Resetting the
     * field to null means a second call skips the close.
     */
    void stopAll() {
        EmptyActivity.killNodeClients(this);
        EmptyActivity.killTunnelProcesses(this);
        if (vpnInterface != null) {
            try {
                vpnInterface.close();
            } catch (IOException ignored) {
            }
            vpnInterface = null;
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate before tearing down the processes.
        unregisterReceiver(closeReceiver);
        stopAll();
        super.onDestroy();
    }
}
