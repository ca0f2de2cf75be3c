/*
 * Response with a String payload plus changeToken, which Gson fills from the change_token JSON
 * key.
 */
package com.seldario.small.data;

import com.google.gson.annotations.SerializedName;

public class ResponseCheckToken extends BaseResponse<String> {

    @SerializedName("change_token")
    public String changeToken;
}
