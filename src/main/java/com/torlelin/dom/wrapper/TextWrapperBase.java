/*
 * Adapts a DOM Text node to the wrapper layer. Character data reads and edits go straight to the
 * underlying text node, while navigation and identity come from NodeWrapperBase through the shared
 * NodeMapper. Since the data methods act on the underlying node, edits made through the wrapper
 * are seen by anyone holding the plain node.
 */
package com.torlelin.dom.wrapper;

import com.torlelin.utils.StubSupport;

import org.w3c.dom.Text;

public abstract class TextWrapperBase extends NodeWrapperBase implements StubSupport, Text {
    private final Text text;

    protected TextWrapperBase(Text text, NodeMapper mapper) {
        // The base constructor registers this wrapper for the text node, so wrapNode returns this
        // same object for that node afterwards.
        super(text, mapper);
        this.text= text;
    }

    @Override
    public Text splitText(int offset) {
        return (Text)notImplemented("splitText");
    }

    @Override
    public boolean isElementContentWhitespace() {
        return text.isElementContentWhitespace();
    }

    @Override
    public String getWholeText() {
        return text.getWholeText();
    }

    @Override
    public Text replaceWholeText(String content) {
        return (Text)notImplemented("replaceWholeText");
    }

    @Override
    public String getData() {
        return text.getData();
    }

    @Override
    public void setData(String data) {
        text.setData(data);
    }

    @Override
    public int getLength() {
        return text.getLength();
    }

    @Override
    public String substringData(int offset, int count) {
        return text.substringData(offset, count);
    }

    @Override
    public void appendData(String arg) {
        text.appendData(arg);
    }

    @Override
    public void insertData(int offset, String arg) {
        text.insertData(offset, arg);
    }

    @Override
    public void deleteData(int offset, int count) {
        text.deleteData(offset, count);
    }

    @Override
    public void replaceData(int offset, int count, String arg) {
        text.replaceData(offset, count, arg);
    }
}
