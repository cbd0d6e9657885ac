// Stand-in host internal: creates a plug-in registered in metadata by its class name.
package kd.bos.standin.op;

public final class Plugins {
    private Plugins() {
    }

    public static <T> T create(String className, Class<T> base) {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> cls = Class.forName(className, true, loader != null ? loader : Plugins.class.getClassLoader());
            return base.cast(cls.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create plug-in " + className, e);
        }
    }
}
