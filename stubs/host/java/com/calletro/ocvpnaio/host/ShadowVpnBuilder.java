// Stand-in: the VPN device behind VpnService.Builder.
package com.calletro.ocvpnaio.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the VPN device behind VpnService.Builder: records what the service sets and hands back a descriptor. */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    public static String session;
    public static List<String> allowed = new ArrayList<>();
    public static List<String> disallowed = new ArrayList<>();

    @RealObject
    VpnService.Builder real;

    private final List<String> allowedHere = new ArrayList<>();
    private final List<String> disallowedHere = new ArrayList<>();
    private String sessionHere;

    @Implementation
    protected VpnService.Builder setSession(String s) {
        sessionHere = s;
        return real;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String pkg) {
        // Unlike Android, mixing allowed and disallowed apps or naming an uninstalled package
        // throws nothing here.
        allowedHere.add(pkg);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String pkg) {
        disallowedHere.add(pkg);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        session = sessionHere;
        allowed = allowedHere;
        disallowed = disallowedHere;
        AppHost.event("vpn interface up: session " + session + ", allowed apps " + allowed + ", bypassing apps " + disallowed);
        // The service gets a /dev/null descriptor, not a tun interface as on Android.
        return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
