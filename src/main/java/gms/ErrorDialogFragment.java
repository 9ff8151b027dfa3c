/*
 * A DialogFragment that shows a Dialog passed in by the caller and passes cancel events to an
 * optional listener. The factory clears the dialog's own cancel and dismiss listeners before
 * storing it. onCreateDialog returns the stored dialog. If none was stored, for example when the
 * fragment was made with the no-argument constructor, it turns off showsDialog and returns an
 * empty AlertDialog that is built once.
 */
package gms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import internal.Preconditions;

/**
 * 错误对话框
 */
public class ErrorDialogFragment extends DialogFragment {
    public Dialog dialog = null;
    public DialogInterface.OnCancelListener cancelListener = null;
    @Nullable
    public Dialog fallbackDialog = null;

    /**
     * 为给定的对话框创建错误对话框碎片
     *
     * @param dialog 对话框
     * @return 错误的对话框
     */
    @NonNull
    public static ErrorDialogFragment createForDialog(@NonNull Dialog dialog) {
        return createForDialogWithListener(dialog, null);
    }

    /**
     * 实例化创建错误对话框
     *
     * @param dialog         相关错误信息的对话框
     * @param cancelListener 对话框关闭监听
     * @return 显示错误信息的对话框
     */
    @NonNull
    public static ErrorDialogFragment createForDialogWithListener(@NonNull Dialog dialog, @Nullable DialogInterface.OnCancelListener cancelListener) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        // Fails with this message when the dialog is null, and the checked value replaces the
        // parameter.
        dialog = Preconditions.checkNotNull(dialog, "Cannot display null dialog");
        // Removes any listeners the caller had set, so a cancel reaches the caller only through
        // this fragment's onCancel and the stored cancelListener.
        dialog.setOnCancelListener(null);
        dialog.setOnDismissListener(null);
        fragment.dialog = dialog;
        if (cancelListener != null) {
            fragment.cancelListener = cancelListener;
        }
        return fragment;
    }

    /**
     * 返回错误对话框
     *
     * @param savedInstanceState 上一次保存的实例
     * @return the dialog
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = this.dialog;
        if (dialog == null) {
            // With no caller dialog the fragment is not shown as a dialog. A dialog is still
            // returned because the method is declared non-null.
            setShowsDialog(false);
            // Built on the first call and reused on later ones. The fragment needs an activity at
            // that point, or requireNonNull fails.
            if (this.fallbackDialog == null) {
                //防止空数据,生成一个新的报错的dialog
                this.fallbackDialog = new AlertDialog.Builder(Preconditions.requireNonNull(getActivity())).create();
            }
            dialog = this.fallbackDialog;
        }
        return dialog;
    }

    /**
     * 对话框关闭处理
     *
     * @param dialogInterface 对话框物件
     */
    @Override // DialogFragment, android.content.DialogInterface.OnCancelListener
    public void onCancel(@NonNull DialogInterface dialogInterface) {
        DialogInterface.OnCancelListener onCancelListener = this.cancelListener;
        // A null listener, the default when the short factory is used, means cancels are ignored.
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialogInterface);
        }
    }

    /**
     * 展示对话框的动作
     *
     * @param manager 碎片管理者
     * @param tag     标签
     */
    @Override // DialogFragment
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        super.show(manager, tag);
    }
}
