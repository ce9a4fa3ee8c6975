/*
 * Holds a talk group's id, name and color as plain mutable fields, each read and written through
 * its own getter and setter with no checks.
 */
package com.dalvilia.apps.talk.domain;

/**
 * A talk group; color is "#rrggbb".
 */
public class Group {

    /**
     * An Integer, not an int, so it stays null until set.
     */
    private Integer id;
    private String name;
    private String color;

    public String getColor() {
        return color;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

}
