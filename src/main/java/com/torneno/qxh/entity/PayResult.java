package com.torneno.qxh.entity;

import java.util.Map;

/**
 * The result map of an Alipay app payment; resultStatus "9000" means paid.
 */
public class PayResult {
    private String resultStatus;
    private String memo;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getMemo() {
        return memo;
    }
}
