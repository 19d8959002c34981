/*
 * One entry of the list getListBookRepoPriority returns; the same type is RecognizeEntity's
 * currentRepo.
 */
package com.dravaren.basesdk.service.basecloud.entity;

/**
 * One resource library (repo) of a book.
 */
public class BookResourceLibraryInfoEntity {
    private int id;
    private int bookId;
    private String name;

    public int getId() {
        return id;
    }

    public int getBookId() {
        return bookId;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "BookResourceLibraryInfoEntity{id=" + id + ", bookId=" + bookId + ", name='" + name + "'}";
    }
}
