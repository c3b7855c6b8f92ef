package com.ht507.sertracenactivos.classes;

/**
 * One company under "empresas", filled from its stored keys "id" and "nombre".
 */
public class Empresa {
    private String id;
    private String nombre;

    public Empresa() {
    }

    public String getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }
}
