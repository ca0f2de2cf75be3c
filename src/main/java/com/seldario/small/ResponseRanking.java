/*
 * Holds the ranking reply: the caller's own entry, which may be null, and the board rows, each
 * with win and gain percentages, a user label and a rank.
 */
package com.seldario.small;

import com.seldario.small.data.BaseResponse;

import java.util.ArrayList;

public class ResponseRanking extends BaseResponse<ResponseRanking.DataRanking> {

    /**
     * The payload of a ranking reply.
     */
    public static class DataRanking implements BaseResponse.KeyData {
        /**
         * The signed-in user's own entry. The ranking screen hides its self statistics panel when
         * this is null.
         */
        public RankingItem me;
        /**
         * Starts empty rather than null, so a fresh object reports zero rows.
         */
        public ArrayList<RankingItem> board = new ArrayList<>();

        /**
         * Debug text that lists every field, board entries included.
         */
        @Override
        public String toString() {
            return "DataRanking{" +
                    "me=" + me +
                    ", board=" + board +
                    '}';
        }
    }

    public static class RankingItem {
        public float win;
        public float gain;
        public String user;
        public int position;

        @Override
        public String toString() {
            return "RankingItem{" +
                    "win=" + win +
                    ", gain=" + gain +
                    ", user='" + user + '\'' +
                    ", position=" + position +
                    '}';
        }
    }
}
