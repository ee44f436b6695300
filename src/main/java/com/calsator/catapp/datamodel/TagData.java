/*
 * Carries twelve certificate and item text values between Android components by implementing
 * Parcelable. writeToParcel flattens the fields in a fixed order, and the private Parcel
 * constructor, reached through CREATOR, reads them back in that same order. Getters and setters
 * give plain access, and writeToParcel reads through the getters rather than the fields.
 */
package com.calsator.catapp.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

public class TagData implements Parcelable {
    /**
     * Each String here must sit at the same position in both the Parcel constructor and
     * writeToParcel. Adding a field means inserting it at matching positions in both places.
     */
    private String certificateNumber;
    private String item;
    private String manufacturer;
    private String model;
    private String identification;
    private String applicant;
    private String issueDate;
    private String calibrationDate;
    private String internalCode;
    private String internalIssue;
    private String filePdf;
    private String version;

    public String getInternalCode() {
        return internalCode;
    }

    public void setInternalCode(String internalCode) {
        this.internalCode = internalCode;
    }

    public String getCertificateNumber() {
        return certificateNumber;
    }

    public void setCertificateNumber(String certificateNumber) {
        this.certificateNumber = certificateNumber;
    }

    public String getApplicant() {
        return applicant;
    }

    public void setApplicant(String applicant) {
        this.applicant = applicant;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getIdentification() {
        return identification;
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public String getCalibrationDate() {
        return calibrationDate;
    }

    public void setCalibrationDate(String calibrationDate) {
        this.calibrationDate = calibrationDate;
    }

    public String getInternalIssue() {
        return internalIssue;
    }

    public void setInternalIssue(String internalIssue) {
        this.internalIssue = internalIssue;
    }

    public String getFilePdf() {
        return filePdf;
    }

    public void setFilePdf(String filePdf) {
        this.filePdf = filePdf;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Public no-argument constructor that leaves every field null, for callers that fill it
     * through setters.
     */
    public TagData() { }

    /**
     * Reads the strings by position, so the first readString returns what writeToParcel wrote
     * first. Swapping two lines here would, for example, put the item text into manufacturer. A
     * null written by writeString comes back as null.
     */
    private TagData(Parcel parcelIn) {
        certificateNumber = parcelIn.readString();
        item = parcelIn.readString();
        manufacturer = parcelIn.readString();
        model = parcelIn.readString();
        identification = parcelIn.readString();
        applicant = parcelIn.readString();
        issueDate = parcelIn.readString();
        calibrationDate = parcelIn.readString();
        internalCode = parcelIn.readString();
        internalIssue = parcelIn.readString();
        filePdf = parcelIn.readString();
        version = parcelIn.readString();
    }

    /**
     * Android looks up this public static field named CREATOR to rebuild TagData from a Parcel and
     * to allocate typed arrays.
     */
    public static final Creator<TagData> CREATOR = new Creator<TagData>() {
        @Override
        public TagData createFromParcel(Parcel in) {
            return new TagData(in);
        }

        @Override
        public TagData[] newArray(int size) {
            return new TagData[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * flags is ignored, and every call writes the same twelve strings in the order the Parcel
     * constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getCertificateNumber());
        dest.writeString(getItem());
        dest.writeString(getManufacturer());
        dest.writeString(getModel());
        dest.writeString(getIdentification());
        dest.writeString(getApplicant());
        dest.writeString(getIssueDate());
        dest.writeString(getCalibrationDate());
        dest.writeString(getInternalCode());
        dest.writeString(getInternalIssue());
        dest.writeString(getFilePdf());
        dest.writeString(getVersion());
    }
}
