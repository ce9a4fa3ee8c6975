/*
 * Rejects java.lang.Class values in both directions. A NULL token is consumed and read as null,
 * and a null value is written as null. Any other token, or any non-null Class, throws
 * UnsupportedOperationException naming the missing adapter.
 */
package com.google.a.b.a;

import java.io.IOException;

final class z extends com.google.a.ak {

    @Override
    public final Object a(com.google.a.d.a reader) {
        if(reader.f() != com.google.a.d.c.NULL) {
            throw new UnsupportedOperationException("Attempted to deserialize a java.lang.Class. Forgot to register a type adapter?");
        }
        reader.k();
        return null;
    }

    @Override
    public final void a(com.google.a.d.d writer, Object value) throws IOException {
        Class clazz = (Class) value;
        if(clazz != null) {
            throw new UnsupportedOperationException("Attempted to serialize java.lang.Class: " + clazz.getName() + ". Forgot to register a type adapter?");
        }
        writer.e();
    }

}
