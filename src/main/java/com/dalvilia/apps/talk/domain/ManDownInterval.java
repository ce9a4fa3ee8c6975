/*
 * Pairs a numeric interval with a text description. The fields are public and are also exposed
 * through getters and setters.
 */
package com.dalvilia.apps.talk.domain;

public class ManDownInterval {

    public String description;
    public long interval;

    /**
     * Leaves interval at 0 and description null until the setters run.
     */
    public ManDownInterval() {
    }

    public ManDownInterval(long interval, String description) {
        this.interval = interval;
        this.description = description;
    }
    
    public String getDescription() {
        return description;
    }

    public long getInterval() {
        return interval;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }
}
