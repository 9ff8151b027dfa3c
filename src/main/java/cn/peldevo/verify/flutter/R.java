package cn.peldevo.verify.flutter;

/**
 * Resource ids for the plugin module's own views.
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        public static int flyverify_nav_close = 0x7f070081;

        private drawable() {
        }
    }
}
