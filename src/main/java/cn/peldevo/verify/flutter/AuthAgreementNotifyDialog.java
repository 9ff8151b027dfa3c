/*
 * Builds and tracks two modal dialogs over an Activity: an agreement notice whose body text
 * carries two tappable links and whose two image buttons report disagree or agree, and a separate
 * full-screen web page dialog. show() assembles the notice through buildContent. buildContent
 * sizes every view with designToPixels against a 402-px-wide design and loads its artwork from the
 * bundled Flutter assets, falling back to plain colors when an image cannot be read. Taps go to a
 * caller-supplied Listener, and both buttons dismiss the dialogs before calling back. The static
 * fields sDialog and sWebDialog hold the dialogs currently up, so a second show() is ignored while
 * the notice is showing, and showWeb() replaces any open page.
 */
package cn.peldevo.verify.flutter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import compat.DisplayCutoutCompat;

import java.io.IOException;
import java.io.InputStream;

import statusbar.StatusBarStyle;

/**
 * Native agreement notice dialog with links to the user agreement and privacy policy,
 * plus a full-screen web dialog for reading them.
 */
final class AuthAgreementNotifyDialog {

    /**
     * Callbacks for the notice. onAgree and onDisagree fire after the dialogs have been dismissed.
     * onOpenLink only reports which link was tapped, and the notice stays open.
     */
    public interface Listener {
        void onAgree();

        void onDisagree();

        /**
         * Receives the link's display title and its page address. Opening the page, for example
         * via showWeb, is left to the implementer.
         */
        void onOpenLink(String title, String url);
    }

    private static final String PRIVACY_POLICY_URL = "https://cdn.app.example/sys/agreement/v2/privacy-policy.html";
    private static final String USER_AGREEMENT_URL = "https://cdn.app.example/sys/agreement/v2/terms-of-service.html";
    private static final String BODY_TEXT = "我们非常重视保护您的个人信息和隐私，请您认真阅读并理解《用户协议》及《隐私政策》，以了解我们是如何规范化地收集和使用您的个人信息。\n点击同意即表示您已阅读并同意前述协议。";
    /**
     * Width in design pixels that every layout size here is drawn against, with the real screen
     * width standing in for it.
     */
    private static final float DESIGN_WIDTH = 402f;

    /**
     * Notice dialog currently shown, or null. Both show() and its dismiss listener clear it, so
     * isShowing() reflects only a dialog that is still live.
     */
    private static Dialog sDialog;
    private static Dialog sWebDialog;

    private AuthAgreementNotifyDialog() {
    }

