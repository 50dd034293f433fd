/*
 * Room entity for one beacon, keyed by its non-null rfid and holding surfaceId, encryptedString,
 * preEncryptedValueLength and appKey. equals covers all five fields and hashCode hashes the same
 * five, so beacons that are equal in every field share a hash, as HashSet and HashMap require.
 */
package net.pelvevik.android.core.modules;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Objects;

@SuppressWarnings("PMD.DataClass")
@Entity
public final class Beacon {

    /**
     * Room requires a non-null primary key; the constructor does not check it.
     */
    @PrimaryKey
    @NonNull
    private String rfid;
    private String surfaceId;
    private String encryptedString;
    private int preEncryptedValueLength;
    private String appKey;

    /**
     * Room can build rows through this constructor because its parameter names match the field
     * names.
     */
    public Beacon(String rfid, String surfaceId, String encryptedString,
                  int preEncryptedValueLength, String appKey) {
        this.rfid = rfid;
        this.surfaceId = surfaceId;
        this.encryptedString = encryptedString;
        this.preEncryptedValueLength = preEncryptedValueLength;
        this.appKey = appKey;
    }

    public String getEncryptedString() {
        return encryptedString;
    }

    public void setEncryptedString(String encryptedString) {
        this.encryptedString = encryptedString;
    }

    public int getPreEncryptedValueLength() {
        return preEncryptedValueLength;
    }

    public void setPreEncryptedValueLength(int preEncryptedValueLength) {
        this.preEncryptedValueLength = preEncryptedValueLength;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getRfid() {
        return rfid;
    }

    public void setRfid(String rfid) {
        this.rfid = rfid;
    }

    public String getSurfaceId() {
        return surfaceId;
    }

    /**
     * Every field has a setter, so changing one after a Beacon is put in a hash-based collection
     * changes its hash and the entry can no longer be found.
     */
    public void setSurfaceId(String surfaceId) {
        this.surfaceId = surfaceId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Beacon beacon = (Beacon) o;
        // The int is compared with ==, and each string with equals called on this object's field,
        // so a null surfaceId, encryptedString or appKey on this side throws NullPointerException,
        // while a null on the other side gives false.
        return preEncryptedValueLength == beacon.preEncryptedValueLength &&
                rfid.equals(beacon.rfid) &&
                surfaceId.equals(beacon.surfaceId) &&
                encryptedString.equals(beacon.encryptedString) &&
                appKey.equals(beacon.appKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rfid, surfaceId, encryptedString, preEncryptedValueLength, appKey);
    }

}
