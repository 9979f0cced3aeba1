package com.norravan.bluex;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** The app's singletons outlive a test in Robolectric's sandbox: each test starts them afresh. */
final class AppState {
    static void reset() throws Exception {
        renew(ScaleSocket.getInstance());
        renew(BlecomSocket.getInstance());
        for (Field field : BlecomSocket.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.set(null, null);
            }
        }
    }

    /** Copies a new instance's fields into the singleton, keeping its listeners' support. */
    private static <T> void renew(T singleton) throws Exception {
        Constructor<?> constructor = singleton.getClass().getDeclaredConstructor();
        constructor.setAccessible(true);
        Object fresh = constructor.newInstance();
        for (Field field : singleton.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.getName().equals("changeSupport")) {
                field.setAccessible(true);
                field.set(singleton, field.get(fresh));
            }
        }
    }
}
