package com.seldario.small.data;

import java.util.ArrayList;

/**
 * Response for the trade list; the orders sit inside a data object rather than being the bare
 * array.
 */
public class ResponseTradeList extends BaseResponse<ResponseTradeList.TradeListData> {

    public static class TradeListData implements KeyData {
        /**
         * Starts empty so a payload without an orders field still yields a list to iterate.
         */
        public ArrayList<TradeListItem> orders = new ArrayList<>();
    }

    /**
     * One order row; also reused for the orders inside the user summary.
     */
    public static class TradeListItem {
        public String id; /* oid */
        public String pname; /* 投资标题 */
        public String optionType; /* C看涨，P看跌 */
        public float strikeLower; /* 行权下限 */
        public float strikeUpper; /* 行权上限 */
        public int days; /* 期限 */
        public String quantity; /* 份数 */
        public float startPrice; /* 期初价格 */
        public float finalPrice; /* 期末价格 */
        public String created; /* 创建时间 */
        public String obsStart; /* 观察开始时间 */
        public String obsEnd; /* 观察结束时间 */
        public String oddsRatio; /* 赔率 */
        public float confirmed; /* 投资额 */
        public float win; /* 盈亏额 */
        public int status; /* 1=正在执行中，2=已行权--赢, 3=已行权--亏, 4=已平仓 */
        public int category; /* 0=基金, 1=金属, 2=外汇, 3=股指 */
    }

}
