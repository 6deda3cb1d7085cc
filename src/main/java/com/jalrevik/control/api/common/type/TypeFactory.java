package com.jalrevik.control.api.common.type;

import java.lang.reflect.Constructor;

/**
 * Creates the control API's data objects: for a type interface X of this package an empty
 * com.jalrevik.control.api.common.type.impl.XImpl, for a class (such as {@link Error}) an instance made with its
 * no-argument constructor.
 */
public class TypeFactory {

    private static final String TYPE_PACKAGE = TypeFactory.class.getPackage().getName();
    private static final String IMPL_PACKAGE = TYPE_PACKAGE + ".impl";
    private static final String IMPL_SUFFIX = "Impl";

    private TypeFactory() {
    }

    public static <T> T getInstance(Class<T> type) {
        try {
            Class<?> implClass = type.isInterface()
                    ? Class.forName(IMPL_PACKAGE + "." + type.getSimpleName() + IMPL_SUFFIX) : type;
            Constructor<?> constructor = implClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return type.cast(constructor.newInstance());
        } catch (Exception e) {
            throw new IllegalArgumentException("No instance can be made of the type " + type.getName(), e);
        }
    }

    /**
     * @return the type (interface or class) of this package named so, null when there is none
     */
    public static Class<?> getType(String name) {
        try {
            return Class.forName(TYPE_PACKAGE + "." + name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * @return the name of the type an object of the given class is: the type interface's simple name for an
     *         implementation of the impl package, the simple name for a class of this package, null for any other
     *         class
     */
    public static String getTypeName(Class<?> objectClass) {
        Package objectPackage = objectClass.getPackage();
        String packageName = objectPackage == null ? "" : objectPackage.getName();
        String name = objectClass.getSimpleName();
        if (packageName.equals(IMPL_PACKAGE) && name.endsWith(IMPL_SUFFIX)) {
            return name.substring(0, name.length() - IMPL_SUFFIX.length());
        } else if (packageName.equals(TYPE_PACKAGE)) {
            return name;
        }
        return null;
    }
}
