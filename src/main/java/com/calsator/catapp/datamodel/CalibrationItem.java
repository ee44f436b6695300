/*
 * Simple holder of one certificate's display values. The constructor sets only the certificate
 * number and the device, and the other public fields stay null until they are assigned directly.
 */
package com.calsator.catapp.datamodel;

public class CalibrationItem {

    public String applicant;
    public String certificateNumber;
    public String device;
    public String serialNumber;
    public String certificateType;
    public String issueDate;

    public CalibrationItem(String certificateNumber, String device) {
        this.certificateNumber = certificateNumber;
        this.device = device;
    }
}
