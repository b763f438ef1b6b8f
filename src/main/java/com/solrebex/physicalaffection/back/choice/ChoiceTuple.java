package com.solrebex.physicalaffection.back.choice;

/**
 * One answer the server offers: the key that is sent back and the text that is shown.
 */
public class ChoiceTuple {
    private final String key;
    private final String readable;

    public ChoiceTuple(String key, String readable) {
        this.key = key;
        this.readable = readable;
    }

    public String getKey() {
        return key;
    }

    public String getReadable() {
        return readable;
    }
}
