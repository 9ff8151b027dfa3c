package ime

import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsAnimation

/**
 * Reports the IME's bottom inset in pixels: each height during an IME inset animation to
 * [onImeHeightChanging], and the settled height, at the animation's end or when insets change with
 * no animation running, to [onImeHeightChangeFinally].
 */
class ImeInsetsObserver(
    private val onImeHeightChanging: (Float) -> Unit,
    private val onImeHeightChangeFinally: (Float) -> Unit,
) {
    private var animating = false
    private var height = 0f

    fun attach(view: View) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        view.setOnApplyWindowInsetsListener { v, insets ->
            // The applied insets are the target state; during an animation they settle at its end.
            height = imeHeight(insets)
            if (!animating) onImeHeightChangeFinally(height)
            v.onApplyWindowInsets(insets)
        }
        view.setWindowInsetsAnimationCallback(object :
            WindowInsetsAnimation.Callback(DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
            override fun onPrepare(animation: WindowInsetsAnimation) {
                if (isIme(animation)) animating = true
            }

            override fun onProgress(
                insets: WindowInsets,
                runningAnimations: List<WindowInsetsAnimation>,
            ): WindowInsets {
                if (runningAnimations.any(::isIme)) onImeHeightChanging(imeHeight(insets))
                return insets
            }

            override fun onEnd(animation: WindowInsetsAnimation) {
                if (!isIme(animation)) return
                animating = false
                onImeHeightChangeFinally(height)
            }
        })
    }

    private fun isIme(animation: WindowInsetsAnimation) =
        animation.typeMask and WindowInsets.Type.ime() != 0

    private fun imeHeight(insets: WindowInsets) =
        insets.getInsets(WindowInsets.Type.ime()).bottom.toFloat()
}
