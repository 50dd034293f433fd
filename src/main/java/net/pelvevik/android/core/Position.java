/*
 * Room entity for one position estimate, keyed by time and sequence together, so two estimates
 * with the same time need different sequence numbers. Time, x, y, surface id, calculation time and
 * sequence are fixed when it is built, while floor, latitude and longitude are set afterwards.
 * getSequenceNumber returns the sequence, which Core.sendStored matches against the cloud's
 * acknowledgements.
 */
package net.pelvevik.android.core;

import androidx.room.Entity;

/**
 * A position estimated by a module, in metres on a surface, with its floor and latitude and
 * longitude where the surface gives them.
 */
@Entity(primaryKeys = {"time", "sequence"})
public final class Position implements Sequenced {

    private final long time;
    private final double x;
    private final double y;
    private final String surfaceId;
    private final long calculationTime;
    private final int sequence;
    // An Integer so that a missing floor stays null; toString writes it as an empty field.
    private Integer floor;
    // lat and lng stay 0.0 until their setters are called.
    private double lat;
    private double lng;

    public Position(long time, double x, double y, String surfaceId, long calculationTime, int sequence) {
        this.time = time;
        this.x = x;
        this.y = y;
        this.surfaceId = surfaceId;
        this.calculationTime = calculationTime;
        this.sequence = sequence;
    }

    public long getTime() {
        return time;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public String getSurfaceId() {
        return surfaceId;
    }

    public long getCalculationTime() {
        return calculationTime;
    }

    public int getSequence() {
        return sequence;
    }

    public Integer getFloor() {
        return floor;
    }

    public void setFloor(Integer floor) {
        this.floor = floor;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    @Override
    public int getSequenceNumber() {
        return sequence;
    }

    @Override
    public String toString() {
        // For example, time 1000 at (1.5, 2.0) on "hall" with no floor, calculation time 5 and
        // sequence 3 gives "1000,1.5,2.0,hall,,0.0,0.0,5,3".
        return time + "," + x + "," + y + "," + surfaceId + "," + (floor == null ? "" : floor) + ","
                + lat + "," + lng + "," + calculationTime + "," + sequence;
    }
}
