/*
 * Response keyed by string, where each entry holds a product's info and three odds groups named
 * put, range and call. Each group splits its entries into day1, day7, day30 and day90 lists. Each
 * entry has float strike bounds, an int oddsRatio, sale and observation times as strings, a status
 * code and description, and an etag.
 */
package com.seldario.small.data;

import java.util.ArrayList;
import java.util.HashMap;

public class ResponseProduct extends BaseResponse<ResponseProduct.ResponseProductData> {
    /**
     * A named HashMap subclass that also implements KeyData, fixing the map's types for the
     * payload.
     */
    public static class ResponseProductData extends HashMap<String, ResponseProductDataItem> implements BaseResponse.KeyData {
    }

    public static class ResponseProductDataItem {
        public ProductInfo info;
        public ProductOdds put;
        public ProductOdds range;
        public ProductOdds call;

        @Override
        public String toString() {
            return "ResponseProductDataItem{" +
                    "info=" + info +
                    ", put=" + put +
                    ", range=" + range +
                    ", call=" + call +
                    '}';
        }
    }

    /**
     * Every time field here is a string, while the strike bounds are floats and oddsRatio and
     * statusCode are ints.
     */
    public static class ProductOddsInfo {

        public String now;
        public String saleStart;
        public String id;
        public float strikeUpper;
        public String obsStart;
        public String saleEnd;
        public String remain;
        public int oddsRatio;
        public String etag;
        public float strikeLower;
        public String statusDesc;
        public String underlying;
        public int statusCode;
        public String obsEnd;

        /**
         * Prints only some fields; now, remain, strikeLower, statusDesc and statusCode are left
         * out.
         */
        @Override
        public String toString() {
            return "ProductOddsInfo{" +
                    "id=" + id +
                    ", underlying='" + underlying + '\'' +
                    ", oddsRatio=" + oddsRatio +
                    ", strikeUpper=" + strikeUpper +
                    ", saleStart='" + saleStart + '\'' +
                    ", saleEnd='" + saleEnd + '\'' +
                    ", obsStart='" + obsStart + '\'' +
                    ", obsEnd='" + obsEnd + '\'' +
                    ", etag='" + etag + '\'' +
                    '}';
        }
    }

    /**
     * Each of the four lists may be absent when the JSON has no entries for that key, and then
     * stays null.
     */
    public static class ProductOdds {
        public ArrayList<ProductOddsInfo> day7;
        public ArrayList<ProductOddsInfo> day90;
        public ArrayList<ProductOddsInfo> day30;
        public ArrayList<ProductOddsInfo> day1;

        @Override
        public String toString() {
            return "ProductOdds{" +
                    "day7=" + day7 +
                    ", day90=" + day90 +
                    ", day30=" + day30 +
                    ", day1=" + day1 +
                    '}';
        }
    }

    /**
     * Holds the product's name, a float roundto and renewAt as a string.
     */
    public static class ProductInfo {
        public float roundto;
        public String name;
        public String renewAt;

        @Override
        public String toString() {
            return "ProductInfo{" +
                    "roundto=" + roundto +
                    ", name='" + name + '\'' +
                    ", renewAt='" + renewAt + '\'' +
                    '}';
        }
    }
}
