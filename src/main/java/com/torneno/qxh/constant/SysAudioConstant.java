/*
 * Builds every AudioItem once, as static constants, through three factories. voice sets the asset,
 * priority and id. effect sets the asset and type. tips builds a numbered series of voice items.
 * voice never sets a type and effect never sets a priority or an id, so those keep whatever
 * AudioItem.Builder gives by default.
 */
package com.torneno.qxh.constant;

import com.dravaren.vtbrsdk.audio.base.AudioItem;

/**
 * The app's system audio, played from the assets: each file is named after its constant in lower
 * case (an array's items get _1, _2, ...). Type 1 items are voice and weigh their priority against
 * the page reading (600): tips play only over silence or lesser tips, prompts cut in. The items
 * whose completion the app waits for carry an id.
 */
public class SysAudioConstant {

    /**
     * The levels are ordered tips 100, book tips 500, prompt 700 and system 900. Against the page
     * reading at 600, tips and book tips yield, while prompt and system items outrank it.
     */
    private static final int PRIORITY_TIPS = 100;
    private static final int PRIORITY_BOOK_TIPS = 500;
    private static final int PRIORITY_PROMPT = 700;
    private static final int PRIORITY_SYSTEM = 900;

    public static final AudioItem SYS_BTN_EF_CLICK = effect("sys_btn_ef_click.mp3", 4);
    public static final AudioItem SYS_DOWNLOAD_EF_DECOMPRESS = effect("sys_download_ef_decompress.mp3", 3);

    /**
     * The ids 1001 to 1004 differ from each other so that a completion can be matched to the item
     * that finished; every other item passes 0. SYS_BR_PROLOGUE is also the element of
     * WELCOME_AUDIOS1. Static fields initialise from top to bottom, so it must stay declared above
     * that array.
     */
    public static final AudioItem SYS_BR_PROLOGUE = voice("sys_br_prologue.mp3", PRIORITY_PROMPT, 1001);
    public static final AudioItem SYS_BS_LEGAL_BOOK = voice("sys_bs_legal_book.mp3", PRIORITY_PROMPT, 1002);
    public static final AudioItem SYS_NETWORK_UNSTABLE = voice("sys_network_unstable.mp3", PRIORITY_PROMPT, 1003);
    public static final AudioItem SYS_FINGER_TANGIBLE_BOOK = voice("sys_finger_tangible_book.mp3", PRIORITY_PROMPT, 1004);

    /**
     * At 900 these outrank every other item built in this class.
     */
    public static final AudioItem SYS_NETWORK_LICENSELOW = voice("sys_network_licenselow.mp3", PRIORITY_SYSTEM, 0);
    public static final AudioItem SYS_STARTUP_LICENSE_FALSE = voice("sys_startup_license_false.mp3", PRIORITY_SYSTEM, 0);
    public static final AudioItem SYS_PLAY_LICENSE = voice("sys_play_license.mp3", PRIORITY_SYSTEM, 0);
    public static final AudioItem SYS_LOGOUT_TIPS = voice("sys_logout_tips.mp3", PRIORITY_SYSTEM, 0);
    public static final AudioItem SYS_STARTUP_NETWORK_OFF = voice("sys_startup_network_off.mp3", PRIORITY_SYSTEM, 0);
    public static final AudioItem SYS_NETWORK_DISCONNECTION = voice("sys_network_disconnection.mp3", PRIORITY_SYSTEM, 0);

    public static final AudioItem SYS_DOWNLOAD_BRPAGE = voice("sys_download_brpage.mp3", PRIORITY_PROMPT, 0);
    public static final AudioItem SYS_BR_RES_UPDATE = voice("sys_br_res_update.mp3", PRIORITY_PROMPT, 0);
    public static final AudioItem SYS_NETWORK_DOWNLOADFAILED = voice("sys_network_downloadfailed.mp3", PRIORITY_PROMPT, 0);
    public static final AudioItem SYS_HTTPERROR_CONNECTFAILED = voice("sys_httperror_connectfailed.mp3", PRIORITY_PROMPT, 0);
    public static final AudioItem SYS_NETWORK_TIMEOUT = voice("sys_network_timeout.mp3", PRIORITY_PROMPT, 0);
    public static final AudioItem SYS_HTTPERROR_NPAGETIMEOUT = voice("sys_httperror_npagetimeout.mp3", PRIORITY_PROMPT, 0);
    public static final AudioItem WELCOME_AUDIOS_ADVERT = voice("welcome_audios_advert.mp3", PRIORITY_PROMPT, 0);

    /**
     * At 500 these stay below the page reading, so they do not cut into it.
     */
    public static final AudioItem SYS_BS_BOOK = voice("sys_bs_book.mp3", PRIORITY_BOOK_TIPS, 0);
    public static final AudioItem SYS_FAIL_BANBOOK = voice("sys_fail_banbook.mp3", PRIORITY_BOOK_TIPS, 0);
    public static final AudioItem SYS_MORKNG_BOOK = voice("sys_morkng_book.mp3", PRIORITY_BOOK_TIPS, 0);

    /**
     * Played together by playSysAudios, at most one item per channel.
     */
    public static final AudioItem[] WELCOME_AUDIOS1 = {SYS_BR_PROLOGUE};
    /**
     * This item is built inline, so it exists only inside this array and has no constant of its
     * own.
     */
    public static final AudioItem[] WELCOME_AUDIOS2 = {voice("welcome_audios2.mp3", PRIORITY_TIPS, 0)};
    public static final AudioItem[] SYS_RES_DOWNLOAD_START_TIPS = {voice("sys_res_download_start_tips.mp3", PRIORITY_PROMPT, 0)};

    /**
     * One item of each is picked at random.
     */
    public static final AudioItem[] SYS_BR_SHOWCOVER_TIPS = tips("sys_br_showcover_tips", 3, PRIORITY_TIPS);
    public static final AudioItem[] SYS_BR_PAGETURN_TIPS = tips("sys_br_pageturn_tips", 3, PRIORITY_TIPS);
    public static final AudioItem[] SYS_APK_DOWNLOAD_TIPS = tips("sys_apk_download_tips", 2, PRIORITY_TIPS);
    /**
     * Unlike the other tip series, this one uses book-tips priority rather than plain tips.
     */
    public static final AudioItem[] SYS_RES_DOWNLOAD_TIPS = tips("sys_res_download_tips", 3, PRIORITY_BOOK_TIPS);

    private static AudioItem voice(String asset, int priority, int id) {
        return new AudioItem.Builder().setUrl(asset).setPriority(priority).setId(id).build();
    }

    /**
     * Only the type is set, so effects are told apart by type, not by priority.
     */
    private static AudioItem effect(String asset, int type) {
        return new AudioItem.Builder().setUrl(asset).setType(type).build();
    }

    /**
     * Numbering starts at 1, not 0. For example, tips("sys_br_pageturn_tips", 3, 100) yields
     * sys_br_pageturn_tips_1.mp3, _2.mp3 and _3.mp3, all at priority 100 with id 0. A count of 0
     * gives an empty array.
     */
    private static AudioItem[] tips(String name, int count, int priority) {
        AudioItem[] items = new AudioItem[count];
        for (int i = 0; i < count; i++) {
            items[i] = voice(name + "_" + (i + 1) + ".mp3", priority, 0);
        }
        return items;
    }
}
