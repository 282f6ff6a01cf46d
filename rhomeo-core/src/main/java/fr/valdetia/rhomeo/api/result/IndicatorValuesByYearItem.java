package fr.valdetia.rhomeo.api.result;

import java.util.HashMap;
import java.util.Map;

/**
 * This object represents a series of values for a specific year. This is used
 * to set data in a dashboard table view.
 * It contains a map with :<br/>
 *  - keys which are the indicator names<br/>
 *  - values which represents the published indicator value
 *
 * @see PublishedValue
 *
 */
public class IndicatorValuesByYearItem implements Comparable<IndicatorValuesByYearItem>{

    private final int year;
    /**
     * Keyed by indicator name. Adding a value again under the same name replaces the earlier
     * entry.
     */
    private final Map<String, PublishedValue> indicatorValues = new HashMap<>();

    /**
     * This object holds an indicator value and whether it is published.
     *
     */
    public static final class PublishedValue {
        private Double value;
        private boolean published;

        /**
         * Package-private, so code outside this package can only create values through
         * addValueForIndicator.
         */
        PublishedValue(Double value, boolean published) {
            this.value = value;
            this.published = published;
        }

        public Double getValue() {
            return value;
        }

        public boolean isPublished() {
            return published;
        }

        /**
         * Only the flag can change. The value stays as created.
         */
        public void setPublished(boolean published) {
            this.published = published;
        }
    }
    
    /**
     * 
     * @param year the year of this series of values
     */
    public IndicatorValuesByYearItem(int year) {
        this.year = year;
    }
    
    public int getYear() {
        return year;
    }

    public PublishedValue getValueForIndicator(String indicator) {
        return indicatorValues.get(indicator);
    }

    public void addValueForIndicator(String indicator, Double value, boolean published) {
        this.indicatorValues.put(indicator, new PublishedValue(value, published));
    }
    
    @Override
    public int compareTo(IndicatorValuesByYearItem o) {
        if(o == null) {
            return -1;
        }
        // Ascending by year: a 2015 item sorts before a 2016 item and equal years give 0.
        return year < o.getYear() ?
                -1
                :
                year == o.getYear() ?
                0
                :
                1;
    }

    /**
     * Return null if no value exists for the given indicator, else return
     * whether the value is published.
     * @param indicatorName name of the indicator
     * @return may be {@code null}
     */
    public Boolean isPublished(String indicatorName) {
        PublishedValue pubVal = indicatorValues.get(indicatorName);
        if (pubVal == null) {
            return null;
        }
        return pubVal.published;
    }
}
