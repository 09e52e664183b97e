/*
 * Turns off window fitting for a navigation bar's BarConfig.
 */
package com.tallario.activity

import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig

private val NavigationBarFitDisabler: (BarConfig) -> Unit = { navigationBar ->
    navigationBar.setFitWindow(false)
}
