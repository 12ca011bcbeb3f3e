/*
 * Creates a new instance of the stored class through its no-argument constructor each time get is
 * called, and logs construction failures lazily instead of throwing them.
 */
package com.torlelin.utils;

import java.util.function.Supplier;

final class ClassInstanceSupplier implements Supplier
{
    final Class clazz;

    ClassInstanceSupplier(Class clazz)
    {
        this.clazz = clazz;
    }

    @Override
    public Object get()
    {
        try {
            return clazz.newInstance();
        } catch (InstantiationException e) {
            Lazy.loggerHolder.get().errorLazy(() -> clazz.getSimpleName() + "() has thrown an exception");
        } catch (IllegalAccessException e) {
            Lazy.loggerHolder.get().errorLazy(() -> "Access to " + clazz.getSimpleName() + "() is restricted");
        }
        // Reached only after a logged failure; under Lazy this null is kept and construction is
        // not retried.
        return null;
    }
}
