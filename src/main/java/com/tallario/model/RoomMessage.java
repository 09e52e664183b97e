package com.tallario.model;

/**
 * Data message between the two sides of a call: type is "agree", "reject" or "hungup".
 */
public class RoomMessage {

    private String type;

    public RoomMessage() {
    }

    public RoomMessage(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
