package statusbar;

import android.view.View;
import android.view.Window;

public final class StatusBarStyle {
    private StatusBarStyle() {
    }

    /** Dark status-bar icons on a light bar when light, light icons otherwise. */
    public static void setLightStatusBar(Window window, boolean light) {
        View decorView = window.getDecorView();
        int flags = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(light
                ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
