/*
 * Concrete text wrapper that NodeMapper.wrapNode creates for unmapped text nodes.
 */
package com.torlelin.dom.wrapper;

import org.w3c.dom.Text;

class TextNodeWrapper extends TextWrapperBase {

    TextNodeWrapper(Text text, NodeMapper mapper) {
        super(text, mapper);
    }

}
