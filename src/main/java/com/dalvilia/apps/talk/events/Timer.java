/*
 * Mutable holder for a millisecond interval and two flags; the two-argument constructor always
 * leaves enabled false, while the no-argument one sets enabled and running true.
 */
package com.dalvilia.apps.talk.events;

public final class Timer {
  public long intervalMillis;
  public boolean enabled;
  public boolean running;

  public Timer(long interval, boolean running) {
    this.enabled = false;
    this.intervalMillis = interval;
    this.running = running;
  }

  public Timer() {
    this.intervalMillis = 0;
    this.running = true;
    this.enabled = true;
  }
}
