/*
 * Response whose payload is a single orderid string.
 */
package com.seldario.small.data;

public class ResponseBuy extends BaseResponse<ResponseBuy.OrderID> {

    public static class OrderID implements KeyData {
        public String orderid;
    }
}
