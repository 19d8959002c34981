package com.dravaren.basesdk.service.basecloud.entity;

/**
 * Answer of an ISBN "can't read" report; it carries nothing the app reads.
 */
public class BookSaveReasonEntity {
}
