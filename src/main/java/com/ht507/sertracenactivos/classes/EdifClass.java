/*
 * Pairs a string ID with an Edificio string; both come from the constructor and can be replaced
 * later through the setters.
 */
package com.ht507.sertracenactivos.classes;

public class EdifClass {
    private String ID;
    private String Edificio;

    public EdifClass(String ID, String edificio) {
        this.ID = ID;
        Edificio = edificio;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getEdificio() {
        return Edificio;
    }

    public void setEdificio(String edificio) {
        Edificio = edificio;
    }
}
