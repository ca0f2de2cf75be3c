/*
 * Holds the wait before a new code may be requested; Gson reads it from the next_request key.
 */
package com.seldario.small.data;

import com.google.gson.annotations.SerializedName;

public class ResponseVerifyCode extends BaseResponse<ResponseVerifyCode.DataVerifyCode> {

    public static class DataVerifyCode implements BaseResponse.KeyData {
        @SerializedName("next_request")
        public int next; /* second */ /* 重新请求的时间*/
    }
}
