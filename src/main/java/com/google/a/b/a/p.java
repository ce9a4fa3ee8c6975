/*
 * Builds a reflective adapter for any non-primitive type by pairing a value creator from a_3 with
 * a map of bound fields, returned as an r. The map is filled by walking the declared fields of the
 * class and then of each generic superclass up to Object. For each field it decides separately
 * whether that field takes part in writing and in reading. A field's name comes from a naming
 * annotation or from b_3, two fields mapped to one name raise an error, and every inclusion rule
 * is read from c.
 */
package com.google.a.b.a;

import com.google.a.b_2;
import com.google.a.c_2;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class p
        implements com.google.a.al {

    private final com.google.a.b.f      a_3;
    private final com.google.a.j        b_3;
    private final com.google.a.b.s      c;

    public p(com.google.a.b.f constructorConstructor,
             com.google.a.j   fieldNamingPolicy,
             com.google.a.b.s excluder) {
        this.a_3 = constructorConstructor;
        this.b_3 = fieldNamingPolicy;
        this.c   = excluder;
    }

    /**
     * Interfaces get an empty map. Subclass fields are inserted before superclass fields, and the
     * LinkedHashMap keeps that order for writing. A name reused anywhere in the chain, say a field
     * id in both a class and its parent, throws IllegalArgumentException naming the declared type.
     */
    private Map<String, s> a(com.google.a.k     context,
                             com.google.a.c.a<?> type,
                             Class<?>           raw) {
        Map<String, s> result = new LinkedHashMap<String, s>();
        if(!raw.isInterface()) {
            Type declaredType = type.b_3;
            com.google.a.c.a fieldType = type;
            while(raw != Object.class) {
                Field[] fields = raw.getDeclaredFields();
                for(Field field : fields) {
                    final boolean serialize = a(field, true);
                    final boolean deserialize = a(field, false);
                    if(serialize || deserialize) {
                        // Opens private fields to reflection so the bound fields can read and set
                        // them.
                        field.setAccessible(true);
                        // Resolves type variables against the current, already resolved type, so a
                        // field declared as T in a generic parent gets the subclass's type
                        // argument.
                        Type fieldGenericType = com.google.a.b.b.a(fieldType.b_3, raw, field.getGenericType());
                        com.google.a.a.b annotation = field.getAnnotation(com.google.a.a.b.class);
                        // The annotation's a() value overrides the name that b_3 derives from the
                        // field.
                        String name = annotation == null ? b_3.a(field) : annotation.a();
                        com.google.a.c.a fieldTypeToken = com.google.a.c.a.a(fieldGenericType);
                        boolean isPrimitive = com.google.a.b.af.a((Type) fieldTypeToken.a);
                        s boundField = new q(this, name, serialize, deserialize, context, fieldTypeToken, field, isPrimitive);
                        s previous = result.put(boundField.g, boundField);
                        if(previous != null) {
                            throw new IllegalArgumentException(declaredType + " declares multiple JSON fields named " + previous.g);
                        }
                    }
                }
                // Moves up using the resolved generic superclass, so type arguments carry into the
                // parent's fields.
                fieldType = com.google.a.c.a.a(com.google.a.b.b.a(fieldType.b_3, raw, raw.getGenericSuperclass()));
                raw = fieldType.a;
            }
        }
        return result;
    }

    /**
     * Returns false at the first rule that excludes the field for the given direction; only a
     * field that passes every check is bound.
     */
    private boolean a(Field f, boolean serialize) {
        if(c.a(f.getType(), serialize)) {
            return false;
        }
        com.google.a.b.s excluder = c;
        // A field is dropped when any of its modifier bits is in the mask c.c; for instance, a
        // mask holding the transient bit drops every transient field.
        if((excluder.c & f.getModifiers()) != 0) {
            return false;
        }
        // This annotation check runs only when c.b is not -1.0.
        if(excluder.b != -1.0 && !excluder.a(f.getAnnotation(com.google.a.a.c.class),
                f.getAnnotation(com.google.a.a.d.class))) {
            return false;
        }
        if(f.isSynthetic()) {
            return false;
        }
        // When c.e is set, a field needs the a.a annotation, and that annotation's a() flag for
        // writing or b() flag for reading must be true.
        if(excluder.e) {
            com.google.a.a.a expose = f.getAnnotation(com.google.a.a.a.class);
            if(expose == null || (serialize ? !expose.a() : !expose.b())) {
                return false;
            }
        }
        if(!excluder.d && com.google.a.b.s.b(f.getType())) {
            return false;
        }
        if(com.google.a.b.s.a(f.getType())) {
            return false;
        }
        // Writing consults list f and reading consults list g; the first strategy that returns
        // true excludes the field.
        List<b_2> strategies = serialize ? excluder.f : excluder.g;
        if(!strategies.isEmpty()) {
            new c_2(f);
            for(b_2 strategy : strategies) {
                if(strategy.a()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public final <T> com.google.a.ak<T> a(com.google.a.k context, com.google.a.c.a<T> type) {
        Class<? super T> raw = type.a;

        // Only primitive classes such as int.class fail this test, and this factory returns null
        // for them.
        if(!Object.class.isAssignableFrom(raw)) {
            return null; // it's a primitive!
        } else {
            com.google.a.b.ae<T> constructor = a_3.a(type);
            // The byte argument selects r's package-visible constructor.
            return new r<T>(constructor, a(context, type, raw), (byte) 0);
        }
    }
}
