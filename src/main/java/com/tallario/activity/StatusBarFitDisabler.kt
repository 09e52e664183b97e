/*
 * Turns off window fitting for a status bar's BarConfig.
 */
package com.tallario.activity

import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig

private val StatusBarFitDisabler: (BarConfig) -> Unit = { statusBar ->
    statusBar.setFitWindow(false)
}
