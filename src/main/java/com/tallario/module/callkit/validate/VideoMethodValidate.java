/*
 * Builds the Intent extras for video calls on top of Validate.unifiedCheckBuild. normalCheckBuild
 * adds the optional videoOptions, and c2cCheck and groupCheck each call it first, so the shared
 * and video extras are written before the call-specific ones. Each step returns the Intent it was
 * given. Every failed check throws CallMethodException with OPTIONS_ERROR.
 */
package com.tallario.module.callkit.validate;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.tallario.CallMethodException;
import com.tallario.constant.CallbackStatusCode;
import com.tallario.utils.JSONUtils;

import java.util.Objects;

public class VideoMethodValidate {


    public static Intent normalCheckBuild(String type, JSONObject options,Intent intent) throws CallMethodException {
        intent = Validate.unifiedCheckBuild(type, options,intent);
        if (options.containsKey("videoOptions")) {
            if (!JSONUtils.isJSONString(options.getString("videoOptions"))) {
                throw new CallMethodException(CallbackStatusCode.OPTIONS_ERROR, "videoOptions must be json object");
            }
            JSONObject videoOptions = options.getJSONObject("videoOptions");
            // position accepts only "front" or "back", matched exactly, so "Front" is rejected.
            if (videoOptions.containsKey("position")) {
                String position = videoOptions.getString("position");
                if ((!(position.equals("front")))&& (!(position.equals("back")))) {
                    throw new CallMethodException(CallbackStatusCode.OPTIONS_ERROR, "videoOptions.position optional values: [front,back]");
                }
                intent.putExtra("videoOptions-position", position);
            }
            if (videoOptions.containsKey("encoding")) {
                String encoding = videoOptions.getString("encoding");
                // encoding must be one of the five listed names, matched case-sensitively, and the
                // string is passed on unchanged.
                if ((!(encoding.equals("QVGA"))) && (!(encoding.equals("VGA"))) && (!(encoding.equals("QHD"))) && (!(encoding.equals("HD"))) && (!(encoding.equals("FHD")))) {
                    throw new CallMethodException(CallbackStatusCode.OPTIONS_ERROR, "videoOptions.encoding optional values: [QVGA,VGA,QHD,HD,FHD]");
                }
                intent.putExtra("videoOptions-encoding", encoding);
            }
            // enableCamera is read through getBoolean and stored as a boolean extra.
            if (videoOptions.containsKey("enableCamera")) {
                intent.putExtra("videoOptions-enableCamera", videoOptions.getBoolean("enableCamera"));
            }
        }
        return intent;
    }

    /**
     * For one-to-one calls, callerUserInfo is required for both "call" and "answer" and must hold
     * userId, nickname and avatar; it is stored whole as a JSON string.
     */
    public static Intent c2cCheck(String type, JSONObject options,Intent intent) throws CallMethodException {
        intent = normalCheckBuild(type, options,intent);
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
        intent.putExtra("callerUserInfo", options.getString("callerUserInfo"));
        return intent;
    }

    /**
     * For group calls the rules depend on type: "call" needs participants and skips
     * callerUserInfo, while any other type needs callerUserInfo with userId, nickname and avatar.
     * invitableUsers is required for every type.
     */
    public static Intent groupCheck(String type, JSONObject options,Intent intent) throws CallMethodException {
        intent = normalCheckBuild(type, options,intent);
        if (!Objects.equals(type, "call")) {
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
            intent.putExtra("callerUserInfo", options.getString("callerUserInfo"));
        }
        if (Objects.equals(type, "call")) {
            if (!options.containsKey("participants")) {
                throw new CallMethodException(CallbackStatusCode.OPTIONS_ERROR, "participants is not null");
            }
        }
        // Participants is required above when type is "call", so the else branch runs only for
        // other types. There participants is built as a list holding just this user; for example,
        // userInfo {"nickname":"A","avatar":"x"} gives "[{"nickname":"A","avatar":"x"}]".
        if (Objects.equals(type, "call") && options.containsKey("participants")) {
            intent.putExtra("participants", options.getString("participants"));
        } else {
            intent.putExtra("participants", "["+options.getString("userInfo")+"]");
        }

        if (!options.containsKey("invitableUsers")) {
            throw new CallMethodException(CallbackStatusCode.OPTIONS_ERROR, "invitableUsers is not null");
        }
        // invitableUsers is copied as a string with no check of its structure.
        intent.putExtra("invitableUsers", options.getString("invitableUsers"));

        return intent;
    }
}
