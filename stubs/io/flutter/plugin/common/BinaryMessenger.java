/*
 * Stand-in for the Flutter engine's messenger. It is in-process and carries method calls and
 * their answers as objects, with no byte codecs. Native code binds handlers and invokes Dart; the
 * Dart side (the README's example and the tests) calls native channels and listens for native
 * invocations. A call to a channel nobody listens on is answered not-implemented.
 */
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> nativeHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();

    /** Native side: binds a channel's handler, or unbinds it with null. */
    public void setNativeHandler(String channel, MethodChannel.MethodCallHandler handler) {
        bind(nativeHandlers, channel, handler);
    }

    /** Dart side: listens on a channel for native invocations, or stops with null. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        bind(dartHandlers, channel, handler);
    }

    /** Dart side: calls a native channel. */
    public void callNative(String channel, MethodCall call, MethodChannel.Result result) {
        deliver(nativeHandlers.get(channel), call, result);
    }

    /** Native side: invokes a method on a Dart channel. */
    public void callDart(String channel, MethodCall call, MethodChannel.Result result) {
        deliver(dartHandlers.get(channel), call, result);
    }

    private static void bind(Map<String, MethodChannel.MethodCallHandler> handlers, String channel,
                             MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    private static void deliver(MethodChannel.MethodCallHandler handler, MethodCall call, MethodChannel.Result result) {
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
