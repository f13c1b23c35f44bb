// Stand-in for React Native (react-android cannot run on the JVM): only what this project and its JS side use.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Map;

/**
 * A map as JS sees it: numbers are doubles, nested values are JavaOnlyMap and JavaOnlyArray.
 */
public class JavaOnlyMap implements WritableMap {
    final HashMap<String, Object> mBackingMap = new HashMap<>();

    @Override
    public boolean hasKey(String name) {
        return mBackingMap.containsKey(name);
    }

    @Override
    public String getString(String name) {
        return (String) mBackingMap.get(name);
    }

    @Override
    public double getDouble(String name) {
        return (Double) mBackingMap.get(name);
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) mBackingMap.get(name);
    }

    @Override
    public ReadableMap getMap(String name) {
        return (ReadableMap) mBackingMap.get(name);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> entry : mBackingMap.entrySet()) {
            out.put(entry.getKey(), Arguments.toJava(entry.getValue()));
        }
        return out;
    }

    @Override
    public void putInt(String key, int value) {
        mBackingMap.put(key, (double) value);
    }

    @Override
    public void putString(String key, String value) {
        mBackingMap.put(key, value);
    }

    @Override
    public void putArray(String key, ReadableArray value) {
        mBackingMap.put(key, value);
    }
}
