package com.mitaren.msfilt.entities;

public class RankingMetadata extends MeasuresMetadata {


    double weight;

    public String rawInfoTitleSuffix = "";
    public boolean hasRaw = true; //can we show raw?

    public RankingMetadata(String name, String className, double weight) {
        super(name, className);
        this.weight = weight;

    }


}
