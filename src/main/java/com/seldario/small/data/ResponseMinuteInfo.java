/*
 * Response mapping a string key to minute data, each entry holding bars as lists of strings and a
 * tag.
 */
package com.seldario.small.data;

import java.util.ArrayList;
import java.util.HashMap;

public class ResponseMinuteInfo extends BaseResponse<HashMap<String, ResponseMinuteInfo.MinuteInfo>> {


    public static class MinuteInfo {
        public ArrayList<ArrayList<String>> bars;

        /**
         * Shallow copy: clone makes a new outer list, but the inner bar lists are shared, so
         * editing a bar shows in both copies, while adding or removing bars does not. bars must be
         * non-null.
         */
        public MinuteInfo copy() {
            MinuteInfo result = new MinuteInfo();
            result.bars = (ArrayList<ArrayList<String>>) bars.clone();
            result.tag = tag;
            return result;
        }

        public String tag;

        @Override
        public String toString() {
            return "MinuteInfo{" +
                    "bars=" + bars +
                    ", tag='" + tag + '\'' +
                    '}';
        }
    }
}
