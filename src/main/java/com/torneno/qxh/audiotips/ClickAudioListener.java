/*
 * Base click listener that turns off the view's platform click sound and plays the app's own click
 * sound instead. It then records a click event keyed by the view's id and finally calls the
 * subclass's click. Subclasses may override playAudio to change or silence the sound.
 */
package com.torneno.qxh.audiotips;

import android.view.View;

import com.torneno.qxh.constant.SysAudioConstant;
import com.torneno.qxh.feature.MobEventRecord;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;

/**
 * 点击音效的监听器
 * <p>
 *     在这里做了:
 *     1. 关闭点击的播放音效
 *     2. 播放点击的动画音效
 *     3. 统计点击事件
 * </p>
 */
public abstract class ClickAudioListener implements View.OnClickListener {

    public ClickAudioListener() {
    }

    @Override
    public void onClick(View view) {
        // 1. 关闭点击的播放音效
        view.setSoundEffectsEnabled(false);
        // 2.播放点击的动画音效
        playAudio();
        // 3.统计点击事件
        handleMobClickEvent(view);
        // 4.给调用者回调
        click(view);
    }

    /**
     * 抽象点击事件，让调用者独立去实现业务逻辑
     * @param v view
     */
    public abstract void click(View v);

    /**
     * 默认播放点击音效
     */
    public void playAudio(){
        VTAudioCtrl.getInstance()
                .playSysAudio(SysAudioConstant.SYS_BTN_EF_CLICK);
    }

    /**
     * 其中一个统计
     * @param v
     */
    private void handleMobClickEvent(View v){
        // The key is the view id, so all views without an id record under the same key.
        MobEventRecord.recordEvent(v.getContext(),  // context
                v.getId(),  // key
                MobEventRecord.MobEventState.CLICK);
    }

}
