package com.mitaren.msfilt.entities;

/**
 * A quality measure of MsFilt: its name and the alias by which the FP criteria expressions name it.
 */
public class MeasuresMetadata {

    /**
     * Both fields are set only by the constructor, which makes each instance read-only.
     */
    private String name;
    private String alias;

    public MeasuresMetadata(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }
}
