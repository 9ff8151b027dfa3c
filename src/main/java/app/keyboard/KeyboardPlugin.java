package app.keyboard;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.jetbrains.annotations.NotNull;

/**
 * Plugin entry point. Both APIs are built when the engine attaches, and IME tracking starts once
 * an activity is available, and again on each activity recreated after a configuration change.
 */
public final class KeyboardPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    public HostApiImpl hostApi;

    public FlutterApi flutterApi;

    @Override
    public void onAttachedToActivity(@NotNull ActivityPluginBinding binding) {
        // hostApi is set in onAttachedToEngine, so this depends on the engine attaching before any
        // activity.
        hostApi.attachToActivity(binding.getActivity());
    }

    @Override
    public void onAttachedToEngine(@NotNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        flutterApi = new FlutterApi(flutterPluginBinding.getBinaryMessenger());
        // flutterApi must exist first, because HostApiImpl sends IME heights through it.
        hostApi = new HostApiImpl(flutterPluginBinding, flutterApi);
        //设置宿主api
        HostApi.Companion.setUp(flutterPluginBinding.getBinaryMessenger(), hostApi);
    }

    @Override
    public void onDetachedFromActivity() {
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onDetachedFromEngine(@NotNull FlutterPlugin.FlutterPluginBinding binding) {
        HostApi.Companion.setUp(binding.getBinaryMessenger(), null);
    }

    @Override
    public void onMethodCall(@NotNull MethodCall call, @NotNull MethodChannel.Result result) {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NotNull ActivityPluginBinding binding) {
        // The activity recreated after a configuration change has a new window to observe.
        hostApi.attachToActivity(binding.getActivity());
    }

}
