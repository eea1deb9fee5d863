package com.pridarix.jci;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps the @BitField fields of an object onto a packed byte buffer. The fields are collected from
 * the object's runtime class up to JciMeta, subclass fields first: writeFields therefore writes a
 * superclass field last, so a bit a subclass maps again (BC07.USR34 re-declares bits of
 * JciDevice.USR34) takes the value set through the superclass field.
 */
class JciMeta {

    /** Name of the mapped class, for logging. */
    final String meta_name;
    /** The mapped fields, subclass fields before superclass fields. */
    final List<BitFieldMeta> fields = new ArrayList<BitFieldMeta>();

    JciMeta(Class<?> c) {
        meta_name = c.getSimpleName();
        for (Class<?> k = getClass(); k != null && k != JciMeta.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                BitField bitField = f.getAnnotation(BitField.class);
                if (bitField != null && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    fields.add(new BitFieldMeta(f, bitField));
                }
            }
        }
    }

    /** Sets every mapped field from data; a null buffer leaves them as they are. */
    void readFields(byte[] data) {
        if (data != null) {
            for (BitFieldMeta f : fields) {
                f.getValue(data, this);
            }
        }
    }

    /** Writes every mapped field into data; bits no field maps keep their value. */
    void writeFields(byte[] data) {
        if (data != null) {
            for (BitFieldMeta f : fields) {
                f.setValue(data, this);
            }
        }
    }
}
