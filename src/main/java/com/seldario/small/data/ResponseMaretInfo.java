/*
 * Response listing markets. Each MarketInfo carries a roundto float, a code, a name and open
 * hours, and is Serializable so Java serialization can store or pass it whole.
 */
package com.seldario.small.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ResponseMaretInfo extends BaseResponse<ArrayList<ResponseMaretInfo.MarketInfo>> {


    public static class MarketInfo implements Serializable {
        public float roundto;
        public String code;
        /**
         * Gson fills this field from the open_hour key; it is a list of string lists.
         */
        @SerializedName("open_hour")
        public ArrayList<ArrayList<String>> openHour;
        public String name;

        @Override
        public String toString() {
            return "MarketInfo{" +
                    "roundto=" + roundto +
                    ", code='" + code + '\'' +
                    ", openHour=" + openHour +
                    ", name='" + name + '\'' +
                    '}';
        }
    }
}
