package com.ht507.sertracenactivos.classes;

/**
 * An inventory session head; the public fields are named as the stored keys.
 */
public class InvHeadClass {
    public String Description;
    public String Period;
    public String LastCapture;
    public String CreatedBy;
    public String DateCreated;
    public String Status;
    public String ID;
}
