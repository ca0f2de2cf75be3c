/*
 * Response carrying the bound card's holder and card details as strings; WithdrawActivity reads
 * bank and card_no from it.
 */
package com.seldario.small.data;

public class ResponsePnrInfo extends BaseResponse<ResponsePnrInfo.PnrInfo> {


    public static class PnrInfo {
        public String user_name;
        public String card_mobile;
        public String prov;
        public String bank;
        public String area;
        public String cert_id;
        public String card_no;
        public String phonenum;
    }
}
