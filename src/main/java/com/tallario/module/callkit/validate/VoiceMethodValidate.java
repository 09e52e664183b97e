/*
 * Builds the Intent extras for one-to-one voice calls. It runs Validate.unifiedCheckBuild for the
 * shared options, then requires callerUserInfo with userId, nickname and avatar. These are the
 * same caller rules as the video c2cCheck, but with no videoOptions handling.
 */
package com.tallario.module.callkit.validate;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.tallario.CallMethodException;
import com.tallario.constant.CallbackStatusCode;
import com.tallario.utils.JSONUtils;

public class VoiceMethodValidate {

    public static Intent c2cCheck(String type, JSONObject options,Intent intent) throws CallMethodException {
        // Shared checks run first, so an error in wsURL, token or userInfo is reported before any
        // callerUserInfo problem.
        intent = Validate.unifiedCheckBuild(type, options,intent);
        if (!options.containsKey("callerUserInfo")) {
            throw new CallMethodException(CallbackStatusCode.OPTIONS_ERROR, "callerUserInfo is not null");
        }
        if (!JSONUtils.isJSONString(options.getString("callerUserInfo"))) {
            throw new CallMethodException(CallbackStatusCode.OPTIONS_ERROR, "callerUserInfo must be json object");
        }
        JSONObject callerUserInfo = options.getJSONObject("callerUserInfo");
        if (!callerUserInfo.containsKey("userId")) {
            throw new CallMethodException(CallbackStatusCode.OPTIONS_ERROR, "callerUserInfo.userId is not null");
        }
        if (!callerUserInfo.containsKey("nickname")) {
            throw new CallMethodException(CallbackStatusCode.OPTIONS_ERROR, "callerUserInfo.nickname is not null");
        }
        if (!callerUserInfo.containsKey("avatar")) {
            throw new CallMethodException(CallbackStatusCode.OPTIONS_ERROR, "callerUserInfo.avatar is not null");
        }
        // Stored whole as a JSON string under "callerUserInfo", the same as on the video path.
        intent.putExtra("callerUserInfo", options.getString("callerUserInfo"));
        return intent;
    }

}
