/*
 * Sign-in callback. Network failures and parse errors become a ResponseUserInfo error result.
 * Otherwise the body is parsed whatever the HTTP status, and on success User.loginLocal stores the
 * account and encrypted token before setResult delivers the response. Once the request is
 * canceled, neither path sets a result.
 */
package com.seldario.small.data;

import com.google.gson.Gson;
import com.squareup.otto.Bus;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 请求Token
 */
class SignInRequest extends AbstractDataRequest {

    String phone;
    String pass;

    SignInRequest(Bus bus, String phone, String pass) {
        super(bus);
        this.phone = phone;
        this.pass = pass;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        DataRequester.logRequest(call.request(), e);
        if (!isCanceled()) {
            setResult(new ResponseUserInfo().defaultError(e));
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        DataRequester.logResponse(response);
        if (!isCanceled()) {
            try {
                // the body carries the token, so it is not logged
                String body = response.body().string();
                ResponseUserInfo result = new Gson().fromJson(body, ResponseUserInfo.class);
                // loginLocal runs before setResult, so listeners see the user already logged in
                // when the result arrives.
                if (result.isSuccess()) {
                    User.loginLocal(result);
                }
                setResult(result);// success
            } catch (Exception e) {
                setResult(new ResponseUserInfo().defaultError(e));// exception
            }

        }
    }
}
