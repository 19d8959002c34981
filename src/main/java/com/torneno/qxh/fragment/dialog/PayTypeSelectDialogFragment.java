/*
 * Offers two payment rows, rlWX and rlAlipay, and forwards a tap on either one to
 * IPaySelectListener. setEnable switches both rows on or off together.
 */
package com.torneno.qxh.fragment.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.torneno.qxh.R;
import com.torneno.qxh.utils.AntiShakeUtils;

/**
 * 支付方式选择弹窗
 */
public class PayTypeSelectDialogFragment extends BaseDialogFragment {
    private RelativeLayout rlWX, rlAlipay;
    private IPaySelectListener paySelectListener;

    @Override
    protected View setContentView() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_pay_type, null);
        initView(view);
        return view;
    }

    @Override
    boolean getCanceledOnTouchOutSide() {
        return true;
    }

    public void setPaySelectListener(IPaySelectListener listener) {
        this.paySelectListener = listener;
    }

    /**
     * The rows exist only after setContentView has run, so before that this call does nothing and
     * is not remembered.
     */
    public void setEnable(boolean enable) {
        if (rlWX != null) {
            rlWX.setEnabled(enable);
        }
        if (rlAlipay != null) {
            rlAlipay.setEnabled(enable);
        }
    }

    private void initView(View view) {
        rlWX = view.findViewById(R.id.rl_wx);
        rlAlipay = view.findViewById(R.id.rl_alipay);
        rlWX.setOnClickListener(v -> {
            // Taps that AntiShakeUtils rejects as repeats are dropped, so a quick double tap does
            // not call the listener twice.
            if (AntiShakeUtils.isInvalidClick(v)) {
                return;
            }
            if (paySelectListener != null) {
                paySelectListener.onPayWXCode();
            }
        });
        rlAlipay.setOnClickListener(v -> {
            if (AntiShakeUtils.isInvalidClick(v)) {
                return;
            }
            if (paySelectListener != null) {
                paySelectListener.onPayAlipayCode();
            }

        });
    }

    public interface IPaySelectListener {
        void onPayWXCode();

        void onPayAlipayCode();
    }
}
