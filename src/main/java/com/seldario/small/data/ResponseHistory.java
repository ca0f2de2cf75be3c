/*
 * Response whose payload maps a string key to a list of history items. Each item pairs a date
 * string with a price and cmonth, cweek and cday floats.
 */
package com.seldario.small.data;

import java.util.ArrayList;
import java.util.HashMap;

public class ResponseHistory extends BaseResponse<ResponseHistory.HistoryInfo> {
    public static class HistoryItem {
        public String date;
        public float price;
        public float cmonth;
        public float cweek;
        public float cday;

        @Override
        public String toString() {
            return "HistoryItem{" +
                    "date='" + date + '\'' +
                    ", price=" + price +
                    ", cmonth=" + cmonth +
                    ", cweek=" + cweek +
                    ", cday=" + cday +
                    '}';
        }
    }

    /**
     * A named HashMap subclass that fixes the map's key and value types, and ResponseHistory uses
     * it as its payload type.
     */
    public static class HistoryInfo extends HashMap<String, ArrayList<HistoryItem>> {

    }
}
