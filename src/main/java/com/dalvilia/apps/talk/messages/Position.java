/*
 * Holds one location fix as mutable fields, with coordinates as doubles and speed and accuracy as
 * floats.
 */
package com.dalvilia.apps.talk.messages;

/**
 * A location fix as posted to /location/.
 */
public class Position {

    /**
     * Both coordinates stay 0.0 until their setters are called, since the fields have no
     * initializers.
     */
    private double latitude;
    private double longitude;
    private float speed;
    private float accuracy;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }
}
