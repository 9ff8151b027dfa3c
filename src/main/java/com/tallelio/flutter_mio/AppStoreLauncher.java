/*
 * Opens the app's own details page in a vendor app store chosen by a channel name, and reports
 * whether any store activity could be started. The channel is normalized and mapped to a URI
 * scheme and an ordered list of candidate store packages; unknown channels return false
 * immediately. A details URI naming this app's package is then sent to each candidate in turn, and
 * the first launch that does not throw ends the search.
 */
package com.tallelio.flutter_mio;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.List;
import java.util.Locale;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

public final class AppStoreLauncher {
    @NotNull
    public static final AppStoreLauncher INSTANCE = new AppStoreLauncher();

    private AppStoreLauncher() {
    }

    public final boolean open(@NotNull Context context, @NotNull String channel) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(channel, "channel");
        // Trimming and upper-casing with Locale.ROOT makes matching independent of case, padding
        // and device locale, so " oppo " takes the OPPO branch.
        String upperCase = StringsKt.trim(channel).toString().toUpperCase(Locale.ROOT);
        // 应用市场 scheme 与候选包名
        Pair<String, List<String>> spec;
        switch (upperCase) {
            case "XIAOMI":
                spec = TuplesKt.to("market", CollectionsKt.listOf("com.xiaomi.market"));
                break;
            case "HUAWEI":
                spec = TuplesKt.to("appmarket", CollectionsKt.listOf("com.huawei.appmarket"));
                break;
            case "OPPO":
                spec = TuplesKt.to("market", CollectionsKt.listOf("com.heytap.market", "com.oppo.market"));
                break;
            case "VIVO":
                spec = TuplesKt.to("vivomarket", CollectionsKt.listOf("com.bbk.appstore"));
                break;
            case "HONOR":
                spec = TuplesKt.to("honormarket", CollectionsKt.listOf("com.hihonor.appmarket"));
                break;
            default:
                return false;
        }

        String scheme = spec.getFirst();
        List<String> packages = spec.getSecond();

        Uri uri = new Uri.Builder()
            .scheme(scheme)
            .authority("details")
            .appendQueryParameter("id", context.getPackageName())
            .build();

        // 遍历包名，全部 FLAG_ACTIVITY_NEW_TASK
        for (String pkg : packages) {
            // Candidates are tried in list order; a store that is not installed makes
            // startActivity throw ActivityNotFoundException, a RuntimeException, so the loop logs
            // it and falls through to the next package, returning false only after every candidate
            // failed.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage(pkg);
                // NEW_TASK is required when the context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            } catch (RuntimeException e) {
                Log.w("AppStoreLauncher", "Cannot open " + pkg, e);
            }
        }
        return false;
    }

}
