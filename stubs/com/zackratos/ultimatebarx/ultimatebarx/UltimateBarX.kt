/* Stand-in for UltimateBarX (not served): applies a BarConfig to an activity's status or navigation bar. */
package com.zackratos.ultimatebarx.ultimatebarx

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig

fun FragmentActivity.statusBar(block: BarConfig.() -> Unit) {
    val config = BarConfig().apply(block)
    window.statusBarColor = config.color
    if (!config.fitWindow) layoutBehind(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
}

fun FragmentActivity.navigationBar(block: BarConfig.() -> Unit) {
    val config = BarConfig().apply(block)
    window.navigationBarColor = config.color
    if (!config.fitWindow) layoutBehind(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
}

@Suppress("DEPRECATION")
private fun FragmentActivity.layoutBehind(flag: Int) {
    val decor = window.decorView
    decor.systemUiVisibility = decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or flag
}
