/*
 * Maps one instrument entry of a JSON response through Gson. Each measuring area and its _ac
 * counterpart arrives as a boolean flag, and campo_medida arrives as free text.
 * AsuntosInstrumentos holds a list of these, and only uid and name have accessors.
 */
package com.calsator.catapp.datamodel;

import com.google.gson.annotations.SerializedName;

public class AsuntoInstrumento {
    /**
     * The tag uid is read from the key uid_etiqueta, which HojaDeTrabajo also reads into tagUID.
     */
    @SerializedName("uid_etiqueta")
    private String uid;
    @SerializedName("name")
    private String name;
    @SerializedName("velocidad")
    private boolean velocity;
    @SerializedName("presion")
    private boolean pressure;
    @SerializedName("caudal")
    private boolean flow;
    @SerializedName("temp_hum")
    private boolean temperatureHumidity;
    @SerializedName("electricidd")
    private boolean electricity;
    @SerializedName("otras_areas")
    private boolean other;

    @SerializedName("velocidad_ac")
    private boolean velocityAC;
    @SerializedName("presion_ac")
    private boolean pressureAC;
    @SerializedName("caudal_ac")
    private boolean flowAC;
    @SerializedName("temp_hum_ac")
    private boolean temperatureHumidityAC;
    @SerializedName("electricidd_ac")
    private boolean electricityAC;
    @SerializedName("otras_areas_ac")
    private boolean otherAC;

    @SerializedName("campo_medida")
    private String calibrationFields;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() { return uid; }

}
