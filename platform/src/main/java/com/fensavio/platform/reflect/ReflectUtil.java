package com.fensavio.platform.reflect;

public class ReflectUtil {

    public static Object newInstance(Class<?> cls, Class<?>[] types, Object[] args) {
        try {
            return cls.getConstructor(types).newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Initialises cls in a background (daemon) thread, so that its first use waits less. */
    public static void loadClassBG(Class<?> cls) {
        Thread t = new Thread(() -> {
            try {
                Class.forName(cls.getName(), true, cls.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
