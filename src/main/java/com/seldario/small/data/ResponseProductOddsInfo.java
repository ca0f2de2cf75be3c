/*
 * Response whose payload is one ProductOddsInfo from ResponseProduct.
 */
package com.seldario.small.data;

public class ResponseProductOddsInfo extends BaseResponse<ResponseProduct.ProductOddsInfo> {

}
