/*
 * Computes an adjusted top cutout rectangle for one device manufacturer in portrait rotation, by
 * comparing the reported cutout with notch dimensions declared in the system UI package's
 * resources. read returns null for every case it does not handle: another manufacturer, no display
 * or a rotated one, zero or several top cutouts, a cutout spanning the view's horizontal middle,
 * missing or mismatched resources, or any exception. When it applies, the result keeps the
 * cutout's left, right and bottom and moves its top down by the declared top padding.
 */
package com.tallelio.flutter_mio;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StatusBarCutoutAlignment {
    @NotNull
    public static final StatusBarCutoutAlignment INSTANCE = new StatusBarCutoutAlignment();

    private StatusBarCutoutAlignment() {
    }

    /**
     * getIdentifier yields 0 when the named dimen does not exist, which maps to null; otherwise
     * the size is returned in pixels.
     */
    private static final Integer readDimension(Resources resources, String packageName, String name) {
        int identifier = resources.getIdentifier(name, "dimen", packageName);
        return identifier == 0 ? null : resources.getDimensionPixelSize(identifier);
    }

    @Nullable
    public final Rect read(@NotNull Context context, @NotNull View view, @NotNull List<Rect> bounds) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(bounds, "bounds");
        if (!StringsKt.equals(Build.MANUFACTURER, "Xiaomi", true)) {
            return null;
        }
        Display display = view.getDisplay();
        if (display == null || display.getRotation() != Surface.ROTATION_0) {
            return null;
        }
        // Only a single cutout touching the top edge is considered.
        boolean found = false;
        Rect candidate = null;
        for (Rect rect : bounds) {
            // A cutout counts as a top cutout when it starts at y 0 and has a positive bottom; a
            // second one makes the method return null at once.
            if (rect.top == 0 && rect.bottom > 0) {
                if (found) {
                    return null;
                }
                found = true;
                candidate = rect;
            }
        }
        if (candidate == null) {
            return null;
        }
        // A centred notch needs no adjustment.
        if (candidate.left < view.getWidth() / 2 && candidate.right > view.getWidth() / 2) {
            return null;
        }
        try {
            Resources systemUI = context.getPackageManager().getResourcesForApplication("com.android.systemui");
            Intrinsics.checkNotNullExpressionValue(systemUI, "getResourcesForApplication(...)");
            Integer notchWidth = readDimension(systemUI, "com.android.systemui", "notch_width");
            if (notchWidth == null) {
                return null;
            }
            Integer notchHeight = readDimension(systemUI, "com.android.systemui", "notch_height");
            if (notchHeight == null) {
                return null;
            }
            Integer paddingTop = readDimension(systemUI, "com.android.systemui", "notch_hole_type_status_bar_padding_top");
            if (paddingTop == null) {
                return null;
            }
            // The declared notch size must match the reported cutout within 2 pixels in each
            // dimension; a 240 by 80 cutout accepts notch_width 238 to 242.
            if (Math.abs(notchWidth - candidate.width()) > 2 || Math.abs(notchHeight - candidate.height()) > 2) {
                return null;
            }
            // The padding must lie strictly inside the cutout height so the result keeps a
            // positive height; with height 80 and padding 30, the rectangle spans top 30 to bottom
            // 80.
            if (paddingTop <= 0 || paddingTop >= candidate.height()) {
                return null;
            }
            return new Rect(candidate.left, candidate.top + paddingTop, candidate.right, candidate.bottom);
        } catch (Exception e) {
            // Only the exception's class name is logged, for example when the system UI package's
            // resources cannot be loaded.
            Log.w("StatusBarCutout", "alignment_resource_unavailable: " + e.getClass().getSimpleName());
            return null;
        }
    }
}
