/*
 * Holds five strings exposed only through getters. It has no setters and only the implicit
 * no-argument constructor, so none of its fields is set by code here.
 */
package com.ht507.sertracenactivos.classes;

/**
 * One capture of a session, read from the keys InventarioActivity writes.
 */
public class HistorySession {
    private String codigo;
    private String ubiActual;
    private String fechaCaptura;
    private String capturadoPor;
    private String subUbiActual;

    public String getCodigo() {
        return codigo;
    }

    public String getUbiActual() {
        return ubiActual;
    }

    public String getFechaCaptura() {
        return fechaCaptura;
    }

    public String getCapturadoPor() {
        return capturadoPor;
    }

    public String getSubUbiActual() {
        return subUbiActual;
    }
}
