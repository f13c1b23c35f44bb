// Stand-in for React Native (react-android cannot run on the JVM): only what this project and its JS side use.
package com.facebook.react.bridge;

import java.util.ArrayList;

/**
 * An array as JS sees it: numbers are doubles, nested values are JavaOnlyMap and JavaOnlyArray.
 */
public class JavaOnlyArray implements WritableArray {
    final ArrayList<Object> mBackingList = new ArrayList<>();

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> out = new ArrayList<>();
        for (Object value : mBackingList) {
            out.add(Arguments.toJava(value));
        }
        return out;
    }

    @Override
    public void pushInt(int value) {
        mBackingList.add((double) value);
    }

    @Override
    public void pushString(String value) {
        mBackingList.add(value);
    }

    @Override
    public void pushArray(ReadableArray array) {
        mBackingList.add(array);
    }

    @Override
    public void pushMap(ReadableMap map) {
        mBackingList.add(map);
    }
}
