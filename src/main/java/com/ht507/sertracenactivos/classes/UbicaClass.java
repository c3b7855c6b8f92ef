package com.ht507.sertracenactivos.classes;

/**
 * Pairs a location ID with its name, stored under the keys "id" and "ubica".
 */
public class UbicaClass {
    private String ID;
    private String Ubica;

    public UbicaClass(String ID, String ubica) {
        this.ID = ID;
        Ubica = ubica;
    }

    public String getID() {
        return ID;
    }

    public String getUbica() {
        return Ubica;
    }
}
