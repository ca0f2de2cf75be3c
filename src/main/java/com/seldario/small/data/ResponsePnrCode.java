/*
 * Response whose payload holds one uuid string.
 */
package com.seldario.small.data;

public class ResponsePnrCode extends BaseResponse<ResponsePnrCode.UID> {

    public static class UID {
        public String uuid;

        @Override
        public String toString() {
            return "UID{" +
                    "uuid='" + uuid + '\'' +
                    '}';
        }
    }
}
