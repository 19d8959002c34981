package com.torneno.qxh.constant;

/**
 * Error codes of the pay and goods calls that carry their own message.
 */
public enum OrderState {
    /**
     * The order is not settled yet; the pay screen keeps polling.
     */
    ANORMAL(40001, "订单未完成"),
    INVALID_CODE(40002, "激活码无效"),
    NO_SUPPORT(40003, "该激活码不支持续费");

    private final int code;
    private final String cnMsg;

    OrderState(int code, String cnMsg) {
        this.code = code;
        this.cnMsg = cnMsg;
    }

    public int getCode() {
        return code;
    }

    public String getCnMsg() {
        return cnMsg;
    }

    /**
     * Null for a code that is no order state.
     */
    public static OrderState getOrderState(int code) {
        for (OrderState state : values()) {
            if (state.code == code) {
                return state;
            }
        }
        return null;
    }
}
