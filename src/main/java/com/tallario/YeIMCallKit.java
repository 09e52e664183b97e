/*
 * Exposes four uni-app JS methods that start or answer a one-to-one video or voice call. Each
 * method hands the options to VideoMethod or VoiceMethod, which check them and launch a call
 * activity. Before that hand-off, each entry point stores the module's SDK instance and the JS
 * callback in static fields, because the downstream checks and later status reports read them from
 * there rather than from parameters. Any exception raised during checking or launch becomes a
 * callback message with a status code. The static sendJSCallBack methods let other classes report
 * results through whichever callback was stored last.
 */
package com.tallario;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.tallario.constant.CallbackStatusCode;
import com.tallario.module.callkit.VideoMethod;
import com.tallario.module.callkit.VoiceMethod;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;

public class YeIMCallKit extends UniModule {

    /**
     * Set on every JS call; VideoMethod.normalCheck rejects the call with OPTIONS_ERROR while this
     * is null.
     */
    public static AbsSDKInstance absSDKInstance;
    /**
     * Only one callback is held at a time, so a newer call replaces the earlier one and all later
     * reports go to the newer caller.
     */
    public static UniJSCallback callback;
    /**
     * Assigned by VideoMethod and VoiceMethod from the SDK context, cast to Activity, just before
     * the call screen is started.
     */
    public static Activity activity;


    @UniJSMethod(uiThread = true)
    public void startC2CVideoCall(JSONObject options, UniJSCallback callback) {
        // The statics must be assigned before the delegate call, since normalCheck reads them
        // instead of taking parameters.
        try {
            YeIMCallKit.absSDKInstance = super.mUniSDKInstance;
            YeIMCallKit.callback = callback;
            // "call" marks the outgoing side, while answerC2CVideoCall passes "answer" to the same
            // method; the string ends up as the "type" extra of the launched activity.
            VideoMethod.getInstance().startC2CVideoCall("call",options);
        } catch (CallMethodException e) {
            // Check failures carry their own code, such as OPTIONS_ERROR, while any other failure
            // is reported as ERROR with the exception message.
            sendJSCallBack(e.getErrCode(), e.getMessage());
        } catch (Exception e) {
            sendJSCallBack(CallbackStatusCode.ERROR, e.getMessage());
        } catch (Throwable e) {
            sendJSCallBack(CallbackStatusCode.ERROR, e.getMessage());
        }
    }

    @UniJSMethod(uiThread = true)
    public void answerC2CVideoCall(JSONObject options, UniJSCallback callback) {
        try {
            YeIMCallKit.absSDKInstance = super.mUniSDKInstance;
            YeIMCallKit.callback = callback;
            VideoMethod.getInstance().startC2CVideoCall("answer",options);
        } catch (CallMethodException e) {
            sendJSCallBack(e.getErrCode(), e.getMessage());
        } catch (Exception e) {
            sendJSCallBack(CallbackStatusCode.ERROR, e.getMessage());
        } catch (Throwable e) {
            sendJSCallBack(CallbackStatusCode.ERROR, e.getMessage());
        }
    }


    @UniJSMethod(uiThread = true)
    public void startC2CVoiceCall(JSONObject options, UniJSCallback callback) {
        try {
            YeIMCallKit.absSDKInstance = super.mUniSDKInstance;
            YeIMCallKit.callback = callback;
            VoiceMethod.getInstance().startC2CVoiceCall("call",options);
        } catch (CallMethodException e) {
            sendJSCallBack(e.getErrCode(), e.getMessage());
        } catch (Exception e) {
            sendJSCallBack(CallbackStatusCode.ERROR, e.getMessage());
        } catch (Throwable e) {
            sendJSCallBack(CallbackStatusCode.ERROR, e.getMessage());
        }
    }

    @UniJSMethod(uiThread = true)
    public void answerC2CVoiceCall(JSONObject options, UniJSCallback callback) {
        try {
            YeIMCallKit.absSDKInstance = super.mUniSDKInstance;
            YeIMCallKit.callback = callback;
            VoiceMethod.getInstance().startC2CVoiceCall("answer",options);
        } catch (CallMethodException e) {
            sendJSCallBack(e.getErrCode(), e.getMessage());
        } catch (Exception e) {
            sendJSCallBack(CallbackStatusCode.ERROR, e.getMessage());
        } catch (Throwable e) {
            sendJSCallBack(CallbackStatusCode.ERROR, e.getMessage());
        }
    }


    /**
     * Returns silently when no callback has been stored yet; invokeAndKeepAlive keeps the JS
     * callback usable, so later status events can reach the same callback.
     */
    public static void sendJSCallBack(int code, String message) {
        UniJSCallback callback = YeIMCallKit.callback;
        if (callback == null) {
            return;
        }
        callback.invokeAndKeepAlive(new HashMap<String, Object>() {{
            put("code", code);
            put("message", message);
        }});
    }

    /**
     * Same as the two-argument form, but the map sent to JS also carries a "data" entry.
     */
    public static void sendJSCallBack(int code, String message, Object data) {
        UniJSCallback callback = YeIMCallKit.callback;
        if (callback == null) {
            return;
        }
        callback.invokeAndKeepAlive(new HashMap<String, Object>() {{
            put("code", code);
            put("message", message);
            put("data", data);
        }});
    }
}
