/*
 * Gson-mapped worksheet entry that describes one calibrated item and its certificate;
 * HojasDeTrabajo wraps a list of these under "hojas_de_trabajo". Java field names differ from the
 * JSON keys, so the @SerializedName value, not the field name, decides what Gson reads. Every
 * field has a getter and setter, so an entry can also be built or changed by hand after parsing.
 * Values are stored as given, with no checks or conversion.
 */
package com.calsator.catapp.datamodel;

import com.google.gson.annotations.SerializedName;

public class HojaDeTrabajo {
    /**
     * Read from numero_asunto, the same key that Asunto stores as numeroAsunto.
     */
    @SerializedName("numero_asunto")
    private String numExp;
    @SerializedName("srefcliente")
    private String refCustomer;
    @SerializedName("numalbaran")
    private String numDelNote;
    /**
     * The three dates are kept as the raw strings the server sends, so any comparison or
     * formatting has to parse them first.
     */
    @SerializedName("fecha_inicio_calibracion")
    private String calibrationDateStart;
    @SerializedName("fecha_fin_calibracion")
    private String calibrationDateEnd;
    @SerializedName("fecha_emision")
    private String issueDate;
    @SerializedName("c_fabricante")
    private String manufacturer;
    @SerializedName("c_modelo")
    private String device;
    @SerializedName("c_noserie")
    private String serialNumber;
    @SerializedName("c_solicitante")
    private String applicant;
    @SerializedName("c_nrefe")
    private String numRef;
    @SerializedName("nombre_equipo")
    private String itemName;
    /**
     * The certificate type arrives as an int code, and a missing key leaves it at 0.
     */
    @SerializedName("tipo_certificado")
    private int typeCertificate;
    @SerializedName("num_certificado")
    private String numCertificate;
    /**
     * Filled from uid_etiqueta, the same key that AsuntoInstrumento reads into its uid.
     */
    @SerializedName("uid_etiqueta")
    private String tagUID;
    /**
     * Four separate document slots map doc_certificado_1 through doc_certificado_4, and each one
     * is null when its key is absent from the entry.
     */
    @SerializedName("doc_certificado_1")
    private String docCertificate1;
    @SerializedName("doc_certificado_2")
    private String docCertificate2;
    @SerializedName("doc_certificado_3")
    private String docCertificate3;
    @SerializedName("doc_certificado_4")
    private String docCertificate4;
    /**
     * The key asuntos_instrumentos is read here as a single int, while in AsuntosInstrumentos the
     * same key holds an array. A worksheet entry must therefore carry a number under this key, or
     * Gson stops with a syntax error.
     */
    @SerializedName("asuntos_instrumentos")
    private int issueInstrument;

    /**
     * Gson calls this no-argument constructor and then sets the fields by reflection.
     */
    public HojaDeTrabajo() {
    }

    /**
     * Returns 0 when the entry had no asuntos_instrumentos value.
     */
    public int getIssueInstrument() {
        return issueInstrument;
    }

    public void setIssueInstrument(int issueInstrument) {
        this.issueInstrument = issueInstrument;
    }

    public String getNumCertificate() {
        return numCertificate;
    }

    public void setNumCertificate(String numCertificate) {
        this.numCertificate = numCertificate;
    }

    public int getTypeCertificate() {
        return typeCertificate;
    }

    public void setTypeCertificate(int typeCertificate) {
        this.typeCertificate = typeCertificate;
    }

    public void setCalibrationDateStart(String calibrationDateStart) {
        this.calibrationDateStart = calibrationDateStart;
    }

    public String getCalibrationDateStart() {
        return calibrationDateStart;
    }

    public void setCalibrationDateEnd(String calibrationDateEnd) {
        this.calibrationDateEnd = calibrationDateEnd;
    }

    public String getCalibrationDateEnd() {
        return calibrationDateEnd;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getDevice() {
        return device;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setApplicant(String applicant) {
        this.applicant = applicant;
    }

    public String getApplicant() {
        return applicant;
    }

    public void setNumRef(String numRef) {
        this.numRef = numRef;
    }

    public String getNumRef() {
        return numRef;
    }

    public void setNumExp(String numExp) {
        this.numExp = numExp;
    }

    public String getNumExp() {
        return numExp;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemName() {
        return itemName;
    }

    public void setDocCertificate1(String docCertificate1) {
        this.docCertificate1 = docCertificate1;
    }

    public String getDocCertificate1() {
        return docCertificate1;
    }

    public void setDocCertificate2(String docCertificate2) {
        this.docCertificate2 = docCertificate2;
    }

    public String getDocCertificate2() {
        return docCertificate2;
    }

    public void setDocCertificate3(String docCertificate3) {
        this.docCertificate3 = docCertificate3;
    }

    public String getDocCertificate3() {
        return docCertificate3;
    }

    public void setDocCertificate4(String docCertificate4) {
        this.docCertificate4 = docCertificate4;
    }

    public String getDocCertificate4() {
        return docCertificate4;
    }

    public void setTagUID(String tagUID) {
        this.tagUID = tagUID;
    }

    public String getTagUID() {
        return tagUID;
    }

    public void setRefCustomer(String refCustomer) {
        this.refCustomer = refCustomer;
    }

    public String getRefCustomer() {
        return refCustomer;
    }

    public void setNumDelNote(String numDelNote) {
        this.numDelNote = numDelNote;
    }

    public String getNumDelNote() {
        return numDelNote;
    }
}
