package com.vmware.vapi;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Makes messages from the texts in messages.properties.
 */
public final class MessageFactory {
    private static final Properties TEXTS = new Properties();

    static {
        try (InputStream in = MessageFactory.class.getResourceAsStream("messages.properties")) {
            TEXTS.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read messages.properties", e);
        }
    }

    private MessageFactory() {
    }

    /**
     * @param id key of the text; an unknown key is used as the text
     * @param args arguments of the text's {0}, {1} ... placeholders
     */
    public static Message getMessage(String id, String... args) {
        String text = MessageFormat.format(TEXTS.getProperty(id, id), (Object[]) args);
        return new Message(id, text, args);
    }
}
