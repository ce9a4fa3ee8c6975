package com.google.a.b.a;

import java.io.IOException;
import java.util.Map;

public final class r<T> extends com.google.a.ak<T> {
    private final com.google.a.b.ae<T>   a;
    private final Map<String, s>        b;

    private r(com.google.a.b.ae<T>   valueCreator,
              Map<String, s>        boundFields) {
        this.a = valueCreator;
        this.b = boundFields;
    }

    // Package-visible entry point used by the factory
    r(com.google.a.b.ae valueCreator, Map boundFields, byte ignored) {
        this(valueCreator, boundFields);
    }

    @Override
    public final T a(com.google.a.d.a reader) {
        T instance = null;

        if(reader.f() == com.google.a.d.c.NULL) {
            reader.k();
        } else {
            instance = a.a();

            try {
                reader.c();
                while(reader.e()) {
                    String name = reader.h();
                    s field = b.get(name);
                    if(field == null || !field.i) {
                        reader.o();
                    } else {
                        field.a(reader, instance);
                    }
                }
            } catch(IllegalStateException e) {
                throw new com.google.a.ae(e);
            } catch(IllegalAccessException e) {
                throw new AssertionError(e);
            }
            reader.d();
        }

        return instance;
    }

    @Override
    public final void a(com.google.a.d.d writer, T value) throws IOException {
        if(value == null) {
            writer.e();
        } else {
            writer.c();
            try {
                for(s boundField : b.values()) {
                    if(boundField.h) {
                        writer.a(boundField.g);
                        boundField.a(writer, value);
                    }
                }
            } catch(IllegalAccessException e) {
                throw new AssertionError();
            }
            writer.d();
        }
    }
}
