/*
 * Declares no members; it only extends the generic parent, parameterized with itself.
 */
package com.google.android.gms.b.a.a;

public interface a
  extends com.google.android.gms.common.a.a<a>
{}
