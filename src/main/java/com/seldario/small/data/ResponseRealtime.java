/*
 * Response whose payload is a list of quotes, each with code, date and time strings and last, low,
 * high, open and previous-close prices as floats. Beside data it carries an extra map of
 * MinuteInfo keyed by string.
 */
package com.seldario.small.data;

import java.util.ArrayList;
import java.util.HashMap;

public class ResponseRealtime extends BaseResponse<ResponseRealtime.Realtime> {

    public static class RealtimeInfo {


        public String code;
        public float lastPrice;
        public float lowPrice;
        public float highPrice;
        public float openPrice;
        public String time;
        public String date;
        public float prevClosePrice;

        @Override
        public String toString() {
            return "RealtimeInfo{" +
                    "prevClosePrice='" + prevClosePrice + '\'' +
                    ", code='" + code + '\'' +
                    ", lastPrice=" + lastPrice +
                    ", lowPrice=" + lowPrice +
                    ", highPrice=" + highPrice +
                    ", openPrice=" + openPrice +
                    ", time='" + time + '\'' +
                    ", date='" + date + '\'' +
                    '}';
        }
    }

    /**
     * Lives at the top level of the response next to data, not inside the quote list.
     */
    public HashMap<String, ResponseMinuteInfo.MinuteInfo> extra;


    /**
     * A named ArrayList subclass that fixes the element type, used as the payload type.
     */
    public static class Realtime extends ArrayList<RealtimeInfo> {
    }
}
