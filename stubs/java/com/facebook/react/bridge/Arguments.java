// Stand-in for React Native (react-android cannot run on the JVM): only what this project and its JS side use.
package com.facebook.react.bridge;

import android.os.Bundle;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Converts between Java values and the maps and arrays that JS sees, nested maps and lists included.
 */
public class Arguments {
    /**
     * createMap and createArray give a JavaOnlyMap and a JavaOnlyArray here, where React Native
     * gives a native-backed WritableNativeMap and WritableNativeArray.
     */
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    public static WritableMap makeNativeMap(Map<String, Object> objects) {
        return (WritableMap) fromJava(objects);
    }

    public static WritableArray fromList(List<?> list) {
        return (WritableArray) fromJava(list);
    }

    public static WritableMap fromBundle(Bundle bundle) {
        return (WritableMap) fromJava(bundle);
    }

    public static Bundle toBundle(ReadableMap readableMap) {
        return toBundle(readableMap.toHashMap());
    }

    @SuppressWarnings("unchecked")
    private static Bundle toBundle(Map<String, Object> map) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map) {
                bundle.putBundle(entry.getKey(), toBundle((Map<String, Object>) value));
            } else if (value instanceof Double) {
                bundle.putDouble(entry.getKey(), (Double) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof String) {
                bundle.putString(entry.getKey(), (String) value);
            } else {
                bundle.putSerializable(entry.getKey(), (Serializable) value);
            }
        }
        return bundle;
    }

    @SuppressWarnings("deprecation")
    private static Object fromJava(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Bundle) {
            Bundle bundle = (Bundle) value;
            JavaOnlyMap map = new JavaOnlyMap();
            for (String key : bundle.keySet()) {
                map.mBackingMap.put(key, fromJava(bundle.get(key)));
            }
            return map;
        }
        if (value instanceof Map) {
            JavaOnlyMap map = new JavaOnlyMap();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.mBackingMap.put((String) entry.getKey(), fromJava(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            JavaOnlyArray array = new JavaOnlyArray();
            for (Object item : (List<?>) value) {
                array.mBackingList.add(fromJava(item));
            }
            return array;
        }
        // A value of a type with no case above is passed on unchanged, where React Native's
        // conversions throw IllegalArgumentException for an unsupported type.
        return value;
    }

    public static Object toJava(Object value) {
        if (value instanceof ReadableMap) {
            return ((ReadableMap) value).toHashMap();
        }
        if (value instanceof ReadableArray) {
            return ((ReadableArray) value).toArrayList();
        }
        return value;
    }
}
