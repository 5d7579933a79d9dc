/*
 * Reaches hidden ActivityThread state by reflection: currentActivityThread gives the process's
 * thread object, boundApplication reads its bind data, and AppBindData.providers reads from that.
 * Every failure is printed and turned into null. Reading an instance field from a null owner also
 * fails into null, so a null at any step of that chain carries through to the end.
 */
package com.galtenor.assetsonly.b;

import java.lang.reflect.Field;

/**
 * Reflective access to android.app.ActivityThread and its bound application data.
 */
public class ActivityThreadAccess {

    public static final FieldAccessor boundApplication = new FieldAccessor("android.app.ActivityThread", "mBoundApplication");

    public static class AppBindData {
        public static final FieldAccessor providers = new FieldAccessor("android.app.ActivityThread$AppBindData", "providers");
    }

    /**
     * Null when it can't be had.
     */
    public static Object currentActivityThread() {
        try {
            return Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * One field, read by reflection; get gives null when it can't be read.
     */
    public static class FieldAccessor {
        private final String className;
        private final String fieldName;

        FieldAccessor(String className, String fieldName) {
            this.className = className;
            this.fieldName = fieldName;
        }

        public Object get(Object owner) {
            try {
                // The class and the field are looked up again on every call; nothing is cached.
                Field field = Class.forName(className).getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(owner);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
