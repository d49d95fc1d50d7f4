/*
 * Each method decodes its JSON arguments into model objects and forwards them to the activity held
 * in EmptyActivity.instance, read afresh on every call. WebView runs these methods on its own
 * background thread, so the activity methods they reach run off the main thread. A blank argument
 * becomes null through JsonUtils.fromJson and is passed on as null. AppTest calls webReady first,
 * before any other call.
 */
package com.calletro.ocvpnaio;

import android.webkit.JavascriptInterface;

import com.google.gson.JsonObject;

import java.util.Arrays;

/** The androidWeb bridge: the web page's calls into the app. Arguments are JSON strings. */
public class MainWebJsHandler {

    private EmptyActivity act() {
        return EmptyActivity.instance;
    }

    private static CommonModel.WebForm form(String json) {
        return JsonUtils.fromJson(json, CommonModel.WebForm.class);
    }

    @JavascriptInterface
    public void webReady() {
        act().setPlatformJs();
    }

    @JavascriptInterface
    public void setWebCfgToClient(String json) {
        Utils.setWebCfgToClient(JsonUtils.fromJson(json, CommonModel.WebCfgToClient.class));
    }

    @JavascriptInterface
    public void registerUser(String formJson) {
        act().registerUser(form(formJson));
    }

    @JavascriptInterface
    public void registerWithInvite(String formJson) {
        act().registerWithInvite(form(formJson));
    }

    @JavascriptInterface
    public void changePassword(String formJson) {
        act().changePassword(form(formJson));
    }

    @JavascriptInterface
    public void setMailAndPassword(String formJson) {
        act().setMailAndPassword(form(formJson));
    }

    @JavascriptInterface
    public void sendPwdReset(String formJson) {
        act().sendPwdReset(form(formJson));
    }

    @JavascriptInterface
    public void logout() {
        act().logout();
    }

    @JavascriptInterface
    public void refreshServers() {
        act().refreshServers();
    }

    @JavascriptInterface
    public void saveSettings(String prefJson) {
        act().saveSettings(JsonUtils.fromJson(prefJson, CommonModel.CommonPref.class));
    }

    @JavascriptInterface
    public void saveServerCfgClient(String json) {
        act().saveServerCfgClient(JsonUtils.fromJson(json, CommonModel.AiongServerCfgClient.class));
    }

    @JavascriptInterface
    public void gotoReview() {
        act().gotoReview();
    }

    @JavascriptInterface
    public void connect(String protocol, String serversJson) {
        // protocol arrives as a plain string such as AIONG, not as JSON, which is how
        // ConnectionTest passes it.
        act().connectGuarded(Arrays.asList(JsonUtils.fromJson(serversJson, ShadowSocksServer[].class)), false, protocol, null);
    }

    @JavascriptInterface
    public void startConnect(String protocol) {
        act().startConnect(protocol);
    }

    @JavascriptInterface
    public void stopVpn() {
        act().stopVpn(true);
    }

    @JavascriptInterface
    public void startDownloadTest(String protocol, String addressesJson) {
        // protocol may be ALL, which ConnectionTest shows also tests SSNG when that is enabled.
        act().startDownloadTestThread(protocol, Arrays.asList(JsonUtils.fromJson(addressesJson, String[].class)));
    }

    @JavascriptInterface
    public void stopSpeedTest() {
        act().stopSpeedTest();
    }

    @JavascriptInterface
    public void requestAndAppSet() {
        act().requestAndAppSet();
    }

    @JavascriptInterface
    public void savePerAppProxy(String settingsJson) {
        act().savePerAppProxy(JsonUtils.fromJson(settingsJson, CommonModel.PerProxySettings.class));
    }

    @JavascriptInterface
    public void savePerProxySettings(String settingsJson) {
        // Unlike savePerAppProxy, this goes to a static EmptyActivity method that takes the
        // activity as its context.
        EmptyActivity.savePerProxySettings(act(), JsonUtils.fromJson(settingsJson, CommonModel.PerProxySettings.class));
    }

    @JavascriptInterface
    public void proceedBuy(String buyDataJson) {
        act().proceedBuy(JsonUtils.fromJson(buyDataJson, AioPayItem.AiongBuyData.class));
    }

    @JavascriptInterface
    public void proceedPayment(String payDataJson) {
        // The payment data stays an untyped JsonObject for the activity to read.
        act().proceedPayment(JsonUtils.fromJson(payDataJson, JsonObject.class));
    }
}
