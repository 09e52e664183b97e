/* Stand-in for UltimateBarX (not served): how a system bar is drawn. */
package com.zackratos.ultimatebarx.ultimatebarx.bean;

import android.graphics.Color;

public class BarConfig {
    private boolean fitWindow = true;
    private int color = Color.BLACK;

    public boolean getFitWindow() {
        return fitWindow;
    }

    public void setFitWindow(boolean fitWindow) {
        this.fitWindow = fitWindow;
    }

    public int getColor() {
        return color;
    }

    public BarConfig transparent() {
        fitWindow = false;
        color = Color.TRANSPARENT;
        return this;
    }
}
