/*
 * Status bar setup for the bar library that sets fitWindow to false.
 */
package com.tallario.activity

import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig

internal val StatusBarConfig: (BarConfig) -> Unit = {
    it.fitWindow = false
}
