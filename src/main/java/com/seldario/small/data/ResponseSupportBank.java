/*
 * Response with lookup tables built from string arrays: prov and bank are lists of string arrays,
 * and area maps a string key to a two-dimensional string array.
 */
package com.seldario.small.data;

import java.util.ArrayList;
import java.util.HashMap;

public class ResponseSupportBank extends BaseResponse<ResponseSupportBank.Area> {
    public static class Area {
        public HashMap<String, String[][]> area;

        public ArrayList<String[]> bank;

        @Override
        public String toString() {
            return "Area{" +
                    "prov=" + prov +
                    ", area=" + area +
                    ", bank=" + bank +
                    '}';
        }

        public ArrayList<String[]> prov;
    }
}
