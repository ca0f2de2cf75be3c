/*
 * Response whose payload is a list of capital entries, each with a float amount and type, time and
 * order strings.
 */
package com.seldario.small.data;

import java.util.ArrayList;

public class ResponseCapitalList extends BaseResponse<ArrayList<ResponseCapitalList.CapitalItem>> {


    /**
     * Does not implement KeyData; toString prints all four fields.
     */
    public static class CapitalItem {

        public float amount;
        @Override
        public String toString() {
            return "CapitalItem{" +
                    "amount=" + amount +
                    ", type='" + type + '\'' +
                    ", time='" + time + '\'' +
                    ", order='" + order + '\'' +
                    '}';
        }
        public String type;
        public String time;
        public String order;
    }
}
