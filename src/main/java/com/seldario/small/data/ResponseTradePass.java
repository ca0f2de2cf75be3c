/*
 * Typed response whose data part has no fields, so only the wrapper's own status matters.
 */
package com.seldario.small.data;

public class ResponseTradePass extends BaseResponse<ResponseTradePass.TradePass> {

    public static class TradePass implements BaseResponse.KeyData {

    }

}
