/*
 * Callback pair that implementers use to react to a dialog showing and dismissing.
 */
package com.torneno.qxh.listener;

public interface IDialogListener {
    void onShow();
    void onDismiss();
}
