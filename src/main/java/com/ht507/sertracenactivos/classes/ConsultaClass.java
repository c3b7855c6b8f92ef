/*
 * Holds the four strings ConsultaAdapter shows per row: Codigo, Ubicacion, Usuario and FechaCapt.
 */
package com.ht507.sertracenactivos.classes;

public class ConsultaClass {
    private String Codigo;
    private String Ubicacion;
    private String Usuario;
    private String FechaCapt;

    public ConsultaClass(String codigo, String ubicacion, String usuario, String fechaCapt) {
        Codigo = codigo;
        Ubicacion = ubicacion;
        Usuario = usuario;
        FechaCapt = fechaCapt;
    }

    /**
     * Leaves all four fields null; each must be set through its setter before the record is shown,
     * or null is passed to the row's TextView.
     */
    public ConsultaClass() {
    }

    public String getCodigo() {
        return Codigo;
    }

    public void setCodigo(String codigo) {
        Codigo = codigo;
    }

    public String getUbicacion() {
        return Ubicacion;
    }

    public void setUbicacion(String ubicacion) {
        Ubicacion = ubicacion;
    }

    public String getUsuario() {
        return Usuario;
    }

    public void setUsuario(String usuario) {
        Usuario = usuario;
    }

    public String getFechaCapt() {
        return FechaCapt;
    }

    public void setFechaCapt(String fechaCapt) {
        FechaCapt = fechaCapt;
    }
}
