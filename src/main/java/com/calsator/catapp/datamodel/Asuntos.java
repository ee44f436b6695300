/*
 * Gson target for a JSON object holding an "asuntos" array of Asunto records; the list stays null
 * when that key is absent.
 */
package com.calsator.catapp.datamodel;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Asuntos {
    @SerializedName("asuntos")
    private List<Asunto> asuntos;

    public Asuntos() {
    }

    public List<Asunto> getAsuntos() {
        return asuntos;
    }

    public void setAsuntos(List<Asunto> asuntos) {
        this.asuntos = asuntos;
    }
}
