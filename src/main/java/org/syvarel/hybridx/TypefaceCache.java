/*
 * A single shared map from string keys to Typeface objects, created on the first getInstance call.
 */
package org.syvarel.hybridx;

import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class TypefaceCache {

    private static TypefaceCache instance;

    private final Map<String, Typeface> typefaceMap = new HashMap<>();

    private TypefaceCache() {

    }

    public static TypefaceCache getInstance() {
        if (instance == null) {
            instance = new TypefaceCache();
        }
        return instance;
    }

    public Typeface get(String key) {
        // Returns null both for unknown keys and for keys stored with a null typeface.
        if (typefaceMap.containsKey(key)) {
            return typefaceMap.get(key);
        }
        return null;
    }

    /**
     * A repeated key replaces the earlier entry.
     */
    public void put(String key, Typeface typeface) {
        typefaceMap.put(key, typeface);
    }
}
