/*
 * Holds one row for ConsultAdapter as five strings, set by the constructor and changeable through
 * setters. The constructor order is ID, Piso, Date, Usuario, Ubica, which differs from the order
 * the adapter displays them, so arguments must be matched by name.
 */
package com.ht507.sertracenactivos.classes;

public class ConsultClass {
    private String ID;
    private String Piso;
    private String Date;
    private String Usuario;
    private String Ubica;

    public ConsultClass(String ID, String Piso, String Date, String Usuario, String Ubica) {
        this.ID = ID;
        this.Piso = Piso;
        this.Date = Date;
        this.Usuario = Usuario;
        this.Ubica = Ubica;
    }

    public String getID() {
        return ID;
    }

    /**
     * this. is required here because the parameter shadows the field.
     */
    public void setID(String ID) {
        this.ID = ID;
    }

    public String getPiso() {
        return Piso;
    }

    public void setPiso(String piso) {
        Piso = piso;
    }

    public String getDate() {
        return Date;
    }

    public void setDate(String date) {
        Date = date;
    }

    public String getUsuario() {
        return Usuario;
    }

    public void setUsuario(String usuario) {
        Usuario = usuario;
    }

    public String getUbica() {
        return Ubica;
    }

    public void setUbica(String ubica) {
        Ubica = ubica;
    }
}
