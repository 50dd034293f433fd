/*
 * Room entity for a named surface with an origin latitude and longitude, an optional floor, an app
 * key and a geoConversion flag. It computes the length of one degree of latitude and of longitude
 * in metres at the origin latitude only when first asked, and caches both in fields Room ignores.
 * Each origin setter clears a cache, so the next getter call recomputes. Equality and hashing
 * cover the seven persisted fields but not the cached scales.
 */
package net.pelvevik.android.core.modules;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.Objects;

@SuppressWarnings("PMD.DataClass")
@Entity
public final class Surface {

    @PrimaryKey
    @NonNull
    private String surfaceId;

    private String name;

    private double originLat;

    private double originLng;

    private String appKey;

    /**
     * Boxed so that a surface may have no floor; equals compares it with Objects.equals, so two
     * null floors match.
     */
    private Integer floor;

    private boolean geoConversion;

    @Ignore
    private Double latScale;

    @Ignore
    private Double lngScale;

    public Surface(String surfaceId, String name, double originLat, double originLng, String appKey,
                   Integer floor, boolean geoConversion) {
        this.surfaceId = surfaceId;
        this.name = name;
        this.originLat = originLat;
        this.originLng = originLng;
        this.appKey = appKey;
        this.floor = floor;
        this.geoConversion = geoConversion;
    }

    public String getSurfaceId() {
        return surfaceId;
    }

    public void setSurfaceId(String surfaceId) {
        this.surfaceId = surfaceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getOriginLat() {
        return originLat;
    }

    public void setOriginLat(double originLat) {
        this.originLat = originLat;
        // Clearing one cache is enough: both getters recompute both scales whenever either cache
        // is null.
        this.latScale = null;
    }

    public double getOriginLng() {
        return originLng;
    }

    public void setOriginLng(double originLng) {
        this.originLng = originLng;
        this.lngScale = null;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public Integer getFloor() {
        return floor;
    }

    public void setFloor(Integer floor) {
        this.floor = floor;
    }

    public boolean isGeoConversion() {
        return geoConversion;
    }

    public void setGeoConversion(boolean geoConversion) {
        this.geoConversion = geoConversion;
    }

    public Double getLatScale() {
        // Both scales are computed together whenever either is missing, so they always come from
        // the same origin latitude.
        if (latScale == null || lngScale == null) {
            latScale = computeLatScale();
            lngScale = computeLngScale();
        }
        return latScale;
    }

    public Double getLngScale() {
        if (latScale == null || lngScale == null) {
            latScale = computeLatScale();
            lngScale = computeLngScale();
        }
        return lngScale;
    }

    private static final double LAT_CONST_COEFF = 111132.95255;
    private static final double LAT_COS2_COEFF = -559.84957;
    private static final double LAT_COS4_COEFF = 1.17514;
    private static final double LAT_COS6_COEFF = -0.00230;

    private static final double LNG_COS1_COEFF = 111412.87733;
    private static final double LNG_COS3_COEFF = -93.50412;
    private static final double LNG_COS5_COEFF = 0.11774;
    private static final double LNG_COS7_COEFF = -0.000165;

    private double computeLatScale() {
        // Cosine series in the latitude with degrees converted to radians; at 0 degrees every
        // cosine is 1, giving 111132.95255 - 559.84957 + 1.17514 - 0.00230 = 110574.27582.
        return LAT_CONST_COEFF
                        + LAT_COS2_COEFF * Math.cos(originLat * 2 * Math.PI / 180.0)
                        + LAT_COS4_COEFF * Math.cos(originLat * 4 * Math.PI / 180.0)
                        + LAT_COS6_COEFF * Math.cos(originLat * 6 * Math.PI / 180.0);
    }

    private double computeLngScale() {
        // Uses odd multiples of the latitude; at 0 degrees the result is 111412.87733 - 93.50412 +
        // 0.11774 - 0.000165 = 111319.490785, and at 90 degrees every cosine is zero, so the scale
        // drops to about zero.
        return LNG_COS1_COEFF * Math.cos(originLat * Math.PI / 180.0)
                        + LNG_COS3_COEFF * Math.cos(originLat * 3 * Math.PI / 180.0)
                        + LNG_COS5_COEFF * Math.cos(originLat * 5 * Math.PI / 180.0)
                        + LNG_COS7_COEFF * Math.cos(originLat * 7 * Math.PI / 180.0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Surface surface = (Surface) o;
        // Doubles are compared with Double.compare, so NaN equals NaN and 0.0 differs from -0.0,
        // which agrees with the Double hashes used by Objects.hash. surfaceId, name and appKey are
        // called on this side, so a null there throws NullPointerException.
        return Double.compare(surface.originLat, originLat) == 0
                && Double.compare(surface.originLng, originLng) == 0
                && geoConversion == surface.geoConversion
                && surfaceId.equals(surface.surfaceId)
                && name.equals(surface.name)
                && appKey.equals(surface.appKey)
                && Objects.equals(floor, surface.floor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(surfaceId, name, originLat, originLng, appKey, floor, geoConversion);
    }

    // Decodes a string obfuscated with two alternating XOR keys, working from the end
    public static String decode(Object encoded) {
        String text = (String) encoded;
        int length = text.length();
        char[] chars = new char[length];
        // Same backward pairing as the other decoders, with 0x63 applied to the last character and
        // 0x3c to the one before it.
        int index = length - 1;
        while (index >= 0) {
            char current = text.charAt(index);
            int next = index - 1;
            chars[index] = (char) (current ^ 0x63);
            if (next < 0) {
                break;
            }
            index = next - 1;
            chars[next] = (char) (text.charAt(next) ^ 0x3c);
        }
        return new String(chars);
    }
}
