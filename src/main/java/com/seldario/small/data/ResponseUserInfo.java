/*
 * Response shape for user lookups: BaseResponse wraps DataUserInfo, whose single user field holds
 * the profile. Both toString overrides only build log text, and null fields show as the word null.
 */
package com.seldario.small.data;

public class ResponseUserInfo extends BaseResponse<ResponseUserInfo.DataUserInfo> {

    public static class DataUserInfo implements BaseResponse.KeyData {
        /**
         * Null when the JSON data object has no user key, yet User.loginLocal reads it without a
         * check.
         */
        public UserInfo user;

        @Override
        public String toString() {
            return "DataUserInfo{" + "user=" + user + '}';
        }
    }

    public static class UserInfo {
        public String id; /* 用户id */
        public String phonenum; /* 用户名 */
        public String nickname; /* 昵称 */
        public String bio;  /* 个人简介 */

        @Override
        public String toString() {
            return "UserInfo{" +
                    "id='" + id + '\'' +
                    ", phonenum='" + phonenum + '\'' +
                    ", nickname='" + nickname + '\'' +
                    ", bio='" + bio + '\'' +
                    '}';
        }
    }




}
