/*
 * Wraps ImeInsetsObserver. Each observeImeHeight call builds a new observer from the two height
 * callbacks and attaches it to the given view, and the monitor keeps no reference to it
 * afterwards.
 */
package app.keyboard;

import android.view.View;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import ime.ImeInsetsObserver;

import org.jetbrains.annotations.NotNull;

/**
 监听Ime高度变化的类
 */
public final class ImeHeightMonitor {

    public final void observeImeHeight(
            @NotNull View flutterViewContainer,
                            @NotNull Function1<? super Float, Unit> onImeHeightChanging,
                            @NotNull Function1<? super Float, Unit> onImeHeightChangeFinally
    ) {
        ImeInsetsObserver imeInsetsObserver = new ImeInsetsObserver(onImeHeightChanging, onImeHeightChangeFinally);
        imeInsetsObserver.attach(flutterViewContainer);
    }
}
