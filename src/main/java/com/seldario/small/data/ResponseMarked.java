/*
 * Response whose payload is one Message, reusing the type from ResponseMessage.
 */
package com.seldario.small.data;

public class ResponseMarked extends BaseResponse<ResponseMessage.Message> {
}
