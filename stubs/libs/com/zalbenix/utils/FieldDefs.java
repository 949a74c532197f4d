// Stand-in for an unserved package; hands on to com.iabtcf:iabtcf-decoder (com.iabtcf.utils.FieldDefs of the same name).
package com.zalbenix.utils;

import java.lang.reflect.Method;

public enum FieldDefs {
    ; // no caller names a field, so none is listed

    // The served isDynamic() is protected, hence the reflective call.
    boolean isDynamic() {
        try {
            Method isDynamic = com.iabtcf.utils.FieldDefs.class.getDeclaredMethod("isDynamic");
            isDynamic.setAccessible(true);
            return (Boolean) isDynamic.invoke(com.iabtcf.utils.FieldDefs.valueOf(name()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
