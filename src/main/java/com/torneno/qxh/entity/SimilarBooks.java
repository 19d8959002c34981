/*
 * Keeps the last two similar-book lists from recognition results and tests book IDs against the
 * older of the two.
 */
package com.torneno.qxh.entity;

import androidx.annotation.Nullable;

import com.torneno.qxh.utils.LogUtils;
import com.dravaren.basesdk.service.basecloud.entity.RecognizeEntity.BrsBean.DataBean.SimilarBooksBean;

import java.util.List;

public class SimilarBooks {
    private static final String TAG = "SimilarBooks";
    @Nullable private List<SimilarBooksBean> preSimilarBooks = null;
    @Nullable private List<SimilarBooksBean> curSimilarBooks = null;

    /**
     * Shifts the current list into the previous slot; after updates with A and then B, lookups
     * search A.
     */
    public void updateSimilarBooks(List<SimilarBooksBean> similarBooks) {
        preSimilarBooks = curSimilarBooks;
        curSimilarBooks = similarBooks;
    }

    /**
     * Returns false until a second update has happened, or when the older list is null or empty;
     * otherwise logs every entry, then scans for a matching book ID.
     */
    public boolean isSimilarBook(int bookId) {
        if (preSimilarBooks == null || preSimilarBooks.isEmpty()) {
            LogUtils.d("lyx", "preSimilarBooks is empty");
            return false;
        }
        for (SimilarBooksBean bookInfoEntity : preSimilarBooks) {
            LogUtils.d("lyx", "SimilarBook: " + bookInfoEntity);
        }
        for (SimilarBooksBean bookInfoEntity : preSimilarBooks) {
            if (bookInfoEntity.getBookId() == bookId) {
                return true;
            }
        }
        return false;
    }

}
