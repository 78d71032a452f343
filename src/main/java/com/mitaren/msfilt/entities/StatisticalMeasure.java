/*
 * Holds a statistical measure's value next to its metadata; the value is NaN when no statistics
 * existed for its key.
 */
package com.mitaren.msfilt.entities;

public class StatisticalMeasure {

    StatisticalMeasuresMetadata metadata;
    private double value;


    public StatisticalMeasure(StatisticalMeasuresMetadata metaData, double qualityValue) {
        this.metadata = metaData;
        this.value = qualityValue;
    }

    public double getValue() {
        return value;
    }


}
