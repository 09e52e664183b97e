/*
 * Checks the options shared by all call kinds and copies them into Intent extras for the call
 * activity. Required keys are checked in a fixed order: wsURL, then token, then userInfo. The
 * first missing or malformed key throws CallMethodException with OPTIONS_ERROR, so the caller sees
 * one error at a time. Optional audio settings and ring values are copied only when present, and
 * absent keys add no extra.
 */
package com.tallario.module.callkit.validate;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.tallario.CallMethodException;
import com.tallario.constant.CallbackStatusCode;
import com.tallario.utils.JSONUtils;

public class Validate {



    /**
     * Mutates and returns the same Intent it receives; "type" is written first, so it is already
     * set even when a later check throws.
     */
    public static Intent unifiedCheckBuild(String type, JSONObject options,Intent intent) throws CallMethodException {
        intent.putExtra("type", type);
        // Only the presence of the key is checked here; the protocol test follows on the string
        // value.
        if (!options.containsKey("wsURL")) {
            throw new CallMethodException(CallbackStatusCode.OPTIONS_ERROR, "wsURL is not null");
        }
        if (!options.getString("wsURL").contains("wss://")) {
            throw new CallMethodException(CallbackStatusCode.OPTIONS_ERROR, "wsURL only for wss protocol");
        }
        intent.putExtra("wsURL", options.getString("wsURL"));

        // The token is passed on as a string with no further format check.
        if (!options.containsKey("token")) {
            throw new CallMethodException(CallbackStatusCode.OPTIONS_ERROR, "token is not null");
        }
        intent.putExtra("token", options.getString("token"));

        if (!options.containsKey("userInfo")) {
            throw new CallMethodException(CallbackStatusCode.OPTIONS_ERROR, "userInfo is not null");
        }
        // userInfo is read back as a string and must pass JSONUtils.isJSONString before it is
        // parsed as an object, so a plain string value is reported as "must be json object".
        if (!JSONUtils.isJSONString(options.getString("userInfo"))) {
            throw new CallMethodException(CallbackStatusCode.OPTIONS_ERROR, "userInfo must be json object");
        }
        // Only nickname and avatar are required, and the whole userInfo is put into a single extra
        // as a JSON string rather than as separate fields.
        JSONObject userInfo = options.getJSONObject("userInfo");
        if (!userInfo.containsKey("nickname")) {
            throw new CallMethodException(CallbackStatusCode.OPTIONS_ERROR, "userInfo.nickname is not null");
        }
        if (!userInfo.containsKey("avatar")) {
            throw new CallMethodException(CallbackStatusCode.OPTIONS_ERROR, "userInfo.avatar is not null");
        }
        intent.putExtra("userInfo", options.getString("userInfo"));

        // Each audio setting goes into its own flat extra named "audioOptions-" plus the key; for
        // example, bitrate 32000 becomes the int extra "audioOptions-bitrate".
        if (options.containsKey("audioOptions")) {
            if (!JSONUtils.isJSONString(options.getString("audioOptions"))) {
                throw new CallMethodException(CallbackStatusCode.OPTIONS_ERROR, "audioOptions must be json object");
            }
            JSONObject audioOptions = options.getJSONObject("audioOptions");
            if (audioOptions.containsKey("bitrate")) {
                // The raw value must already be an Integer, so a string such as "32000" is
                // rejected here.
                if (!(audioOptions.get("bitrate") instanceof Integer)) {
                    throw new CallMethodException(CallbackStatusCode.OPTIONS_ERROR, "audioOptions.bitrate must be int");
                }
                intent.putExtra("audioOptions-bitrate", audioOptions.getInteger("bitrate"));
            }
            if (audioOptions.containsKey("dtx")) {
                // This and the remaining audio flags must be real Booleans, so the string "true"
                // fails the instanceof test.
                if (!(audioOptions.get("dtx") instanceof Boolean)) {
                    throw new CallMethodException(CallbackStatusCode.OPTIONS_ERROR, "audioOptions.dtx must be boolean");
                }
                intent.putExtra("audioOptions-dtx", audioOptions.getBoolean("dtx"));
            }

            if (audioOptions.containsKey("noiseSuppression")) {
                if (!(audioOptions.get("noiseSuppression") instanceof Boolean)) {
                    throw new CallMethodException(CallbackStatusCode.OPTIONS_ERROR, "audioOptions.noiseSuppression must be boolean");
                }
                intent.putExtra("audioOptions-noiseSuppression", audioOptions.getBoolean("noiseSuppression"));
            }
            if (audioOptions.containsKey("echoCancellation")) {
                if (!(audioOptions.get("echoCancellation") instanceof Boolean)) {
                    throw new CallMethodException(CallbackStatusCode.OPTIONS_ERROR, "audioOptions.echoCancellation must be boolean");
                }
                intent.putExtra("audioOptions-echoCancellation", audioOptions.getBoolean("echoCancellation"));
            }
            if (audioOptions.containsKey("autoGainControl")) {
                if (!(audioOptions.get("autoGainControl") instanceof Boolean)) {
                    throw new CallMethodException(CallbackStatusCode.OPTIONS_ERROR, "audioOptions.autoGainControl must be boolean");
                }
                intent.putExtra("audioOptions-autoGainControl", audioOptions.getBoolean("autoGainControl"));
            }
            if (audioOptions.containsKey("highPassFilter")) {
                if (!(audioOptions.get("highPassFilter") instanceof Boolean)) {
                    throw new CallMethodException(CallbackStatusCode.OPTIONS_ERROR, "audioOptions.highPassFilter must be boolean");
                }
                intent.putExtra("audioOptions-highPassFilter", audioOptions.getBoolean("highPassFilter"));
            }
            if (audioOptions.containsKey("typingNoiseDetection")) {
                if (!(audioOptions.get("typingNoiseDetection") instanceof Boolean)) {
                    throw new CallMethodException(CallbackStatusCode.OPTIONS_ERROR, "audioOptions.typingNoiseDetection must be boolean");
                }
                intent.putExtra("audioOptions-typingNoiseDetection", audioOptions.getBoolean("typingNoiseDetection"));
            }
        }

        // Ring values are copied as strings with no format check, each only when its key is
        // present.
        if (options.containsKey("callRing")) {
            intent.putExtra("callRing", options.getString("callRing"));
        }
        if (options.containsKey("answerRing")) {
            intent.putExtra("answerRing", options.getString("answerRing"));
        }
        if (options.containsKey("hungupRing")) {
            intent.putExtra("hungupRing", options.getString("hungupRing"));
        }


        return intent;
    }
}
