/*
 * Holds a name, key, integer type, extra text and url, all set once in the constructor; only name,
 * key and type can be read back through getters.
 */
package com.vs98.tsclient.base;

public class ItemInfo {
    private String name;
    private String key;
    private int type;
    private String extra;
    private String url;

    public ItemInfo(String name, String key, int type, String extra, String url) {
        this.name = name;
        this.key = key;
        this.type = type;
        this.extra = extra;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public int getType() {
        return type;
    }
}
