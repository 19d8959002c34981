/*
 * Turns a recognized book and page into third-party page-reading audio. The helper keeps the last
 * book id and that book's parsed extra data. The book JSON is reparsed only for a new book or a
 * type-1 page; after that, the page's physical index is used as the track id. The chosen
 * provider's book id serves as the album id in a request to VTAudioCtrl, and the shared callback
 * builds a PageAudio from the returned URL and plays it.
 */
package com.dravaren.vtbrsdk.recognize;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dravaren.basesdk.service.basecloud.entity.RecognizeEntity;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.audio.base.AudioItem;
import com.dravaren.vtbrsdk.audio.base.PageAudio;
import com.dravaren.vtbrsdk.audio.himalaya.HimalayaAudioCallback;
import com.dravaren.vtbrsdk.audio.himalaya.HimalayaAudioEntity;
import com.dravaren.vtbrsdk.model.BookExtraData;
import com.dravaren.vtbrsdk.model.PageExtraData;
import com.dravaren.vtbrsdk.utils.LogUtils;

import java.util.List;

public class ThirdPartyAudioHelper {
    private static final String TAG = "ThirdPartyAudioHelper";

    /**
     * Starts at 0, so a first book whose id is also 0 and whose page is not type 1 skips parsing
     * and finds no extra data.
     */
    private int mBookId;
    /**
     * Null until a book is parsed, and again after empty or malformed JSON; its providerBookId is
     * filled in right after parsing.
     */
    @Nullable
    private BookExtraData mCurBookExtraData;


    /**
     * One callback serves every request: success hands the entity to playback, while failure is
     * only logged and nothing plays.
     */
    private HimalayaAudioCallback himalayaAudioCb = new HimalayaAudioCallback() {
        @Override
        public void onGetAudioSuccess(HimalayaAudioEntity audioEntity) {
            playHimalayaPageAudioTruly(audioEntity);
        }

        @Override
        public void onGetAudioFail(int code, String msg) {
            LogUtils.w(TAG, "code=" + code + ", msg=" + msg);
        }
    };

    /**
     * 解析播放第三方音频
     * @return 返回true表示解析（或播放）成功
     */
    boolean resolveThirdPartyAudio(@Nullable RecognizeEntity.BrsBean.DataBean.BookBean book,
                                   @Nullable RecognizeEntity.BrsBean.DataBean.PageBean page) {
        if (book == null || page == null) {
            return false;
        }

        // reload the book's extra data on a new book or on a page of type 1
        if (mBookId != book.getBookId() || page.getType() == 1) {
            handleBookExtraData(book.getExtraData());
        }

        // Stored after the check so the comparison sees the previous id; e.g. book 7 after book 5
        // reparses, then a type-0 page of book 7 reuses the cached data.
        mBookId = book.getBookId();


        // True means a track request was sent, not that audio played; it depends only on a
        // provider book id being known.
        return handlePagePhysicalIndex(page.getPhysicalIndex());
    }

    private boolean handleBookExtraData(@Nullable String bookExtraData) {
        // Cleared first so an empty or failed parse never leaves the previous book's data in use.
        mCurBookExtraData = null;
        if (TextUtils.isEmpty(bookExtraData)) {
            return false;
        }

        try {
            Gson gson = new Gson();
            mCurBookExtraData = gson.fromJson(bookExtraData, BookExtraData.class);
            // Resolved once per parse so each page lookup reads the album id directly.
            mCurBookExtraData.providerBookId = getBookIdFromBookExtraData(mCurBookExtraData);
        } catch (JsonSyntaxException e) {
            LogUtils.e(TAG, e.getMessage());
            return false;
        }

        return true;
    }


    private boolean handlePagePhysicalIndex(int physicalIndex){
        if (mCurBookExtraData == null || mCurBookExtraData.providerBookId == null) {
            return false;
        }

        LogUtils.d(TAG, "albumId=" + mCurBookExtraData.providerBookId + ", index=" + physicalIndex);
        // The index becomes the track id as a decimal string; index 12 gives "12".
        playHimalayaPageAudio(mCurBookExtraData.providerBookId, String.valueOf(physicalIndex));
        return true;
    }

    @Deprecated
    private boolean handlePageExtraData(@Nullable String pageExtraData) {
        if (TextUtils.isEmpty(pageExtraData)) {
            return false;
        }
        PageExtraData extraData = null;
        try {
            Gson gson = new Gson();
            extraData = gson.fromJson(pageExtraData, PageExtraData.class);
        } catch (JsonSyntaxException e) {
            LogUtils.e(TAG, e.getMessage());
            return false;
        }

        String[] mediaTags = getMediaTagsFromPageExtraData(mCurBookExtraData, extraData);
        if (mediaTags == null) {
            return false;
        }

        // Each tag sends its own request, and every successful reply plays through the same
        // callback.
        for (String mediaTag : mediaTags) {
            playHimalayaPageAudio(mCurBookExtraData.providerBookId, mediaTag);
        }

        return true;
    }


    @Nullable
    private String getBookIdFromBookExtraData(@Nullable BookExtraData bookExtraData) {
        if (bookExtraData == null) {
            return null;
        }
        // The first provider whose name equals useProvider supplies the book id; with no match the
        // result is null and pages report unresolved.
        String providerName = bookExtraData.getUseProvider();

        if (providerName == null) {
            return null;
        }

        List<BookExtraData.ProvidersBean> providers = bookExtraData.getProviders();
        for (BookExtraData.ProvidersBean provider : providers) {
            if (provider.getName() != null && provider.getName().equals(providerName)) {
                return provider.getBookId();
            }
        }

        return null;
    }

    @Deprecated
    @Nullable
    private String[] getMediaTagsFromPageExtraData(@Nullable BookExtraData bookExtraData, @Nullable PageExtraData pageExtraData) {
        if (pageExtraData == null || bookExtraData == null || bookExtraData.providerBookId == null) {
            return null;
        }
        String providerName = bookExtraData.getUseProvider();

        List<PageExtraData.ProvidersBean.MediasBean> medias = null;
        List<PageExtraData.ProvidersBean> providers = pageExtraData.getProviders();
        // There is no break, so when several providers match, the last one's media list is used.
        for (PageExtraData.ProvidersBean provider : providers) {
            if (provider.getName() != null && provider.getName().equals(providerName)) {
                medias = provider.getMedias();
            }
        }

        if (medias == null || medias.isEmpty()) {
            return null;
        }

        // Tags keep the media order, one slot per media entry.
        String[] mediaTags = new String[medias.size()];
        for (int i = 0; i < medias.size(); ++i) {
            mediaTags[i] = medias.get(i).getTag();
        }


        return mediaTags;
    }

    void playHimalayaPageAudio(String albumId, String trackId) {
        // Null ids skip the request silently, so the callback never runs.
        if (albumId == null || trackId == null) {
            return;
        }
        VTAudioCtrl.getInstance().getHimalayaAudio(albumId, trackId, himalayaAudioCb);
    }

    private void playHimalayaPageAudioTruly(HimalayaAudioEntity audioEntity) {
        if (audioEntity == null) {
            return;
        }

        PageAudio audio = new PageAudio();
        audio.type = VTAudioCtrl.TYPE_PAGE_READING_AUDIO;
        audio.priority = 600;
        // A single item carries the returned URL, with the same priority as the page audio itself.
        audio.voiceItems = new AudioItem[]{ new AudioItem.Builder()
                .setUrl(audioEntity.getAudioUrl())
                .setSrcType(3)
                .setPriority(600)
                .build() };

        VTAudioCtrl.getInstance().playPageAudio(audio);
    }
}
