package compat;

import android.view.WindowManager;

public final class DisplayCutoutCompat {
    private DisplayCutoutCompat() {
    }

    /** Sets how the window lays out around the display cutout (API 28+). */
    public static void setCutoutMode(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}
