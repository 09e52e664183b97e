package com.tallario.utils;

import com.alibaba.fastjson.JSONObject;

public class JSONUtils {

    /**
     * True only for text that parses as a JSON object.
     */
    public static boolean isJSONString(String str) {
        try {
            return JSONObject.parseObject(str) != null;
        } catch (Exception e) {
            return false;
        }
    }
}
