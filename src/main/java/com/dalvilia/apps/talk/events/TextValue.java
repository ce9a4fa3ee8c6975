/*
 * Mutable wrapper around one string; the no-argument constructor sets it to empty rather than
 * null.
 */
package com.dalvilia.apps.talk.events;

public final class TextValue {
  public String value;

  public TextValue(String value) {
    this.value = value;
  }

  public TextValue() {
    this.value = "";
  }
}