    /**
     * Spans only the first occurrence of linkText in BODY_TEXT. If the text is absent, nothing is
     * spanned and the link silently disappears rather than throwing.
     */
    private static void applyLink(SpannableString spannable, String linkText, ClickableSpan span) {
        int index = BODY_TEXT.indexOf(linkText);
        if (index < 0) {
            return;
        }
        spannable.setSpan(span, index, index + linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Turns BODY_TEXT into a spannable with two ClickableSpans. A null listener still yields
     * styled, tappable text whose taps do nothing.
     */
    private static CharSequence buildBody(final Listener listener) {
        SpannableString spannable = new SpannableString(BODY_TEXT);
        applyLink(spannable, "《用户协议》", new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (listener != null) {
                    listener.onOpenLink("用户协议", USER_AGREEMENT_URL);
                }
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                // Overrides the default link styling: fixed color, no underline.
                paint.setColor(0xFFFC8899);
                paint.setUnderlineText(false);
            }
        });
        applyLink(spannable, "《隐私政策》", new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (listener != null) {
                    listener.onOpenLink("隐私政策", PRIVACY_POLICY_URL);
                }
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                paint.setColor(0xFFFC8899);
                paint.setUnderlineText(false);
            }
        });
        return spannable;
    }

    /**
     * Builds a full-screen dimmed root holding a fixed-size panel. The panel stacks the title
     * icon, the body text that takes the leftover height, and the button row. Every size is design
     * px scaled to the current screen width.
     */
    private static View buildContent(final Activity activity, final Listener listener) {
        int panelWidth = designToPixels(activity, 354f);
        int panelHeight = designToPixels(activity, 274f);
        int padTop = designToPixels(activity, 47f);
        int padStart = designToPixels(activity, 42f);
        int padEnd = designToPixels(activity, 38f);
        int padBottom = designToPixels(activity, 27f);
        int iconWidth = designToPixels(activity, 196f);
        int iconHeight = designToPixels(activity, 16f);
        int buttonWidth = designToPixels(activity, 112f);
        int buttonHeight = designToPixels(activity, 32f);
        int buttonSpacing = designToPixels(activity, 16f);
        // Negative top margin. In a centered FrameLayout child this lifts the panel 40 design px
        // above true center.
        int verticalOffset = -designToPixels(activity, 40f);

        FrameLayout root = new FrameLayout(activity);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // The root paints its own translucent black backdrop because show() turns the window dim
        // off.
        root.setBackgroundColor(Color.argb(178, 0, 0, 0));
        // Consume taps on the dimmed surface so they never reach anything beneath.
        root.setClickable(true);

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        Bitmap bgBitmap = loadFlutterAsset(activity, "images/small_dialog_bg.png");
        if (bgBitmap != null) {
            panel.setBackground(new BitmapDrawable(activity.getResources(), bgBitmap));
        } else {
            panel.setBackgroundColor(Color.WHITE);
        }
        panel.setPadding(padStart, padTop, padEnd, padBottom);

        // Title icon system_notify_dialog.png (196x16 design px).
        ImageView titleIcon = new ImageView(activity);
        Bitmap titleBitmap = loadFlutterAsset(activity, "images/system_notify_dialog.png");
        if (titleBitmap != null) {
            titleIcon.setImageBitmap(titleBitmap);
        }
        titleIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconWidth, iconHeight);
        iconParams.bottomMargin = designToPixels(activity, 7f);
        panel.addView(titleIcon, iconParams);

        // Body text: 14 design px, line height 1.7 times the text size.
        TextView body = new TextView(activity);
        // For example, on a 1080-px-wide screen 14 design px becomes round(14 / 402 * 1080) =
        // round(37.61) = 38 px.
        float bodyTextPx = designToPixels(activity, 14f);
        body.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyTextPx);
        body.setTextColor(0xFF4E4E4E);
        body.setIncludeFontPadding(false);
        // Measured after the text size is set, so the metrics match the final font.
        Paint.FontMetrics fm = body.getPaint().getFontMetrics();
        float naturalLineHeight = fm.descent - fm.ascent;
        // Pads each line up to 1.7 times the text size and never shrinks it. For example, a 38 px
        // size targets 64.6 px; if ascent to descent measures 44 px, 20.6 px is added.
        float extraSpacing = Math.max(0f, bodyTextPx * 1.7f - naturalLineHeight);
        body.setLineSpacing(extraSpacing, 1f);
        body.setLinkTextColor(0xFFFC8899);
        // LinkMovementMethod is what makes the ClickableSpans respond to taps. The transparent
        // highlight on the next line hides the pressed-link background.
        body.setMovementMethod(LinkMovementMethod.getInstance());
        body.setHighlightColor(Color.TRANSPARENT);
        body.setText(buildBody(listener));
        // Zero height with weight 1 lets the body fill whatever the panel's fixed height leaves
        // after the icon and the buttons.
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        panel.addView(body, bodyParams);

        // Buttons row: two centered 112x32 design-px image buttons, 16 apart.
        LinearLayout buttonRow = new LinearLayout(activity);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, buttonHeight);
        panel.addView(buttonRow, rowParams);

        Bitmap cancelBitmap = loadFlutterAsset(activity, "images/common_cancel_btn.png");
        View cancelButton = makeImageButton(activity, buttonWidth, buttonHeight, cancelBitmap, "不同意",
                designToPixels(activity, 14f), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismisses before calling back, so the listener sees sDialog already null
                        // and can show another dialog at once.
                        dismiss();
                        if (listener != null) {
                            listener.onDisagree();
                        }
                    }
                });
        Bitmap confirmBitmap = loadFlutterAsset(activity, "images/common_confirm_btn.png");
        View confirmButton = makeImageButton(activity, buttonWidth, buttonHeight, confirmBitmap, "同意并继续",
                designToPixels(activity, 14f), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        if (listener != null) {
                            listener.onAgree();
                        }
                    }
                });

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
        buttonRow.addView(cancelButton, buttonParams);
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
        confirmParams.leftMargin = buttonSpacing;
        buttonRow.addView(confirmButton, confirmParams);

        // Fixed panel size, so on short screens the body text is clipped rather than scrolled.
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(panelWidth, panelHeight);
        panelParams.gravity = Gravity.CENTER;
        panelParams.topMargin = verticalOffset;
        root.addView(panel, panelParams);

        return root;
    }

    /**
     * Closes the web dialog first, then the notice. Clearing sDialog before dismiss() makes the
     * dismiss listener's identity check a no-op, and any exception from dismissing is swallowed.
     */
    public static void dismiss() {
        dismissWeb();
        Dialog dialog = sDialog;
        sDialog = null;
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Same pattern as dismiss(): clear the field, then dismiss. Its onDismiss listener destroys
     * the WebView.
     */
    private static void dismissWeb() {
        Dialog web = sWebDialog;
        sWebDialog = null;
        if (web != null) {
            try {
                web.dismiss();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Scales by screen width only, so heights scale with width too. For example, 354 design px on
     * a 1080-px-wide screen gives round(951.04) = 951.
     */
    private static int designToPixels(Context context, float designPixels) {
        float realWidth = context.getResources().getDisplayMetrics().widthPixels;
        return Math.round(designPixels / DESIGN_WIDTH * realWidth);
    }

    /**
     * True only while a notice dialog is both tracked and actually on screen.
     */
    public static boolean isShowing() {
        return sDialog != null && sDialog.isShowing();
    }

    /**
     * Reads from the APK's flutter_assets/assets folder. Returns null if the file cannot be
     * opened, and callers then fall back to colors. The stream is closed in every case.
     */
    private static Bitmap loadFlutterAsset(Context context, String name) {
        InputStream stream = null;
        try {
            stream = context.getAssets().open("flutter_assets/assets/" + name);
            return BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Layers a stretched image under a centered white label in a clickable FrameLayout. Without an
     * image, the background falls back to a solid color chosen by comparing the label text.
     */
    private static View makeImageButton(Context context, int width, int height,
                                       Bitmap image, String label, int fontPx,
                                       View.OnClickListener clickListener) {
        FrameLayout button = new FrameLayout(context);
        ImageView background = new ImageView(context);
        if (image != null) {
            background.setImageBitmap(image);
            background.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            // Only the agree button's label gets the accent color; any other label gets grey.
            background.setBackgroundColor("同意并继续".equals(label) ? 0xFFFB90A2 : 0xFFC8C8C8);
        }
        FrameLayout.LayoutParams bgParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        button.addView(background, bgParams);

        TextView text = new TextView(context);
        text.setText(label);
        text.setTextColor(Color.WHITE);
        // Converts px back to sp, so the SP unit multiplies it out to the same px. For example, 38
        // px at scaledDensity 3 gives 12.67 sp, which renders as 38 px.
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, pxToSp(context, fontPx));
        text.setGravity(Gravity.CENTER);
        text.setTypeface(Typeface.DEFAULT);
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        button.addView(text, textParams);

        button.setOnClickListener(clickListener);
        button.setClickable(true);
        return button;
    }

    /**
     * Divides by scaledDensity. A zero or negative density returns px unchanged and avoids
     * dividing by zero.
     */
    private static float pxToSp(Context context, int px) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        if (scaledDensity <= 0f) {
            return px;
        }
        return px / scaledDensity;
    }

    /**
     * Shows the notice unless the activity is gone or one is already up. The dialog cannot be
     * cancelled by back press or an outside tap, so only the two buttons or dismiss() close it.
     */
    public static void show(Activity activity, final Listener listener) {
        if (activity == null || activity.isFinishing() || isShowing()) {
            return;
        }

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(buildContent(activity, listener));

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Asks StatusBarStyle not to use light-status-bar styling on this window, which suits
            // the dark backdrop.
            StatusBarStyle.setLightStatusBar(window, false);
            int sdkInt = Build.VERSION.SDK_INT;
            // Draw edge to edge behind transparent system bars, including the display cutout area.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
            if (sdkInt >= Build.VERSION_CODES.P) {
                DisplayCutoutCompat.setCutoutMode(window.getAttributes(),
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            }
            if (sdkInt >= Build.VERSION_CODES.Q) {
                window.setStatusBarContrastEnforced(false);
                window.setNavigationBarContrastEnforced(false);
            }
            // No scrim behind the dialog; the root view draws its own dimmed backdrop.
            window.setDimAmount(0f);
            // Forces the window to full screen. On R and later, setFitInsetsTypes(0) stops the
            // system from insetting the window for bars. Before R, the layout flags place it over
            // the decor instead.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.width = WindowManager.LayoutParams.MATCH_PARENT;
            attrs.height = WindowManager.LayoutParams.MATCH_PARENT;
            if (sdkInt >= Build.VERSION_CODES.R) {
                attrs.setFitInsetsTypes(0);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            }
            window.setAttributes(attrs);
        }
        // Clears sDialog only if it still points at this dialog, so a late callback cannot wipe a
        // newer dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (sDialog == dialog) {
                    sDialog = null;
                }
            }
        });

        // Assigned before show() so isShowing() and dismiss() see it during showing. It is reset
        // to null if show() throws.
        sDialog = dialog;
        try {
            dialog.show();
            // Full-screen size is applied again once the dialog is shown.
            if (window != null) {
                window.setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
            }
        } catch (Throwable ignored) {
            sDialog = null;
        }
    }

    /**
     * Opens url in a full-screen WebView dialog with a header holding a close label and a title. A
     * null activity, a finishing activity, or an empty or null url does nothing.
     */
    public static void showWeb(Activity activity, String title, String url) {
        if (activity == null || activity.isFinishing() || url == null || url.length() == 0) {
            return;
        }
        // Only one web dialog is kept; any previous one is dismissed and its WebView destroyed.
        dismissWeb();
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Installing a WebViewClient keeps link navigation inside this WebView instead of handing
        // it to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);

        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.WHITE);
        container.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        int padding = designToPixels(activity, 12f);
        header.setPadding(padding, padding, padding, padding);

        TextView closeView = new TextView(activity);
        closeView.setText("关闭");
        closeView.setTextColor(0xFF333333);
        closeView.setTextSize(16f);

        TextView titleView = new TextView(activity);
        // A null title falls back to a fixed default heading.
        titleView.setText(title == null ? "协议条款" : title);
        titleView.setTextColor(0xFF333333);
        titleView.setTextSize(16f);
        titleView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);

        header.addView(closeView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.addView(titleView, titleParams);
        container.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        container.addView(webView, webParams);

        // Uses a no-title light theme for a plain full-window page, unlike the notice, which uses
        // the default theme with a transparent window.
        final Dialog web = new Dialog(activity, android.R.style.Theme_Light_NoTitleBar);
        web.setContentView(container);
        // Every dismissal path, whether close label, dismissWeb() or dismiss(), destroys the
        // WebView here. The field is cleared only if it still refers to this dialog.
        web.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                webView.destroy();
                if (sWebDialog == web) {
                    sWebDialog = null;
                }
            }
        });
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissWeb();
            }
        });

        // Tracked before show() so dismissWeb() can reach it. If show() throws, the field is
        // cleared and the WebView destroyed, because no dismiss callback will run.
        sWebDialog = web;
        try {
            web.show();
        } catch (Throwable ignored) {
            sWebDialog = null;
            webView.destroy();
        }
    }
}
