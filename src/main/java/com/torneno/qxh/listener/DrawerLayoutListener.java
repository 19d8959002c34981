/*
 * Callback whose one method asks the implementer to open a settings menu.
 */
package com.torneno.qxh.listener;

public interface DrawerLayoutListener {

    void openSettingMenu();
}
