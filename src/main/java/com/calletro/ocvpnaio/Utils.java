/*
 * Static helpers: emptiness checks, Base64 text, a private SharedPreferences store named aio_data,
 * files in the app's files folder and shell commands. Objects are stored as JSON under their
 * class's simple name, so getData(ctx, cls) and saveData(ctx, obj) pair up by type. getPref and
 * savePref use EmptyActivity.instance as their context, so that activity must exist.
 * webCfgToClient is a process-wide value the page sets through MainWebJsHandler.
 */
package com.calletro.ocvpnaio;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Utils {
    private static CommonModel.WebCfgToClient webCfgToClient = new CommonModel.WebCfgToClient();

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String encodeBase64(String s) {
        // NO_WRAP keeps the output on one line; decodeBase64 uses DEFAULT, which also accepts
        // wrapped input.
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decodeBase64(String s) {
        return new String(Base64.decode(s, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    private static SharedPreferences data(Context ctx) {
        return ctx.getSharedPreferences("aio_data", Context.MODE_PRIVATE);
    }

    public static String getData(Context ctx, String key) {
        return data(ctx).getString(key, null);
    }

    public static void saveData(Context ctx, String key, String value) {
        // commit writes synchronously before it returns.
        data(ctx).edit().putString(key, value).commit();
    }

    /** The stored object of this class, or a new one when none is stored. */
    public static <T> T getData(Context ctx, Class<T> cls) {
        // Missing or blank stored text yields a fresh instance with its field defaults, for
        // example a CommonPref with socksPort 10808. This needs an accessible no-arg constructor;
        // otherwise the call throws IllegalStateException.
        T obj = JsonUtils.fromJson(getData(ctx, cls.getSimpleName()), cls);
        if (obj != null) {
            return obj;
        }
        try {
            return cls.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void saveData(Context ctx, Object obj) {
        // Keyed by the runtime class, so a subclass instance is stored under its own name, not its
        // parent's.
        saveData(ctx, obj.getClass().getSimpleName(), JsonUtils.toJson(obj));
    }

    public static CommonModel.CommonPref getPref() {
        return getData(EmptyActivity.instance, CommonModel.CommonPref.class);
    }

    public static void savePref(CommonModel.CommonPref pref) {
        saveData(EmptyActivity.instance, pref);
    }

    public static String readDataFile(Context ctx, String name) {
        File f = new File(ctx.getFilesDir(), name);
        try {
            // Returns null both when the file is absent and when reading it fails.
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            Log.e("Utils", "readDataFile " + name, e);
            return null;
        }
    }

    public static void saveDataFile(Context ctx, String name, String text) {
        try {
            // Creates or overwrites the whole file; a failure is only logged.
            Files.write(new File(ctx.getFilesDir(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("Utils", "saveDataFile " + name, e);
        }
    }

    /** Runs a shell command line and waits for it. */
    public static void runScript(Context ctx, String script) {
        try {
            // Runs the script through sh -c and blocks until it exits; its output is not read and
            // its exit code is not checked.
            Runtime.getRuntime().exec(new String[]{"sh", "-c", script}).waitFor();
        } catch (Exception e) {
            Log.e("Utils", "runScript " + script, e);
        }
    }

    public static String getPayTitle(Context ctx) {
        return ctx.getString(com.calletro.ocvpnaio.allpay.R.string.app_name);
    }

    public static CommonModel.WebCfgToClient getWebCfgToClient() {
        return webCfgToClient;
    }

    public static void setWebCfgToClient(CommonModel.WebCfgToClient cfg) {
        // A null from a blank page argument replaces the default object, after which
        // getWebCfgToClient returns null.
        webCfgToClient = cfg;
    }
}
