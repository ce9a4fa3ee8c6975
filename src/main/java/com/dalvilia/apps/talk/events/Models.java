/*
 * Declares an empty final class with no fields or methods, so it carries no state.
 */
package com.dalvilia.apps.talk.events;

public final class Models {
}
