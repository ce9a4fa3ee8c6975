/*
 * Converts java.sql.Date values to and from text in the "MMM d, yyyy" pattern, using one shared
 * SimpleDateFormat with the default locale and time zone. Both directions are synchronized because
 * SimpleDateFormat keeps mutable state and must not be used by two threads at once. A null value
 * is written as null, and a NULL token is consumed and read as null.
 */
package com.google.a.b.a;

import java.io.IOException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public final class t extends com.google.a.ak {
    public static final com.google.a.al a = new u();
    private final DateFormat b = new SimpleDateFormat("MMM d, yyyy");

    private synchronized void a(com.google.a.d.d out, Date value) throws IOException {
        out.b(value == null ? null : b.format(value));
    }

    private synchronized Date b(com.google.a.d.a in) {
        Date date = null;
        if (in.f() == com.google.a.d.c.NULL) {
            in.k();
        } else {
            try {
                // Parsing yields a java.util.Date whose milliseconds build the java.sql.Date;
                // unparseable text raises com.google.a.ae wrapping the ParseException.
                long utilDate = b.parse(in.i()).getTime();
                date = new Date(utilDate);
            } catch (ParseException e) {
                throw new com.google.a.ae(e);
            }
        }
        return date;
    }

    @Override
    public final Object a(com.google.a.d.a in) {
        return b(in);
    }

    @Override
    public final void a(com.google.a.d.d out, Object value) throws IOException {
        a(out, (Date) value);
    }
}
