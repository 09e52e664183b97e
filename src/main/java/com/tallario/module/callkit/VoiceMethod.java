/*
 * Follows the same flow as VideoMethod, but for voice calls. A lazily created shared instance
 * checks the stored state through VideoMethod.normalCheck. It then fills an Intent for
 * VoiceCallActivity via VoiceMethodValidate.c2cCheck and starts it from the SDK context.
 */
package com.tallario.module.callkit;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.tallario.CallMethodException;
import com.tallario.YeIMCallKit;
import com.tallario.activity.VoiceCallActivity;
import com.tallario.module.callkit.validate.VoiceMethodValidate;

public class VoiceMethod {

    /**
     * Marked volatile for the same double-checked locking used in VideoMethod.getInstance.
     */
    private volatile static VoiceMethod voiceMethod;

    public static VoiceMethod getInstance() {
        if (voiceMethod == null) {
            synchronized (VoiceMethod.class) {
                if (voiceMethod == null) {
                    voiceMethod = new VoiceMethod();
                }
            }
        }
        return voiceMethod;
    }

    public void startC2CVoiceCall(String type,JSONObject options) throws CallMethodException {
        // Borrows the video class's state checks, so both call types share one set of rules for
        // SDK instance, options, callback and context.
        VideoMethod.getInstance().normalCheck(options);
        YeIMCallKit.activity = (Activity)YeIMCallKit.absSDKInstance.getContext();
        Intent intent = new Intent(YeIMCallKit.absSDKInstance.getContext(), VoiceCallActivity.class);
        intent = VoiceMethodValidate.c2cCheck(type, options, intent);
        YeIMCallKit.absSDKInstance.getContext().startActivity(intent);
    }

}
