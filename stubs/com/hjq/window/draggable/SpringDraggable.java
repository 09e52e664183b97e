/* Stand-in for EasyWindow (not served): drags the window with the finger and, on release, springs it to the nearer edge of the given orientation. */
package com.hjq.window.draggable;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.hjq.window.EasyWindow;

public class SpringDraggable {

    private final int orientation;
    private EasyWindow<?> window;
    private float downX, downY;
    private int startX, startY;
    private boolean dragging;

    public SpringDraggable(int orientation) {
        this.orientation = orientation;
    }

    public void start(EasyWindow<?> window) {
        this.window = window;
    }

    /** Returns true while the window is being dragged, so the touch is not a click. */
    public boolean onTouch(MotionEvent event) {
        WindowManager.LayoutParams params = window.getWindowParams();
        // With END or BOTTOM gravity the offset grows away from that edge, against the finger.
        int signX = (params.gravity & Gravity.END) == Gravity.END ? -1 : 1;
        int signY = (params.gravity & Gravity.BOTTOM) == Gravity.BOTTOM ? -1 : 1;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startX = params.x;
                startY = params.y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                int slop = ViewConfiguration.get(window.getDecorView().getContext()).getScaledTouchSlop();
                if (dragging || Math.abs(dx) > slop || Math.abs(dy) > slop) {
                    dragging = true;
                    params.x = startX + signX * (int) dx;
                    params.y = startY + signY * (int) dy;
                    window.update();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    spring(params);
                    window.update();
                }
                break;
        }
        return dragging;
    }

    private void spring(WindowManager.LayoutParams params) {
        android.util.DisplayMetrics metrics = window.getDecorView().getResources().getDisplayMetrics();
        if (orientation == LinearLayout.HORIZONTAL) {
            int range = metrics.widthPixels - window.getDecorView().getWidth();
            params.x = params.x * 2 < range ? 0 : range;
        } else {
            int range = metrics.heightPixels - window.getDecorView().getHeight();
            params.y = params.y * 2 < range ? 0 : range;
        }
    }
}
