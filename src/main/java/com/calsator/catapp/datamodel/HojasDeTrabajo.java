package com.calsator.catapp.datamodel;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HojasDeTrabajo {
    @SerializedName("hojas_de_trabajo")
    private List<HojaDeTrabajo> hojaDeTrabajo;

    public HojasDeTrabajo() {

    }

    public List<HojaDeTrabajo> getHojasDeTrabajo() {
        return hojaDeTrabajo;
    }

    public void setHojasDeTrabajo(List<HojaDeTrabajo> hojaDeTrabajo) {
        this.hojaDeTrabajo = hojaDeTrabajo;
    }
}
