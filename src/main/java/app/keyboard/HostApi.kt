package app.keyboard

import io.flutter.plugin.common.BinaryMessenger

/** Dart-to-native calls of the keyboard plugin; none are declared yet. */
interface HostApi {
    companion object {
        /**
         * Binds one channel per declared method, or clears them when api is null; with none
         * declared there is nothing to do.
         */
        @Suppress("UNUSED_PARAMETER")
        fun setUp(binaryMessenger: BinaryMessenger, api: HostApi?) {
        }
    }
}
