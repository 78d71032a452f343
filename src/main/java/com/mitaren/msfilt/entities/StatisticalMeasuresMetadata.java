package com.mitaren.msfilt.entities;

public class StatisticalMeasuresMetadata extends MeasuresMetadata {


    private String type;
    String mode;

    public StatisticalMeasuresMetadata(String name, String className, String type, String mode) {
        super(name, className);
        this.type = type;
        this.mode = mode;

    }

    public String getType() {
        return type;
    }


}
