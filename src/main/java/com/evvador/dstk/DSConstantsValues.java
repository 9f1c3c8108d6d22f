package com.evvador.dstk;

import java.lang.reflect.Field;
import java.util.Hashtable;

/**
 * Maps the name of each String constant of DSConstants to its value, e.g. "AES128_CBC" to
 * "2.16.840.1.101.3.4.1.2".
 */
public class DSConstantsValues extends Hashtable {
    private static final long serialVersionUID = 20070203L;

    private static DSConstantsValues instance;

    public static synchronized DSConstantsValues getInstance() {
        if (instance == null) {
            instance = new DSConstantsValues();
            Field[] fields = DSConstants.class.getFields();
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].getType() == String.class) {
                    try {
                        instance.put(fields[i].getName(), fields[i].get(null));
                    } catch (IllegalAccessException e) {
                        // Interface fields are public.
                    }
                }
            }
        }
        return instance;
    }
}
