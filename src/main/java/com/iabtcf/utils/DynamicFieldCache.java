/*
 * Reads integer fields through caller-supplied functions over one shared BitReader, and caches the
 * results only for fields marked dynamic. The two public methods share this logic but keep
 * separate maps, so one field can hold a different cached value under each method.
 */
package com.iabtcf.utils;

import java.util.EnumMap;
import java.util.function.Function;

class DynamicFieldCache {

    private final BitReader bitReader;
    private final EnumMap<FieldDefs, Integer> primaryCache = new EnumMap<>(FieldDefs.class);
    private final EnumMap<FieldDefs, Integer> secondaryCache = new EnumMap<>(FieldDefs.class);

    public DynamicFieldCache(BitReader bitReader) {
        this.bitReader = bitReader;
    }

    // Values of dynamic fields are computed once and cached; other fields are read every time
    private Integer readWithCache(
            FieldDefs fieldDef, EnumMap<FieldDefs, Integer> cache, Function<BitReader, Integer> supplier) {
        if (!fieldDef.isDynamic()) {
            return supplier.apply(bitReader);
        }

        Integer value;
        // After the first read, a cached value is returned without calling the supplier again. A
        // null result is stored but looks like a miss, so it is read anew on the next call.
        if ((value = cache.get(fieldDef)) == null) {
            cache.put(fieldDef, value = supplier.apply(bitReader));
        }

        return value;
    }

    public Integer a(FieldDefs fieldDef, Function<BitReader, Integer> reader) {
        return readWithCache(fieldDef, primaryCache, reader);
    }

    public Integer b(FieldDefs fieldDef, Function<BitReader, Integer> reader) {
        return readWithCache(fieldDef, secondaryCache, reader);
    }
}
