package com.tallelio.flutter_mio;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import fj.u1_2;
import fj.y0_2;

import gk.m0_2;

import hj.g0_2;
import hj.h0_2;

import java.util.List;
import java.util.Locale;

import qo.l_2;

import uk.p0_2;

/**
 * Opens this app's details page in a vendor app store chosen by channel name. It returns false for
 * an unknown channel, or when none of the candidate store packages could be started.
 */
public final class AppStoreLauncher {
    @l_2
    public static final AppStoreLauncher INSTANCE = new AppStoreLauncher();

    private AppStoreLauncher() {
    }

    public final boolean open(@l_2 Context context, @l_2 String channel) {
        m0_2.p(context, "context");
        m0_2.p(channel, "channel");
        // Upper-casing with Locale.ROOT keeps the match independent of the device language.
        String upperCase = p0_2.b6(channel).toString().toUpperCase(Locale.ROOT);
        // 应用市场 scheme 与候选包名
        y0_2<String, List<String>> spec;
        switch (upperCase) {
            case "XIAOMI":
                spec = u1_2.a("market", g0_2.l("com.xiaomi.market"));
                break;
            case "HUAWEI":
                spec = u1_2.a("appmarket", g0_2.l("com.huawei.appmarket"));
                break;
            case "OPPO":
                // Both packages are tried in this order, and the first one that starts wins.
                spec = u1_2.a("market", h0_2.Q("com.heytap.market", "com.oppo.market"));
                break;
            case "VIVO":
                spec = u1_2.a("vivomarket", g0_2.l("com.bbk.appstore"));
                break;
            case "HONOR":
                spec = u1_2.a("honormarket", g0_2.l("com.hihonor.appmarket"));
                break;
            default:
                return false;
        }

        String scheme = spec.a();
        List<String> packages = spec.b();

        Uri uri = new Uri.Builder()
            .scheme(scheme)
            .authority("details")
            .appendQueryParameter("id", context.getPackageName())
            .build();

        // 遍历包名，全部 FLAG_ACTIVITY_NEW_TASK
        for (String pkg : packages) {
            try {
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                intent.setPackage(pkg);
                // 268435456 is FLAG_ACTIVITY_NEW_TASK, which is required when the context is not
                // an Activity.
                intent.addFlags(268435456);
                context.startActivity(intent);
                return true;
            } catch (RuntimeException e) {
                // A missing store package fails here, and the next candidate is tried.
                Log.w("AppStoreLauncher", "Cannot open " + pkg, e);
            }
        }
        return false;
    }

}
