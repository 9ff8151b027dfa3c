/*
 * Stand-in for the Flutter engine's application class: the engine is a host program that is not
 * served here, and its application adds nothing that this project's code calls.
 */
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
