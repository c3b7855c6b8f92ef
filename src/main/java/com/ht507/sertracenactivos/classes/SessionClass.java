package com.ht507.sertracenactivos.classes;

/**
 * The creator of a session head other than an inventory.
 */
public class SessionClass {
    private String CreaterBy;

    public String getCreaterBy() {
        return CreaterBy;
    }
}
