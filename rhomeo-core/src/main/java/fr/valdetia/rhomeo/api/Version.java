package fr.valdetia.rhomeo.api;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.sis.util.logging.Logging;

/**
 * A tool to manage version numbers.
 */
public class Version implements Comparable<Version> {

    private static final Logger LOGGER = Logging.getLogger("fr.valdetia.core");

    final String stringVersion;
    final int[] version;

    /**
     * Each run of digits becomes one number, and anything else separates numbers or, before the
     * first one, is ignored. For example, "1.2-SNAPSHOT" and "v1.2" give [1, 2]. A run too large for an int fails parsing and leaves the array
     * empty, so comparisons fall back to the raw string.
     */
    public Version(String inputVersion) {
        stringVersion = inputVersion == null ? "" : inputVersion;
        String[] splitted = stringVersion.replaceFirst("^[^\\d]+", "").split("[^\\d]+");
        if (splitted.length < 1) {
            version = new int[0];
        } else {
            int[] tmpVersion = new int[splitted.length];
            try {
                for (int i = 0; i < splitted.length; i++) {
                    tmpVersion[i] = Integer.parseInt(splitted[i]);
                }
            } catch(NumberFormatException e) {
                LOGGER.log(Level.WARNING, "Input version cannot be split as a suite of numbers : " + inputVersion, e);
                tmpVersion = new int[0];
            }
            version = tmpVersion;
        }

    }

    @Override
    public int compareTo(Version o) {
        // A null argument counts as greater, so non-null versions sort before it.
        if (o == null) {
            return -1;
        }
        // If either side has no numbers, the raw strings are compared.
        if (version.length >= 1 && o.version.length >= 1) {
            int maxIndex = Math.min(version.length, o.version.length);
            for (int i = 0; i < maxIndex; i++) {
                // Parsed values are never negative, since only digit runs are read, so this
                // subtraction cannot overflow.
                int comparison = version[i] - o.version[i];
                if (comparison != 0) {
                    return comparison;
                }
            }
            // When one version is a prefix of the other, the longer one is greater: "1.2" is less
            // than "1.2.0". Text between numbers is ignored, so "1.2" equals "1-2".
            return version.length - o.version.length;
        } else {
            // Fallback to basic string compare method
            return stringVersion.compareTo(o.stringVersion);
        }
    }

    @Override
    public String toString() {
        return stringVersion;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Version) {
            return compareTo((Version)obj) == 0;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Versions that compare equal on numbers have the same array hash even when their text
        // differs, which keeps hashCode consistent with equals.
        if (version.length >= 1) {
            // Default case
            return Arrays.hashCode(version);
        } else {
            // Fallback to string hash, matching the string comparison
            return stringVersion.hashCode();
        }
    }


    
}
