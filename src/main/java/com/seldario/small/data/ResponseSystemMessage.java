/*
 * Response with system messages: int count and unread fields and a list of ResponseMessage.Message
 * entries.
 */
package com.seldario.small.data;

import java.util.ArrayList;

public class ResponseSystemMessage extends BaseResponse<ResponseSystemMessage.SystemMessage> {

    public static class SystemMessage implements KeyData{
        public int count;
        @Override
        public String toString() {
            return "SystemMessage{" +
                    "count=" + count +
                    ", unread=" + unread +
                    ", messages=" + messages +
                    '}';
        }

        public int unread;
        /**
         * The list starts empty when the object is built through its constructor.
         */
        public ArrayList<ResponseMessage.Message> messages = new ArrayList<>();
    }
}
