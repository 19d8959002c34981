/*
 * Offers two choices, keep reading or exit the app, and reports the choice through an optional
 * ILogoutDialogListener; the back key instead sends the whole task to the background.
 */
package com.torneno.qxh.fragment.dialog;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.torneno.qxh.R;

public class DeviceLogoutDialogFragment extends BaseDialogFragment implements View.OnClickListener {


    private ILogoutDialogListener dialogListener;

    public interface ILogoutDialogListener {
        // 选择继续阅读
        void onContinueRead();

        //选择退出应用
        void onExitApp();
    }


    public void setDialogListener(ILogoutDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    protected View setContentView() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_device_logout, null);
        view.findViewById(R.id.btn_continue_read).setOnClickListener(this);
        view.findViewById(R.id.btn_exit_app).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_continue_read:
                // The dialog starts closing before the listener runs.
                dismiss();
                if (dialogListener != null) {
                    dialogListener.onContinueRead();
                }
                break;
            case R.id.btn_exit_app:
                // Exit leaves the dialog open and leaves the rest to the listener.
                if (dialogListener != null) {
                    dialogListener.onExitApp();
                }
                break;
            case R.id.iv_close:
                dismiss();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The check ignores the key action, so it runs for both the down and the up event;
        // returning false leaves the key to the dialog's own handling.
        getDialog().setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && getActivity() != null) {
                //退出应用到桌面
                getActivity().moveTaskToBack(true);
            }
            return false;
        });
    }

    @Override
    protected boolean isCancelAdapt() {
        //有图片资源，进行AutoSize适配
        return false;
    }
}
