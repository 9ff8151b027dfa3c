package gms;

import android.content.Context;

/**
 * Play services helpers: the application context and the signing keys that Play services and the
 * Play Store are accepted by.
 */
public final class GmsUtils {
    public static final KeyEntry primaryKey = new KeyEntry("38918a453d07199354f8b19af05ec6562ced5788");
    public static final KeyEntry primaryKeyExtra = new KeyEntry("58e1c4133f7441ec3d2c270270a14802da47ba0e");
    public static final KeyEntry secondaryKey = new KeyEntry("24bb24c05e47e0aefa68a58a766179d9b613a600");
    public static final KeyEntry secondaryKeyExtra = new KeyEntry("4ba713dfece93d47572dc5e845a7a82c4a891f2f");

    static volatile Context applicationContext;

    private GmsUtils() {
    }

    /** Keeps the application context; the first call wins. */
    public static synchronized void initialize(Context context) {
        if (applicationContext == null) {
            applicationContext = context.getApplicationContext();
        }
    }
}
