/*
 * Gson-mapped chat: an unread count for the rider and the message list, where each message pairs
 * its text with a sender string.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Chat {

    @Expose
    private int riderChatUnread;
    @Expose
    private List<Message> messages;

    public int getRiderChatUnread() {
        return riderChatUnread;
    }
    /**
     * The only setter in this class; it lets the unread count change locally without a new parse.
     */
    public void setRiderChatUnread(int riderChatUnread) {
        this.riderChatUnread = riderChatUnread;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public static class Message {
        @Expose
        private String message;
        @Expose
        private String sender;

        public String getMessage() {
            return message;
        }

        public String getSender() {
            return sender;
        }
    }
}
