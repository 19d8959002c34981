package com.dravaren.vtbrsdk.model;

import com.dravaren.basesdk.service.basecloud.entity.RecognizeEntity;

import java.util.List;

/**
 * One recognition result as the app sees it. pageType 1 is a cover; elapsedTime is the request's
 * round trip in ms.
 */
public class VTBRBookDataModel {
    public RecognizeEntity.BrsBean.DataBean.BookBean bookInfo;
    public int bookId;
    public int pageId;
    public int pageType;
    public List<RecognizeEntity.BrsBean.DataBean.SimilarBooksBean> similarBooks;
    public long elapsedTime;

    @Override
    public String toString() {
        return "VTBRBookDataModel{bookId=" + bookId + ", pageId=" + pageId + ", pageType=" + pageType
                + ", similarBooks=" + similarBooks + ", elapsedTime=" + elapsedTime + "}";
    }
}
