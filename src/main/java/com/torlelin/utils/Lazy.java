/*
 * Defers computing a value until the first get, then caches it; ClassInstanceSupplier uses the
 * shared loggerHolder so the logger is created only when first needed.
 */
package com.torlelin.utils;

import java.util.function.Supplier;

import com.torlelin.logging.AbstractLambdaLogger;

@SuppressWarnings("unchecked")
public class Lazy<T>
{
    static Lazy<AbstractLambdaLogger> loggerHolder = new Lazy<>(() -> AbstractLambdaLogger.getLogger(Lazy.class));

    private Supplier<T> supplier;
    private volatile T value = null;

    public static <X> Lazy<X> of(Supplier<X> supplier)
    {
        return new Lazy<>(supplier);
    }

    public static <X> Lazy<X> ofInstance(Class<X> clazz)
    {
        return new Lazy<X>(new ClassInstanceSupplier(clazz));
    }

    protected Lazy(Supplier<T> supplier)
    {
        this.supplier = supplier;
    }

    public T get()
    {
        // The volatile read skips locking once a value exists; the supplier is dropped after a
        // normal return, so a null result stays null and is never recomputed.
        if (value == null) {
            synchronized (this) {
                if (value == null && supplier != null) {
                    this.value = this.supplier.get();
                    this.supplier = null;
                }
            }
        }
        return value;
    }

    public synchronized T peekValue()
    {
        return value;
    }

    public synchronized T takeValue()
    {
        // Dropping the supplier means a value not yet computed never will be, and later get calls
        // return null.
        supplier = null;
        return value;
    }

}
