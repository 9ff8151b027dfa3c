/*
 * Forwards the keyboard (IME) height of the current activity's window to the Flutter side.
 * attachToActivity passes the window's decor view and two callbacks to an ImeHeightMonitor that is
 * built lazily and then shared. Heights reported while the keyboard is still moving are dropped.
 * Only the settled height is sent through flutterApi.sendImeHeight, and the reply to that send is
 * ignored.
 */
package app.keyboard;

import android.app.Activity;
import android.view.View;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Result;
import kotlin.Unit;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import org.jetbrains.annotations.NotNull;

public final class HostApiImpl implements HostApi {
    @NotNull
    public final FlutterPlugin.FlutterPluginBinding binding;
    @NotNull
    public final FlutterApi flutterApi;
    /**
     * Built by LazyKt.lazy on the first getImeMonitor call, so no monitor exists before the first
     * attachToActivity, and later attaches reuse it.
     */
    @NotNull
    public final Lazy<ImeHeightMonitor> imeMonitor = LazyKt.lazy(HostApiImpl::createImeMonitor);

    public HostApiImpl(@NotNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding, @NotNull FlutterApi flutterApi) {
        binding = flutterPluginBinding;
        this.flutterApi = flutterApi;
    }

    public static final ImeHeightMonitor createImeMonitor() {
        return new ImeHeightMonitor();
    }

    public final ImeHeightMonitor getImeMonitor() {
        return imeMonitor.getValue();
    }

    public final void attachToActivity(@NotNull Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        // Each call adds a new observer on this activity's decor view, so attaching to a recreated
        // activity starts tracking its new window.
        getImeMonitor().observeImeHeight(decorView, height -> onImeHeightChanging(height), height -> onImeHeightChangeFinal(this, height));
    }

    public static final Unit onImeHeightChanging(float height) {
        return Unit.INSTANCE;
    }

    public static final Unit onImeHeightChangeFinal(HostApiImpl hostApiImpl, float height) {
        hostApiImpl.flutterApi.sendImeHeight(height, reply -> onFlutterReply(reply));
        return Unit.INSTANCE;
    }

    public static final Unit onFlutterReply(Result<Unit> reply) {
        return Unit.INSTANCE;
    }
}
