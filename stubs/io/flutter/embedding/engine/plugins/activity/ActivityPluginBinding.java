/*
 * Stand-in for the Flutter engine's activity binding handed to ActivityAware plugins.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
