/*
 * Holds the entity's profile: which features are on, the position reporting intervals and the man
 * down setup. Only getters exist, so its values come from the /register answer that
 * RegisterMessage wraps.
 */
package com.dalvilia.apps.talk.messages;

import com.dalvilia.apps.talk.domain.ManDownInterval;
import com.dalvilia.apps.talk.domain.ManDownSmsDestination;

import java.util.List;

/**
 * What the entity allows the user and how man down and position reporting are set up. The SMS
 * text may hold %user%, %date%, %latitude%, %longitude% and %accuracy%.
 */
public class Profile {

    private String entityDescription;
    private boolean pttEnabled;
    private boolean manDownEnabled;
    private boolean positionEnabled;
    private int positionDistanceInterval;
    private int positionTimeInterval;
    /**
     * With no initializer, either list stays null unless it is filled in, so readers must allow
     * for null as well as empty.
     */
    private List<ManDownInterval> manDownIntervals;
    /**
     * The placeholders named in the class comment are kept as they are; this class does no
     * replacing, so whoever sends the SMS must substitute them.
     */
    private String manDownSmsContent;
    private List<ManDownSmsDestination> manDownSmsDestinations;

    public String getEntityDescription() {
        return entityDescription;
    }

    public boolean isPttEnabled() {
        return pttEnabled;
    }

    public boolean isManDownEnabled() {
        return manDownEnabled;
    }

    public boolean isPositionEnabled() {
        return positionEnabled;
    }

    public int getPositionDistanceInterval() {
        return positionDistanceInterval;
    }

    public int getPositionTimeInterval() {
        return positionTimeInterval;
    }

    public List<ManDownInterval> getManDownIntervals() {
        return manDownIntervals;
    }

    public String getManDownSmsContent() {
        return manDownSmsContent;
    }

    public List<ManDownSmsDestination> getManDownSmsDestinations() {
        return manDownSmsDestinations;
    }
}
