/*
 * Holds one integer that can only be compared for equality; PttSocket posts one carrying an event
 * number on the event bus.
 */
package com.dalvilia.apps.talk.events.ptt;

public final class Ticket {
  private int number;

  public Ticket(int number) {
    this.number = number;
  }

  public final boolean matches(int number) {
    return this.number == number;
  }
}
