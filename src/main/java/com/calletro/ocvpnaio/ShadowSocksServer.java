/*
 * A server as listed to the page, identified by groupId. Its benchStats hold bench results keyed
 * by protocol name, such as AIONG.
 */
package com.calletro.ocvpnaio;

import java.util.HashMap;
import java.util.Map;

public class ShadowSocksServer {
    public String groupId;
    public String address;
    public String city;
    public String country;
    public boolean on;
    public boolean benchingAiong;
    public boolean benchingSsng;
    public Map<String, ServerStat> benchStats = new HashMap<>();

    public static class ServerStat {
        public double downloadSpeedBps;
        public long ping;
    }
}
