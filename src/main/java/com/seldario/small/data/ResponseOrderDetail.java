/*
 * Response whose payload is a single TradeListItem from ResponseTradeList.
 */
package com.seldario.small.data;

public class ResponseOrderDetail extends BaseResponse<ResponseTradeList.TradeListItem> {


}
