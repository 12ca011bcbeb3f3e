/*
 * Keeps the argument array uncopied and joins it on each toString with no separator, writing null
 * elements as "null".
 */
package com.torlelin.logging;

import com.google.common.base.Joiner;

final class ArrayMessage {
    
    final Object[] args;

    ArrayMessage(Object[] args) {
        this.args = args;
    }
    
    @Override
    public String toString() {
        return Joiner.on("").useForNull("null").join(args);
    }
    
}
