package unnamed

import io.flutter.plugin.common.BinaryMessenger

/** Dart-to-native calls of the keyboard plugin; none are declared yet. */
interface HostApi {
    companion object {
        /** Binds one channel per declared method; with none declared there is nothing to bind. */
        @Suppress("UNUSED_PARAMETER")
        fun setUp(binaryMessenger: BinaryMessenger, api: HostApi?) {
        }
    }
}
