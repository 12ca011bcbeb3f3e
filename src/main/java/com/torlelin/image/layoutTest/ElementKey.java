package com.torlelin.image.layoutTest;

/**
 * Identifies the element a layout element refers to within its zone: the element name (the
 * layout element's value) and its index.
 */
public class ElementKey {

	public final String id;
	public final int index;

	public ElementKey(LayoutElement element) {
		this.id = element.getValue();
		this.index = element.getIndex() == null ? 0 : element.getIndex();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ElementKey)) {
			return false;
		}
		ElementKey k = (ElementKey) o;
		return index == k.index && (id == null ? k.id == null : id.equals(k.id));
	}

	@Override
	public int hashCode() {
		return (id == null ? 0 : id.hashCode()) * 31 + index;
	}
}
