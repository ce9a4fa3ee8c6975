/*
 * Holds a single phone number, stored as a long, with a getter and setter.
 */
package com.dalvilia.apps.talk.domain;

public class ManDownSmsDestination {
    
    public long number;

    public long getNumber() {
        return number;
    }

    public void setNumber(long number) {
        this.number = number;
    }
}
