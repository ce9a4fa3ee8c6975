/*
 * Plain mutable holder that pairs a username and a group with an online flag.
 */
package com.dalvilia.apps.talk.events;

public final class Presence {
  public String username;
  public String group;
  public boolean online;
}
