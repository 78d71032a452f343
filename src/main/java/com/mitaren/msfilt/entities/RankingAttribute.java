/*
 * Pairs a ranking metadata entry with a numeric value and an optional display string that stays
 * empty unless setRawInfo is called.
 */
package com.mitaren.msfilt.entities;

public class RankingAttribute {


    private RankingMetadata metadata;
    /**
     * May be NaN, and PeptideDetails handles that case on its own in scoring and classification.
     */
    private double value;
    private String rawInfo = "";

    public RankingAttribute(RankingMetadata metaData, double qualityValue) {
        this.metadata = metaData;
        this.value = qualityValue;
    }

    public double getValue() {
        return value;
    }


    public RankingMetadata getMetadata() {
        return metadata;
    }


    public String getRawInfo() {
        return rawInfo;
    }

    public void setRawInfo(String rawInfo) {
        this.rawInfo = rawInfo;
    }


}
