/*
 * Gson fills this wrapper from a JSON object whose "asuntos_instrumentos" array becomes the list
 * of AsuntoInstrumento entries. getAsuntosInstrumentos returns null if that key is missing.
 */
package com.calsator.catapp.datamodel;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AsuntosInstrumentos {
    @SerializedName("asuntos_instrumentos")
    private List<AsuntoInstrumento> asuntosInstrumentos;

    public AsuntosInstrumentos() {
    }

    public List<AsuntoInstrumento> getAsuntosInstrumentos() {
        return asuntosInstrumentos;
    }

    public void setAsuntosInstrumentos(List<AsuntoInstrumento> asuntosInstrumentos) {
        this.asuntosInstrumentos = asuntosInstrumentos;
    }
}
