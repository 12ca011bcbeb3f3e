package com.torlelin.dom.wrapper;

import com.torlelin.utils.StubSupport;

import org.w3c.dom.Text;

/**
 * Text wrapper that forwards character data calls to the wrapped Text node.
 */
public abstract class TextWrapperBase extends NodeWrapperBase implements StubSupport, Text {
    private final Text text;

    /**
     * Registration with the mapper happens in the super constructor.
     */
    protected TextWrapperBase(Text text, NodeMapper mapper) {
        super(text, mapper);
        this.text= text;
    }

    @Override
    public Text splitText(int i) {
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
    public Text replaceWholeText(String s) {
        return (Text)notImplemented("replaceWholeText");
    }

    @Override
    public String getData() {
        return text.getData();
    }

    @Override
    public void setData(String s) {
        text.setData(s);
    }

    @Override
    public int getLength() {
        return text.getLength();
    }

    @Override
    public String substringData(int i, int i1) {
        return text.substringData(i, i1);
    }

    @Override
    public void appendData(String s) {
        text.appendData(s);
    }

    @Override
    public void insertData(int i, String s) {
        text.insertData(i, s);
    }

    @Override
    public void deleteData(int i, int i1) {
        text.deleteData(i, i1);
    }

    @Override
    public void replaceData(int i, int i1, String s) {
        text.replaceData(i, i1, s);
    }
}
