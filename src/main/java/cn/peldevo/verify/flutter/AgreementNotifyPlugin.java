/*
 * Connects the agreement notice dialog to Dart through one method channel. Attaching to the engine
 * binds the handler, and the activity callbacks keep the current activity, which a call needs
 * before it can show the dialog. Losing the activity for any reason, a configuration change
 * included, dismisses an open notice. The channel reply is handed to the dialog listener and sent
 * only when a button is pressed, so Dart's call stays pending while the notice is up.
 */
package cn.peldevo.verify.flutter;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Shows the agreement notice for Dart: showAgreementNotify answers true on agree and false on
 * disagree, a call while the notice is up is an error, and a tapped link opens in the web dialog.
 */
public final class AgreementNotifyPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    public static final String CHANNEL = "cn.peldevo.verify.flutter/agreement";

    private MethodChannel channel;
    private Activity activity;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Only the handler is cleared, so calls arriving after detach get no native answer from
        // this plugin.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A configuration change is handled like a full detach, so the open notice is dismissed
        // and Dart has to ask again after the activity returns.
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        AuthAgreementNotifyDialog.dismiss();
        activity = null;
    }

    @Override
    public void onMethodCall(MethodCall call, final MethodChannel.Result result) {
        if (!"showAgreementNotify".equals(call.method)) {
            result.notImplemented();
            return;
        }
        // Read once so that the link handler keeps using the activity that showed the notice, even
        // if the field changes later.
        final Activity host = activity;
        if (host == null) {
            result.error("no_activity", "The agreement notice needs an attached activity", null);
            return;
        }
        // A second call fails at once instead of replacing the notice, so the first call can still
        // be answered by its buttons.
        if (AuthAgreementNotifyDialog.isShowing()) {
            result.error("already_showing", "The agreement notice is already showing", null);
            return;
        }
        // The result is not answered here. The listener answers it when a button is pressed, and a
        // link tap opens the web dialog over the notice while the call stays pending.
        AuthAgreementNotifyDialog.show(host, new AuthAgreementNotifyDialog.Listener() {
            @Override
            public void onAgree() {
                result.success(true);
            }

            @Override
            public void onDisagree() {
                result.success(false);
            }

            @Override
            public void onOpenLink(String title, String url) {
                AuthAgreementNotifyDialog.showWeb(host, title, url);
            }
        });
    }
}
