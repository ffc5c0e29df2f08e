package com.raltenia.order.event;

/**
 * EventBus message: a push payload handed from the push service to the Flutter screen.
 */
public class MessageEvent {
    private String type;
    private String content;

    public void setType(String type) {
        this.type = type;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
