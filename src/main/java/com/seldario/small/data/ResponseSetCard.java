/*
 * Response whose payload carries a url and a uuid string.
 */
package com.seldario.small.data;

public class ResponseSetCard extends BaseResponse<ResponseSetCard.Data> {

    public static class Data {
        @Override
        public String toString() {
            return "Data{" +
                    "url='" + url + '\'' +
                    ", uuid='" + uuid + '\'' +
                    '}';
        }

        public String url;
        public String uuid;
    }
}
