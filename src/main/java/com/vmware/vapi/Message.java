package com.vmware.vapi;

/**
 * A message with its identifier, its text and the arguments the text was formatted with.
 */
public final class Message {
    private final String id;
    private final String defaultMessage;
    private final String[] args;

    public Message(String id, String defaultMessage, String... args) {
        this.id = id;
        this.defaultMessage = defaultMessage;
        this.args = args;
    }

    public String getId() {
        return id;
    }

    public String getDefaultMessage() {
        return defaultMessage;
    }

    @Override
    public String toString() {
        return id + ": " + defaultMessage;
    }
}
