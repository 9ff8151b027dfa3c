/*
 * Plays the Dart caller of a method channel. answer wraps a method and its arguments in a
 * MethodCall, hands it with a Result to a target, and returns the future that this Result
 * completes. send routes the call through the messenger's callNative. call and ask wait up to ten
 * seconds for the reply, and ask gives the call straight to a CrashMonitor's handle.
 */
package com.tallelio.flutter_mio

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The Dart side of the engine's channels, as the tests play it. */
object NotImplemented

data class DartError(val code: String, val message: String?)

/** The thread that answered last. */
@Volatile
var answeredOn: Thread? = null

fun answer(method: String, arguments: Any?, target: (MethodCall, MethodChannel.Result) -> Unit): CompletableFuture<Any?> {
    val answer = CompletableFuture<Any?>()
    target(MethodCall(method, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) {
            // Only success records its thread, so error and notImplemented leave answeredOn as it
            // was.
            answeredOn = Thread.currentThread()
            answer.complete(result)
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            // An error becomes a DartError value, so the future completes normally and
            // errorDetails is dropped.
            answer.complete(DartError(errorCode, errorMessage))
        }

        override fun notImplemented() {
            answer.complete(NotImplemented)
        }
    })
    return answer
}

fun BinaryMessenger.send(channel: String, method: String, arguments: Any? = null) =
    answer(method, arguments) { call, result -> callNative(channel, call, result) }

fun BinaryMessenger.call(channel: String, method: String, arguments: Any? = null): Any? =
    send(channel, method, arguments).get(10, TimeUnit.SECONDS)

internal fun CrashMonitor.ask(method: String, arguments: Any? = null): Any? =
    answer(method, arguments, ::handle).get(10, TimeUnit.SECONDS)
