/*
 * Holds a Supplier and calls it again on every toString, so the text is recomputed each time it is
 * printed; a null result becomes "null".
 */
package com.torlelin.logging;

import java.util.function.Supplier;

final class SupplierMessage {
    
    final Supplier<?> supplier;

    SupplierMessage(Supplier<?> supplier) {
        this.supplier = supplier;
    }
    
    @Override
    public String toString() {
        return String.valueOf(supplier.get());
    }
    
}
