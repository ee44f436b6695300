/*
 * Gson-mapped entry for one customer. The contador key becomes id, nombre_cliente becomes the
 * company name, and three api_ keys carry strings that are read back through getters. CustomersId
 * holds a list of these from the "personas" array.
 */
package com.calsator.catapp.datamodel;

import com.google.gson.annotations.SerializedName;

public class CustomerId {
    @SerializedName("contador")
    private int id;
    @SerializedName("nombre_cliente")
    private String company;
    @SerializedName("api_velneo")
    private String apiVelneo;
    @SerializedName("api_apache")
    private String apiApache;
    @SerializedName("api_nfc")
    private String apiNFC;

    public CustomerId() {
    }

    public int getId() { return id; }

    public String getCompany() {
        return company;
    }

    public String getApiVelneo() {
        return apiVelneo;
    }

    public String getApiApache() {
        return apiApache;
    }

    public String getApiNFC() {
        return apiNFC;
    }
}
