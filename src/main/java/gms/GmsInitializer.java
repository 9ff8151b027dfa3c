/*
 * Constructing it only passes the context on to GmsUtils.initialize and stores nothing.
 */
package gms;

import android.content.Context;

import annotation.KeepName;

@KeepName
public final class GmsInitializer {
    public GmsInitializer(Context context) {
        GmsUtils.initialize(context);
    }
}
