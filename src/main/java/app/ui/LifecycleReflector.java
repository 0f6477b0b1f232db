/*
 * Decides once per observer class whether lifecycle callbacks are dispatched reflectively (kind 1)
 * or through generated adapter classes (kind 2), and memoises the answer in kindCache. For kind 2
 * it also stores in constructorCache the adapter constructors to use, each taking the observed
 * object, and newAdapter instantiates one. A class gets kind 2 if an adapter named after it
 * exists. It also gets kind 2 if it has no annotated methods, at least one observer supertype
 * exists and all of those supertypes are kind 2; their constructors are then combined.
 */
package app.ui;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

public abstract class LifecycleReflector {

    /**
     * Maps each class to its Integer kind. Every return path of resolveKind fills it, so each
     * class is inspected once.
     */
    public static HashMap kindCache = new HashMap<>();

    /**
     * Maps a class to its list of adapter constructors. It is filled only for kind-2 classes, and
     * supertype lists are read when a subclass's list is built.
     */
    public static HashMap constructorCache = new HashMap<>();

    // Returns 1 for observers served by reflective callbacks, 2 for those served by generated adapters.
    public static int resolveKind(Class klass) {
        Integer cached = (Integer) kindCache.get(klass);
        if (cached != null) {
            return cached;
        }
        int type = 1;
        // Anonymous and local classes have no canonical name, so they skip the adapter lookup and
        // stay kind 1.
        if (klass.getCanonicalName() != null) {
            Constructor constructor = null;
            try {
                Package aPackage = klass.getPackage();
                String name = klass.getCanonicalName();
                String fullPackage = aPackage != null ? aPackage.getName() : "";
                // Nested names keep their dots here. For a.b.Outer.Inner this yields Outer.Inner,
                // then Outer_Inner_LifecycleAdapter, which is loaded as
                // a.b.Outer_Inner_LifecycleAdapter.
                String adapterName = !fullPackage.isEmpty()
                        ? name.substring(fullPackage.length() + 1) : name;
                adapterName = adapterName(adapterName);
                String fullClassName;
                if (!fullPackage.isEmpty()) {
                    fullClassName = fullPackage + "." + adapterName;
                } else {
                    fullClassName = adapterName;
                }

                Class<?> aClass = Class.forName(fullClassName);
                // The adapter must declare a constructor taking exactly the observer class. An
                // adapter found without one is an error rather than a fallback.
                constructor = aClass.getDeclaredConstructor(klass);

                if (!constructor.isAccessible()) {
                    constructor.setAccessible(true);
                }
            } catch (ClassNotFoundException e) {
                // A missing adapter class falls back to scanning the class's methods for
                // annotations.
                constructor = null;
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }

            if (constructor != null) {
                constructorCache.put(klass, Collections.singletonList(constructor));
                type = 2;
            } else {
                // A negative scan result is recorded in CallbackInfoCache's map, and a positive
                // one is handed to createInfo together with the scanned methods.
                CallbackInfoCache cache = CallbackInfoCache.INSTANCE;
                Boolean known = (Boolean) cache.hasLifecycleMethods.get(klass);
                boolean hasLifecycleMethods;
                if (known == null) {
                    Method[] methods;
                    try {
                        methods = klass.getDeclaredMethods();
                    } catch (NoClassDefFoundError e) {
                        throw new IllegalArgumentException("The observer class has some methods that use newer APIs which are not available in the current OS version. Lifecycles cannot access even other methods so you should make sure that your observer classes only access framework classes that are available in your min API level OR use lifecycle:compiler annotation processor.",
                                e);
                    }
                    hasLifecycleMethods = false;
                    for (Method method : methods) {
                        if (method.getAnnotation(OnLifecycleEvent.class) != null) {
                            cache.createInfo(klass, methods);
                            hasLifecycleMethods = true;
                            break;
                        }
                    }
                    if (!hasLifecycleMethods) {
                        cache.hasLifecycleMethods.put(klass, Boolean.FALSE);
                    }
                } else {
                    hasLifecycleMethods = known;
                }

                // A class with its own annotated methods stays kind 1. Otherwise its observer
                // supertypes decide its kind.
                if (!hasLifecycleMethods) {
                    ArrayList<Constructor> constructors = null;
                    Class superclass = klass.getSuperclass();
                    if (superclass != null && LifecycleObserver.class.isAssignableFrom(superclass)) {
                        // Any reflective supertype makes this class kind 1 at once. The recursive
                        // call memoises the supertype's own kind.
                        if (resolveKind(superclass) == 1) {
                            kindCache.put(klass, type);
                            return type;
                        }
                        // The superclass's constructors come first, followed by those of each
                        // observer interface in declaration order.
                        constructors = new ArrayList<Constructor>(
                                (Collection) constructorCache.get(superclass));
                    }

                    Class[] interfaces = klass.getInterfaces();
                    for (Class intrface : interfaces) {
                        if (intrface != null && LifecycleObserver.class.isAssignableFrom(intrface)) {
                            if (resolveKind(intrface) == 1) {
                                kindCache.put(klass, type);
                                return type;
                            }
                            if (constructors == null) {
                                constructors = new ArrayList();
                            }
                            constructors.addAll((Collection) constructorCache.get(intrface));
                        }
                    }

                    // The list stays null when no observer supertype exists, which leaves the
                    // class at kind 1.
                    if (constructors != null) {
                        constructorCache.put(klass, constructors);
                        type = 2;
                    }
                }
            }
        }
        kindCache.put(klass, type);
        return type;
    }

    public static String adapterName(String className) {
        // Dots from nested names become underscores, so Outer.Inner gives
        // Outer_Inner_LifecycleAdapter.
        return className.replace(".", "_") + "_LifecycleAdapter";
    }

    public static GeneratedAdapter newAdapter(Constructor constructor, Object object) {
        // Each reflective failure is rethrown unchecked with the original exception as its cause.
        try {
            return (GeneratedAdapter) constructor.newInstance(object);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
}
