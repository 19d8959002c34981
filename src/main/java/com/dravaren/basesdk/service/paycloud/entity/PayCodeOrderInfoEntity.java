package com.dravaren.basesdk.service.paycloud.entity;

/**
 * WeChat scan-code pay: code_url is the text of the QR code to show.
 */
public class PayCodeOrderInfoEntity {
    private WeChatPayBackBean weChatPayBack;

    public WeChatPayBackBean getWeChatPayBack() {
        return weChatPayBack;
    }

    public static class WeChatPayBackBean {
        private String code_url;

        public String getCode_url() {
            return code_url;
        }
    }
}
