/*
 * Sign-up request parsed by WrapDataRequest; on success it replaces any current local login with
 * the new account.
 */
package com.seldario.small.data;

import com.squareup.otto.Bus;

class SignUpRequest extends WrapDataRequest<ResponseUserInfo.DataUserInfo, ResponseUserInfo> {

    String phone;
    String pass;
    String code;

    SignUpRequest(Bus bus, String phone, String pass, String code) {
        super(bus, ResponseUserInfo.class);
        this.phone = phone;
        this.pass = pass;
        this.code = code;
    }

    @Override
    protected void withDataBackground(ResponseUserInfo response) {
        if (response.isSuccess()) {
            // false skips the server sign-out call, clearing only local state before loginLocal
            // stores the new one.
            User.signOut(false);
            User.loginLocal(response);
        }
    }
}
