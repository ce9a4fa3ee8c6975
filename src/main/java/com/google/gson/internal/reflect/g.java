/*
 * Declares no members; it only extends the generic parent, parameterized with itself.
 */
package com.google.gson.internal.reflect;

public interface g
  extends com.google.android.gms.common.a.a<g>
{}
