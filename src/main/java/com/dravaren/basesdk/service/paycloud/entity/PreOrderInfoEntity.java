/*
 * Filled by Gson from the response data; with private fields and getters only, callers read the
 * values but never set them.
 */
package com.dravaren.basesdk.service.paycloud.entity;

import com.google.gson.annotations.SerializedName;

/**
 * An order and its pay data: aliPayBack is the Alipay order string (app pay) or QR URL (scan pay);
 * weChatPayBack is the WeChat app-pay request that PayUtils.wxPay takes.
 */
public class PreOrderInfoEntity {
    /**
     * The order id that the pay calls of IPayApi take as orderId.
     */
    private String orderId;
    private double price;
    private String aliPayBack;
    private WeChatPayBackBean weChatPayBack;

    public String getOrderId() {
        return orderId;
    }

    public double getPrice() {
        return price;
    }

    public String getAliPayBack() {
        return aliPayBack;
    }

    public WeChatPayBackBean getWeChatPayBack() {
        return weChatPayBack;
    }

    /**
     * Nested WeChat app-pay request; all seven values are kept as strings, timeStamp included.
     */
    public static class WeChatPayBackBean {
        private String appId;
        private String partnerId;
        private String prepayId;
        /**
         * The JSON key is package, a Java keyword, so the field takes another name and this
         * annotation maps the key back to it.
         */
        @SerializedName("package")
        private String packageX;
        private String nonceStr;
        private String timeStamp;
        private String sign;

        public String getAppId() {
            return appId;
        }

        public String getPartnerId() {
            return partnerId;
        }

        public String getPrepayId() {
            return prepayId;
        }

        public String getPackageX() {
            return packageX;
        }

        public String getNonceStr() {
            return nonceStr;
        }

        public String getTimeStamp() {
            return timeStamp;
        }

        public String getSign() {
            return sign;
        }
    }
}
