/*
 * Holds three minimum version numbers, for iOS, Android and general use, as doubles with plain
 * getters and setters. MainActivity builds one with Gson from the version response. Gson fills
 * only the fields whose names match the JSON keys exactly.
 */
package com.calrodex.mobil;

public class Version {

    private double MinVerIOS;
    private double MinVerAndroid;
    private double MinVerGeneral;

    public Version(double minVerIOS, double minVerAndroid, double minVerGeneral) {
        this.MinVerIOS = minVerIOS;
        this.MinVerAndroid = minVerAndroid;
        this.MinVerGeneral = minVerGeneral;
    }

    public double getMinVerIOS() {
        return MinVerIOS;
    }

    public void setMinVerIOS(double minVerIOS) {
        this.MinVerIOS = minVerIOS;
    }

    public double getMinVerAndroid() {
        return MinVerAndroid;
    }

    public void setMinVerAndroid(double minVerAndroid) {
        this.MinVerAndroid = minVerAndroid;
    }

    public double getMinVerGeneral() {
        return MinVerGeneral;
    }

    public void setMinVerGeneral(double minVerGeneral) {
        this.MinVerGeneral = minVerGeneral;
    }
}
