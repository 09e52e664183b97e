/*
 * Launches the video call screen. getInstance returns one lazily created shared instance, and
 * normalCheck verifies the state that YeIMCallKit stored before the call. startC2CVideoCall then
 * builds an Intent for VideoCallActivity whose extras come from VideoMethodValidate.c2cCheck.
 * VoiceMethod reuses normalCheck as well.
 */
package com.tallario.module.callkit;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.tallario.CallMethodException;
import com.tallario.YeIMCallKit;
import com.tallario.activity.VideoCallActivity;
import com.tallario.constant.CallbackStatusCode;
import com.tallario.module.callkit.validate.VideoMethodValidate;

/**
 * 视频相关类
 */
public class VideoMethod {

    /**
     * Marked volatile so that the double-checked locking in getInstance publishes a fully built
     * instance to other threads.
     */
    private volatile static VideoMethod videoMethod;

    public static VideoMethod getInstance() {
        if (videoMethod == null) {
            synchronized (VideoMethod.class) {
                if (videoMethod == null) {
                    videoMethod = new VideoMethod();
                }
            }
        }
        return videoMethod;
    }


    /**
     * Checks run in order: the SDK instance first, then options and callback, then that the
     * context is an Activity; each failure throws OPTIONS_ERROR.
     */
    public void normalCheck(JSONObject options) throws CallMethodException {
        if (YeIMCallKit.absSDKInstance == null) {
            throw new CallMethodException(CallbackStatusCode.OPTIONS_ERROR, "mUniSDKInstance is null");
        }
        if (options == null || YeIMCallKit.callback == null) {
            throw new CallMethodException(CallbackStatusCode.OPTIONS_ERROR, "options、callback is not null");
        }
        // Required because the context is cast to Activity and used to start the call activity
        // right after this check.
        if (!(YeIMCallKit.absSDKInstance.getContext() instanceof Activity)){
            throw new CallMethodException(CallbackStatusCode.OPTIONS_ERROR, "sdk context must be Activity");
        }
    }

    public void startC2CVideoCall(String type,JSONObject options) throws CallMethodException {
        normalCheck(options);
        YeIMCallKit.activity = (Activity)YeIMCallKit.absSDKInstance.getContext();
        Intent intent = new Intent(YeIMCallKit.absSDKInstance.getContext(), VideoCallActivity.class);
        // Option checks can throw here, before startActivity, so no screen opens when the options
        // are bad.
        intent = VideoMethodValidate.c2cCheck(type, options, intent);
        YeIMCallKit.absSDKInstance.getContext().startActivity(intent);
    }



}
