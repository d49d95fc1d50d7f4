/*
 * Plain data classes exchanged as JSON through Gson: with the web page, with the backend, in
 * stored preferences, and passed to the VPN service and native clients. They have public fields
 * and no logic apart from ServerStats.ensureProtocol. Gson builds them through their no-arg
 * constructors, so field initializers stay in force for keys the JSON leaves out. The snake_case
 * classes mirror the JSON handed to the native client through --conn-extra.
 */
package com.calletro.ocvpnaio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonModel {

    public static final String PAY_ALIPAY = "alipay";
    public static final String PAY_GOOGLE_IAB = "googleIab";

    /**
     * App settings, stored under the key CommonPref by Utils.savePref. When nothing is stored,
     * Utils.getPref returns an object with these defaults.
     */
    public static class CommonPref {
        /**
         * Protocol names. AioVpnService compares protocol with SSNG ignoring case, and the tests
         * use these names as keys of ServerStats.protocolStats and benchStats.
         */
        public static final String AIONG = "AIONG";
        public static final String SSNG = "SSNG";
        public static final String PING = "PING";

        public User user;
        public boolean userAutoGened;
        public long installTs;
        public String ignoreVersion;
        /**
         * One port per role: AIONG uses the plain field and SSNG the Ss one. Connections use 10808
         * and 10809, and speed tests use 10818 and 10819, so test clients and connected clients
         * never share a port.
         */
        public int socksPort = 10808;
        public int socksPortSs = 10809;
        public int socksPortTest = 10818;
        public int socksPortTestSs = 10819;
        /**
         * HTTP proxy port, passed to the client only when enableHttp is set.
         */
        public int httpPort = 10890;
        public int downloadTestSeconds = 10;
        public boolean enableHttp = true;
        public boolean enableUdp;
        /**
         * When false, a speed test for ALL runs only AIONG, as ConnectionTest checks.
         */
        public boolean enableSsng = true;
        public boolean stopBenchWhenConnect = true;
    }

    /**
     * Account kept in preferences; its userName is what native clients receive as --user.
     */
    public static class User {
        public String userName;
        public String userPass;
        public String email;
        public boolean autoGened;
    }

    public static class WebForm {
        public String userName;
        public String password;
        public String email;
        public String invCode;
        public String newPass;
        public String newPassConfirm;
        public String resetPassMail;
    }

    public static class WelcomeCfg {
        public long loadWelcomeCfgDurationMs;
        public long loadWebRootDurationMs;
        public boolean inMaintenance;
        public boolean showMaintenanceToast;
        public boolean showMaintenanceWeb;
        public String maintenanceDesc;
        public String maintenanceUrl;
        public List<String> rootUrls = new ArrayList<>();
    }

    public static class WebCfgToClient {
        public String myIp;
    }

    public static class ClientWebCfg {
        public String osVersion;
        public boolean usePayGate;
        public String payTitle;
        public String deviceId;
        public String androidOaid;
        public String appName;
        public String versionCode;
        public String packageName;
    }

    public static class ClientInfo {
        public String userName;
        public String userPass;
        public long installTs;
        public String locale;
        public String packageName;
        public int versionCode;
    }

    public static class ServerInitCfg {
        public String notice;
        public AiongServerCfgClient serverCfgClient;
    }

    public static class AiongServerCfgClient {
        public boolean rateAppUseBackend;
        public String rateAppPackageName;
    }

    public static class PlatformCfg {
        public String rootUrl;
        public ClientWebCfg clientWebCfg;
    }

    /**
     * Envelope for a command sent to the page: cmd names the command and obj is its payload.
     */
    public static class ToWebObj {
        public String cmd;
        public Object obj;
    }

    public static class MsgPrompt {
        public String msgKey;
        public String msg;
        public String msgCn;
        public String msgEn;
        public String type;
    }

    public static class ClientState {
        public String mKey;
        public Object mValue;
    }

    public static class ConfigAiongClient {
        public String res;
    }

    public static class ShadowSocksServers {
        public List<ShadowSocksServer> servers = new ArrayList<>();
    }

    public static class ServerStatProtocol {
        /**
         * Stats for one protocol, keyed by server groupId, as ConnectionTest reads g1 and g2.
         */
        public Map<String, ShadowSocksServer.ServerStat> servers = new HashMap<>();
    }

    public static class ServerStats {
        /**
         * Keyed by protocol name first and server groupId second; stored whole under the key
         * ServerStats.
         */
        public Map<String, ServerStatProtocol> protocolStats = new HashMap<>();

        /**
         * Returns the map for a protocol, creating and storing an empty one on first use, so
         * callers can write into it without a null check.
         */
        public ServerStatProtocol ensureProtocol(String protocolName) {
            ServerStatProtocol stat = protocolStats.get(protocolName);
            if (stat == null) {
                stat = new ServerStatProtocol();
                protocolStats.put(protocolName, stat);
            }
            return stat;
        }
    }

    public static class BenchServerResult {
        public String groupId;
        public double speedAiong;
        public double speedSsng;
        public long speedPing;
    }

    public static class BenchResult {
        public String userName;
        public String userPass;
        public String clientIp;
        public List<BenchServerResult> serverResults = new ArrayList<>();
    }

    public static class AiongConnCfgServerTuple {
        public String address;
        public int serverIndex;
        public int port;
        public int quicPort;
    }

    public static class AiongConnParam {
        public List<AiongConnCfgServerTuple> serverTuples = new ArrayList<>();
    }

    /**
     * The backend's connection answer. desc is the text shown when a config is refused, as
     * ConnectionTest expects with No such server.
     */
    public static class AiongConnCfg {
        public int code;
        public String desc;
        public ShadowSocksServer server;
        public boolean udpValid;
        public long connTs;
        public long expireTs;
        public List<AiongConnCfgServerTuple> serverTuples = new ArrayList<>();
        public String downloadTestHostname;
        public String downloadTestFileUrl;
        public boolean isSmartTest;
    }

    public static class SmartConnParam {
        public String sourceIp;
        public List<BenchServerResult> serverBenches = new ArrayList<>();
    }

    /**
     * Smart-connect answer: candidate configs plus minSpeedTestBps, the speed a candidate must
     * reach. ConnectionTest gets no accepted candidate when that value is 1e12.
     */
    public static class SmartConnAiong {
        public int code;
        public String desc;
        public double minSpeedTestBps;
        public List<AiongConnCfg> connCfgs = new ArrayList<>();
    }

    public static class AiongConnCfgServerTupleClient {
        public String server_host;
        public int server_port;
        public int server_index;
        public int quic_port;
    }

    /**
     * Serialized as it stands into the --conn-extra argument of the native client, so its
     * snake_case field names become the client's JSON keys.
     */
    public static class ConnExtraToQuicServer {
        public long conn_ts;
        public String root_server;
        public String node_addr;
        public boolean is_for_speed_test;
        public String speed_test_dst_host;
        public List<AiongConnCfgServerTupleClient> server_tuples = new ArrayList<>();
    }

    /**
     * Everything AioVpnService needs to start, passed as JSON in the localConnCfg intent extra.
     * protocol selects the executable, and socksPort is both the client's port and tun2socks'
     * forward target.
     */
    public static class LocalConnCfg {
        public ShadowSocksServer server;
        public boolean forBench;
        public String protocol;
        public AiongConnCfg aiongConnCfg;
        public ConnExtraToQuicServer connExtra;
        public int socksPort;
        public int httpPort;
        public boolean enableUdp;
        public boolean enableHttp;
        public User user;
        public String deviceId;
    }

    public static class AppProxyInfo {
        public String packageName;
        public String appName;
    }

    public static class AppProxyInfos {
        public List<AppProxyInfo> apps = new ArrayList<>();
    }

    /**
     * A per-app rule. With isWhiteListMode only packageNames use the VPN; otherwise those packages
     * bypass it, as AioVpnService applies it.
     */
    public static class AndroidRuleProfile {
        public String id;
        public String title;
        public String titleI18nKey;
        public boolean uneditable;
        public boolean isWhiteListMode;
        public List<String> packageNames = new ArrayList<>();
    }

    public static class PerProxySettings {
        public boolean isSystem;
        public String currentProfileId;
        public AndroidRuleProfile currentProfile;
        public List<AndroidRuleProfile> profiles = new ArrayList<>();
        public List<AppProxyInfo> apps = new ArrayList<>();
    }

    /**
     * Adds no fields. Utils stores objects under their runtime class's simple name, so saving this
     * type uses a different key from PerProxySettings.
     */
    public static class PerProxySettingsUI extends PerProxySettings {
    }

    public static class AndroidProxyProfileRequest {
        public boolean isSystem;
        public List<String> packageNames = new ArrayList<>();
    }
}
