package com.ht507.sertracenactivos.classes;

/**
 * The creator of an inventory session head.
 */
public class InventarioClass {
    private String CreatedBy;

    public String getCreatedBy() {
        return CreatedBy;
    }
}
