/*
 * Sends the IME height from native code to Dart over a method channel and turns Dart's reply into
 * a Kotlin Result for the caller's callback.
 */
package app.keyboard

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/** Native-to-Dart calls of the keyboard plugin. */
class FlutterApi(private val binaryMessenger: BinaryMessenger) {
    fun sendImeHeight(height: Float, callback: (Result<Unit>) -> Unit) {
        // Each send builds a new channel object on the same name. A Dart error becomes a failure
        // carrying its code and message, and a missing Dart handler also becomes a failure.
        MethodChannel(binaryMessenger, CHANNEL).invokeMethod("sendImeHeight", height, object : MethodChannel.Result {
            override fun success(result: Any?) = callback(Result.success(Unit))

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                callback(Result.failure(IllegalStateException("$errorCode: $errorMessage")))

            override fun notImplemented() =
                callback(Result.failure(IllegalStateException("No Dart listener on $CHANNEL")))
        })
    }

    companion object {
        /**
         * KeyboardPluginTest listens on this name to record the heights that reach Dart.
         */
        const val CHANNEL = "app.keyboard.FlutterApi"
    }
}
