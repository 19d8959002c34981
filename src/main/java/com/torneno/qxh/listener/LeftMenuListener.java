package com.torneno.qxh.listener;

/**
 * @ClassName LeftMenuListener
 * @Desc: 左侧菜单栏回调
 */
public interface LeftMenuListener {

    /**
     * Paired callbacks from the left menu; each toggles eye-protection mode in one direction.
     */
    void openProtectEyeMode();

    void closeProtectEyeMode();
}
