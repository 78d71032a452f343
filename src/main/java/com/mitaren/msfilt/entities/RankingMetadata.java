/*
 * Describes one ranking attribute: its weight multiplies the attribute value in
 * PeptideDetails.getScore.
 */
package com.mitaren.msfilt.entities;

public class RankingMetadata extends MeasuresMetadata {


    double weight;

    /**
     * Both display fields are overwritten by PeptideDetails.fillRankingAttributes.
     */
    public String rawInfoTitleSuffix = "";
    public boolean hasRaw = true; //can we show raw?

    public RankingMetadata(String name, String alias, double weight) {
        super(name, alias);
        this.weight = weight;

    }


}
