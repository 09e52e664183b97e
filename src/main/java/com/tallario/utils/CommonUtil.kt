package com.tallario.utils

import com.tallario.YeIMCallKit
import java.io.File

object CommonUtil {
    // A uni-app "/static/..." path lies in the app's www folder, which the host keeps under its files dir.
    fun getRealPath(url: String): String =
        File(YeIMCallKit.absSDKInstance.context.filesDir, "www" + url.substring(url.indexOf("/static"))).path
}
