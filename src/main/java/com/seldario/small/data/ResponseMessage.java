/*
 * Response carrying messages in two lists, notify and popup, plus an int system field. Each
 * Message holds body, date, id, link and title strings and read and important flags.
 */
package com.seldario.small.data;

import java.util.ArrayList;

public class ResponseMessage extends BaseResponse<ResponseMessage.DataMessage> {

    public static class Message {
        @Override
        public String toString() {
            return "Message{" +
                    "body='" + body + '\'' +
                    ", date='" + date + '\'' +
                    ", id='" + id + '\'' +
                    ", important=" + important +
                    ", link='" + link + '\'' +
                    ", read=" + read +
                    ", title='" + title + '\'' +
                    '}';
        }

        public String body;
        public String date;
        public String id;
        /** 当消息很重要 */
        public boolean important;
        public String link;
        public boolean read;
        public String title;
    }

    public static class DataMessage implements KeyData {
        /**
         * Both lists start empty when the object is built through its constructor.
         */
        public ArrayList<Message> notify = new ArrayList<>();
        public ArrayList<Message> popup = new ArrayList<>();

        @Override
        public String toString() {
            return "DataMessage{" +
                    "notify=" + notify +
                    ", popup=" + popup +
                    ", system=" + system +
                    '}';
        }

        public int system;
    }

}
