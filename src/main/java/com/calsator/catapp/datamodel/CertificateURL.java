/*
 * Gson target for a JSON object with a single "path" string; the empty constructor lets Gson build
 * it before filling the field.
 */
package com.calsator.catapp.datamodel;

import com.google.gson.annotations.SerializedName;

public class CertificateURL {
    @SerializedName("path")
    private String path;

    public CertificateURL() {
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return "CertificateURL{path='" + path + "'}";
    }
}
