/*
 * Converts java.sql.Time values to and from text in the 12-hour "hh:mm:ss a" pattern with an AM/PM
 * marker, using one shared SimpleDateFormat with the default locale. Both directions are
 * synchronized because SimpleDateFormat keeps mutable state and must not be shared across threads
 * unguarded. A null value is written as null, and a NULL token is consumed and read as null.
 */
package com.google.a.b.a;

import java.io.IOException;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class v extends com.google.a.ak {
    public static final com.google.a.al a = new w();
    private final DateFormat b = new SimpleDateFormat("hh:mm:ss a");

    private synchronized void a(com.google.a.d.d out, Time value) throws IOException {
        out.b(value == null ? null : b.format(value));
    }

    private synchronized Time b(com.google.a.d.a in) {
        Time time = null;
        if (in.f() == com.google.a.d.c.NULL) {
            in.k();
        } else {
            try {
                Date date = b.parse(in.i());
                // The parsed java.util.Date's milliseconds build the Time; unparseable text raises
                // com.google.a.ae wrapping the ParseException.
                time = new Time(date.getTime());
            } catch (ParseException e) {
                throw new com.google.a.ae(e);
            }
        }
        return time;
    }

    @Override
    public final Object a(com.google.a.d.a in) {
        return b(in);
    }

    @Override
    public final void a(com.google.a.d.d out, Object value) throws IOException {
        a(out, (Time) value);
    }
}
