/*
 * Carries one capture record as fifteen values, thirteen of them strings and two ints, ZATTT and
 * Foto2. The numbered field comments give each value's slot, 0 to 14, and the constructor takes
 * its arguments in that same order. Nothing is checked or converted: dates and other values stay
 * as the strings passed in, and each setter simply replaces one value.
 */
package com.ht507.sertracenactivos.classes;

public class CapturaClass {
    private String Ubicacion; //0
    private String Rubro; //1
    private String Codigo; // 2
    private String Marca; //3
    private String Modelo; //4
    private String Serie; //5
    private String ServiceTag; //6
    private String Descripcion; //7
    private String Usuario; //8
    /**
     * Kept as text, so its format is whatever the caller supplies and no parsing or ordering
     * happens here.
     */
    private String FechaCaptura; //9
    private String CentroCosto; //10
    private String ZCap;//11
    /**
     * Slots 12 and 14 are ints, so unlike the string slots they can never be null.
     */
    private int ZATTT; //12
    private String Estado; //13
    private int Foto2; //14


    /**
     * Because thirteen parameters share the String type, swapping two of them still compiles;
     * callers must follow the 0 to 14 order shown on the fields.
     */
    public CapturaClass(String Ubicacion, String Rubro, String Codigo, String Marca, String Modelo, String Serie,
                        String ServiceTag, String Descripcion, String Usuario, String FechaCaptura, String CentroCosto,
                        String ZCap, int ZATTT, String Estado, int Foto2) {
        this.Ubicacion = Ubicacion;
        this.Rubro = Rubro;
        this.Codigo = Codigo;
        this.Marca = Marca;
        this.Modelo = Modelo;
        this.Serie = Serie;
        this.ServiceTag = ServiceTag;
        this.Descripcion = Descripcion;
        this.Usuario = Usuario;
        this.FechaCaptura = FechaCaptura;
        this.CentroCosto = CentroCosto;
        this.ZCap = ZCap;
        this.ZATTT = ZATTT;
        this.Estado = Estado;
        this.Foto2 = Foto2;
    }

    public String getUbicacion() {
        return Ubicacion;
    }

    public void setUbicacion(String ubicacion) {
        Ubicacion = ubicacion;
    }

    public String getRubro() {
        return Rubro;
    }

    public void setRubro(String rubro) {
        Rubro = rubro;
    }

    public String getCodigo() {
        return Codigo;
    }

    public void setCodigo(String codigo) {
        Codigo = codigo;
    }

    public String getMarca() {
        return Marca;
    }

    public void setMarca(String marca) {
        Marca = marca;
    }

    public String getModelo() {
        return Modelo;
    }

    public void setModelo(String modelo) {
        Modelo = modelo;
    }

    public String getSerie() {
        return Serie;
    }

    public void setSerie(String serie) {
        Serie = serie;
    }

    public String getServiceTag() {
        return ServiceTag;
    }

    public void setServiceTag(String serviceTag) {
        ServiceTag = serviceTag;
    }

    public String getDescripcion() {
        return Descripcion;
    }

    public void setDescripcion(String descripcion) {
        Descripcion = descripcion;
    }

    public String getUsuario() {
        return Usuario;
    }

    public void setUsuario(String usuario) {
        Usuario = usuario;
    }

    public String getFechaCaptura() {
        return FechaCaptura;
    }

    public void setFechaCaptura(String fechaCaptura) {
        FechaCaptura = fechaCaptura;
    }

    public String getCentroCosto() {
        return CentroCosto;
    }

    public void setCentroCosto(String centroCosto) {
        CentroCosto = centroCosto;
    }

    public String getZCap() {
        return ZCap;
    }

    /**
     * The parameter shares the field's name, so this. is needed; without it the parameter would be
     * assigned to itself and the field left unchanged.
     */
    public void setZCap(String ZCap) {
        this.ZCap = ZCap;
    }

    public int getZATTT() {
        return ZATTT;
    }

    /**
     * Same shadowing as setZCap: this. is what reaches the field.
     */
    public void setZATTT(int ZATTT) {
        this.ZATTT = ZATTT;
    }

    public String getEstado() {
        return Estado;
    }

    public void setEstado(String estado) {
        Estado = estado;
    }

    public int getFoto2() {
        return Foto2;
    }

    public void setFoto2(int foto2) {
        Foto2 = foto2;
    }
}
