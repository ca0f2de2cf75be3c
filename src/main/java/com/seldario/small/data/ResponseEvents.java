/*
 * Response whose payload is a list of events, each holding image, title, link and tag strings.
 */
package com.seldario.small.data;

import java.util.ArrayList;

public class ResponseEvents extends BaseResponse<ArrayList<ResponseEvents.Event>> {


    public static class Event {
        public String image;
        public String title;
        public String link;
        public String tag;
    }
}
