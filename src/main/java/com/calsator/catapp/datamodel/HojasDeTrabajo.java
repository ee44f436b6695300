/*
 * Gson wrapper for a response whose "hojas_de_trabajo" array becomes a list of HojaDeTrabajo; the
 * list is null if that key is missing.
 */
package com.calsator.catapp.datamodel;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HojasDeTrabajo {
    @SerializedName("hojas_de_trabajo")
    private List<HojaDeTrabajo> hojasDeTrabajo;

    public HojasDeTrabajo() {

    }

    public List<HojaDeTrabajo> getHojasDeTrabajo() {
        return hojasDeTrabajo;
    }

    public void setHojasDeTrabajo(List<HojaDeTrabajo> hojasDeTrabajo) {
        this.hojasDeTrabajo = hojasDeTrabajo;
    }
}
