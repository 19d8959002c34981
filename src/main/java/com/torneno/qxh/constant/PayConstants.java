package com.torneno.qxh.constant;

/**
 * Pay-back codes that the pay screens hand to the main screen, and the pay error codes.
 */
public class PayConstants {
    /**
     * Intent extra of PayOrderActivity: the goods id (long) to order.
     */
    public static final String INTENT_KEY_GOODSID = "INTENT_KEY_GOODSID";

    /**
     * Values of the main screen's INTENT_KEY_PAY_BACK extra; -1 there means none.
     */
    public static final int PAY_BACK_TO_PAY_SUCCESS = 1;
    public static final int PAY_BACK_TO_PAY_FAILURE = 2;
    public static final int PAY_BACK_TO_LOGINOUT = 3;

    /**
     * The device's account was logged in on another device.
     */
    public static final int ERROR_CODE_OTHER_DEVICE_LOGIN = 10010;
}
