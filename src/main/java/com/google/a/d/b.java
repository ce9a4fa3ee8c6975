/*
 * Expects the reader to be positioned at a member name and adjusts its state. For a g reader, it
 * checks for the NAME token, takes the next entry from its iterator, and adds the entry's value
 * and then its key, wrapped in ab, to a. For other readers, it takes the cached peek code in i,
 * computing it when that code is 0. It rewrites 13, 12 and 14 to 9, 8 and 10, and throws
 * IllegalStateException with the position for any other code.
 */
package com.google.a.d;

import com.google.a.ab;
import com.google.gson.internal.reflect.g;
import com.google.a.b.u;

import java.util.Iterator;
import java.util.Map;

final class b extends u {
  @Override public final void a(a in) {
    if (in instanceof g) {
      g tokens = (g) in;
      tokens.a(c.NAME);
      Iterator<?> entries = (Iterator<?>) tokens.g();
      Map.Entry<?, ?> entry = (Map.Entry<?, ?>) entries.next();
      tokens.a.add(entry.getValue());
      tokens.a.add(new ab((String) entry.getKey()));
    } else {
      int p = in.i;
      if (p == 0) {
          p = a.access$200(in);
      }
      if (p == 13) {
          in.i = 9;
          return;
      }
      if (p == 12) {
          in.i = 8;
          return;
      }
      if (p == 14) {
          in.i = 10;
          return;
      }

      throw new IllegalStateException("Expected a name but was " + in.f() + "  at line " + a.access$300(in) + " " + "column" + " " + in.s());
    }
  }
}
