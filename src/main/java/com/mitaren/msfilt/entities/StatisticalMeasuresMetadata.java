/*
 * Adds a type, which is combined with the name into the statistics lookup key, and a mode choosing
 * max or min.
 */
package com.mitaren.msfilt.entities;

public class StatisticalMeasuresMetadata extends MeasuresMetadata {


    private String type;
    /**
     * Only the exact string "max" selects the maximum; every other value selects the minimum.
     */
    String mode;

    public StatisticalMeasuresMetadata(String name, String alias, String type, String mode) {
        super(name, alias);
        this.type = type;
        this.mode = mode;

    }

    public String getType() {
        return type;
    }


}
