/*
 * Holds one update's version, date, release notes and per-platform download URLs with checksums as
 * a plain mutable bean. Setters store what they are given and getters return it, with no
 * validation or link between fields.
 */
package fr.valdetia.rhomeo.core.data;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import fr.valdetia.rhomeo.api.Version;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.util.VersionDeserializer;
import fr.valdetia.rhomeo.core.util.VersionSerializer;
import fr.valdetia.rhomeo.core.util.ZonedDateTimeDeserializer;
import fr.valdetia.rhomeo.core.util.ZonedDateTimeSerializer;

import java.net.URL;
import java.time.ZonedDateTime;
import java.util.logging.Level;

/**
 * Update description read and written with Jackson. Each platform has a download URL and a SHA-512
 * checksum string. The serializers on getters apply when writing, and the deserializers on setters
 * apply when reading.
 */
public class UpdateInfo {

    private Version version;
    private ZonedDateTime date;
    /**
     * The array is stored and returned as the same instance, so a caller that changes its elements
     * changes what later getters return.
     */
    private String[] releaseNote;
    /**
     * Each platform pairs a URL with a checksum field; nothing here ties the two together, so
     * either can be set while the other stays null.
     */
    private URL win32;
    private String win32SHA512;
    private URL deb64;
    private String deb64SHA512;
    private URL rpm64;
    private String rpm64SHA512;
    private URL macOS64;
    private String macOS64SHA512;

    /**
     * Only version and date carry custom Jackson handlers; the URL, checksum and release-note
     * properties use Jackson's default conversion.
     */
    @JsonSerialize(using = VersionSerializer.class)
    public Version getVersion() {
        return version;
    }

    @JsonDeserialize(using = VersionDeserializer.class)
    public void setVersion(Version version) {
        this.version = version;
    }

    public URL getWin32() {
        return win32;
    }

    @JsonSerialize(using = ZonedDateTimeSerializer.class)
    public ZonedDateTime getDate() {
        return date;
    }

    @JsonDeserialize(using = ZonedDateTimeDeserializer.class)
    public void setDate(ZonedDateTime date) {
        this.date = date;
    }

    public String[] getReleaseNote() {
        return releaseNote;
    }

    public void setReleaseNote(String[] releaseNote) {
        this.releaseNote = releaseNote;
    }

    /**
     * Logs the URL at WARNING on every call.
     */
    public void setWin32(URL win32) {
        // The field is set before logging, and String.valueOf turns a null URL into the text
        // "null" rather than throwing.
        this.win32 = win32;
        RhomeoCore.LOGGER.log(Level.WARNING, String.valueOf(win32));
    }

    public URL getDeb64() {
        return deb64;
    }

    /**
     * Unlike the win32 setters, the setters for the other platforms do not log.
     */
    public void setDeb64(URL deb64) {
        this.deb64 = deb64;
    }

    public URL getRpm64() {
        return rpm64;
    }

    public void setRpm64(URL rpm64) {
        this.rpm64 = rpm64;
    }

    public URL getMacOS64() {
        return macOS64;
    }

    public void setMacOS64(URL macOS64) {
        this.macOS64 = macOS64;
    }

    public String getWin32SHA512() {
        return win32SHA512;
    }

    /**
     * Logs the checksum at WARNING on every call.
     */
    public void setWin32SHA512(String win32SHA512) {
        this.win32SHA512 = win32SHA512;
        // As in setWin32, a null checksum is logged as "null" after the field is already assigned.
        RhomeoCore.LOGGER.log(Level.WARNING, String.valueOf(win32SHA512));
    }

    public String getDeb64SHA512() {
        return deb64SHA512;
    }

    public void setDeb64SHA512(String deb64SHA512) {
        this.deb64SHA512 = deb64SHA512;
    }

    public String getRpm64SHA512() {
        return rpm64SHA512;
    }

    public void setRpm64SHA512(String rpm64SHA512) {
        this.rpm64SHA512 = rpm64SHA512;
    }

    public String getMacOS64SHA512() {
        return macOS64SHA512;
    }

    public void setMacOS64SHA512(String macOS64SHA512) {
        this.macOS64SHA512 = macOS64SHA512;
    }
}
