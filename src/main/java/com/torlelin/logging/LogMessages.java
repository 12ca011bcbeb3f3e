/*
 * Static helpers that wrap a Supplier or an argument array in objects whose toString builds the
 * message text on demand.
 */
package com.torlelin.logging;

import java.util.function.Supplier;

public final class LogMessages {
    
    public static Object lazy(Supplier<?> message) {
        return new SupplierMessage(message);
    }

    public static Object messageOf(Object... message) {
        return new ArrayMessage(message);
    }

    
    private LogMessages() {
        super();
    }
    
}
