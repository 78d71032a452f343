package com.mitaren.msfilt.entities;

/**
 * A quality measure of MsFilt: its name and the alias (the class name) by which the FP criteria expressions name it.
 */
public class MeasuresMetadata {

    private String name;
    private String className;

    public MeasuresMetadata(String name, String className) {
        this.name = name;
        this.className = className;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return className;
    }
}
