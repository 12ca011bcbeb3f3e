package com.torlelin.image.layoutTest;

import com.torlelin.image.ImageRegion;
import com.torlelin.image.agent.InternalException;

import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Identity comes from the id alone: equals and hashCode ignore every other field.
 */
public class LayoutElement {

	// Used when assembling the edge value
	private static final char LEFT = 'l';
	private static final char RIGHT = 'r';
	private static final char TOP = 't';
	private static final char BOTTOM = 'b';
	private static final char WIDTH = 'w';
	private static final char HEIGHT = 'h';

	private String id;
	private String name;
	private String zone;
	private String value;
	private Integer index;
	private volatile ImageRegion region;
	private boolean regionSet = false;

	public static String[] attributeNames() {
		return new String[] { "id", "name", "zone", "element", "index" };
	}

	/**
	 * Expects the fields in the order id, name, zone, value, index, as returned by toArray and
	 * attributeNames. A non-numeric index throws.
	 */
	public static LayoutElement fromArray(String[] array) {
		int i = 0;
		LayoutElement res = new LayoutElement(array[i++]);

		res.setName(array[i++]);
		res.setZone(array[i++]);
		res.setValue(array[i++]);
		res.setIndex(Integer.parseInt(array[i++]));

		return res;
	}

	public String[] toArray() {
		// A null index is written as "null".
		return new String[] { id, name, zone, value, String.valueOf(index) };
	}

	public LayoutElement(String id) {
		setId(id);
		// The default name is derived from the id, for example id "7" gives "element_7".
		setName("element_" + id);
		setIndex(0);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LayoutElement other = (LayoutElement) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	public String getId() {
		return id;
	}

	/**
	 * Ids cannot contain spaces because relations store their element ids joined by spaces.
	 */
	public void setId(String id) {
		// if id is not null, prevented to contain the ' ' space char
		if (id != null && id.contains(" ")) {
			throw new InternalException(null, "Layout relation id can't contain ' '",
					InternalException.USER_INPUT_ERROR);
		}

		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getZone() {
		return zone;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public ImageRegion getRegion() {
		return region;
	}

	/**
	 * A null region still counts as set, which marks an element that was looked for but not found.
	 */
	public void setRegion(ImageRegion element) {
		this.regionSet = true;
		region = element;
	}

	public boolean isSet() {
		return regionSet;
	}

	/**
	 * 
	 * @return the x of the left edge
	 * @throws LayoutException if the region this element referenced is not defined
	 *                         (i.e. this element may described an element that was
	 *                         not found)
	 */
	public int getLeft() throws LayoutException {
		return edgeValue(LEFT);
	}

	public int getRight() throws LayoutException {
		return edgeValue(RIGHT);
	}

	public int getTop() throws LayoutException {
		return edgeValue(TOP);
	}

	public int getBottom() throws LayoutException {
		return edgeValue(BOTTOM);
	}

	public int getWidth() throws LayoutException {
		return edgeValue(WIDTH);
	}

	public int getHeight() throws LayoutException {
		return edgeValue(HEIGHT);
	}

	/**
	 * Helper method for all edges getters
	 * 
	 * @throws LayoutException if the region this element referenced is not defined
	 *                         (i.e. this element may described an element that was
	 *                         not found)
	 */
	private int edgeValue(char edge) throws LayoutException {
		// Throws InternalException when no region was ever assigned, and LayoutException when the
		// assigned region is null.
		int result = 0;
		if (!isSet())
			throw new InternalException(null, "Can't run Layout test on un-initialized elements",
					InternalException.OPERATION_FAILURE);
		if (region == null)
			throw new LayoutException(LayoutError.NULL_ELEMENT);
		// bottom and right fall through to add the element's origin
		switch (edge) {
		case BOTTOM:
		case HEIGHT:
			// Bottom is height plus y, for example height 30 at y 100 gives 130. Right is computed
			// the same way from width and x.
			result = region.getHeight();
			if (HEIGHT == edge)
				break;
		case TOP:
			result += region.getLocation().y;
			break;
		case RIGHT:
		case WIDTH:
			result = region.getWidth();
			if (WIDTH == edge)
				break;
		case LEFT:
			result += region.getLocation().x;
			break;

		default:
			throw new RuntimeException("edge must be one of the following 'r'/'l'/'d'/'u'/'w'/'h'");
		}

		return result;
	}

	public static org.w3c.dom.Element toXml(Document document, LayoutElement element) {
		org.w3c.dom.Element elementXml = document.createElement("element");
		elementXml.setAttribute("id", element.getId());
		elementXml.setAttribute("name", element.getName());
		elementXml.setAttribute("zone", element.getZone());
		elementXml.setAttribute("value", element.getValue());
		elementXml.setAttribute("index", String.valueOf(element.getIndex()));

		return elementXml;
	}

	public static LayoutElement fromXml(Node xmlNode) {

		NamedNodeMap nodeMap = xmlNode.getAttributes();
		LayoutElement e = new LayoutElement(getAttribute(nodeMap, "id"));
		e.setName(getAttribute(nodeMap, "name"));
		e.setZone(getAttribute(nodeMap, "zone"));
		e.setValue(getAttribute(nodeMap, "value"));
		int index = parseIntAttribute(nodeMap, "index");

		e.setIndex(index);
		return e;
	}

	private static int parseIntAttribute(NamedNodeMap map, String attrName) {
		String attr = getAttribute(map, attrName);
		// A missing value, "null" or an empty string gives index 0. The attribute itself must
		// still be present, or getAttribute throws.
		if (attr == null || attr.equalsIgnoreCase("null") || attr.isEmpty()) {
			return 0;
		} else {
			return Integer.parseInt(attr);
		}
	}

	/**
	 * Retrieves the named attribute.
	 * 
	 * This method throws exception if the attribute is missing
	 * 
	 * @param map      map of attributes to check
	 * @param attrName attribute to check
	 * @return value of attribute
	 */
	private static String getAttribute(NamedNodeMap map, String attrName) {
		if (map.getNamedItem(attrName) == null) {
			String idName = "id";
			if (idName.equals(attrName)) {
				throw new InternalException(null,
						"The element's attribute \"" + attrName + "\" is missing from the Layout test",
						InternalException.USER_INPUT_ERROR);
			} else {
				// Recursion only looks up the id, so a missing id throws the first message
				// instead.
				String id = getAttribute(map, idName);
				throw new InternalException(null, "The element with id=" + id + " is missing attribute \"" + attrName
						+ "\" in the Layout test", InternalException.USER_INPUT_ERROR);
			}
		} else {
			return map.getNamedItem(attrName).getNodeValue();
		}
	}

	public Integer getIndex() {
		return index;
	}

	/**
	 * Setting any property of LayoutElement with value. This is a general methode
	 * for setting elements properties. Every property has setter of
	 * its own, which is used by this methode.
	 * 
	 * @param prop
	 * @param value
	 */
	public void set(String prop, String value) {
		// Index 0 (id) is deliberately ignored, so the id cannot be changed here; unknown names do
		// nothing.
		switch (Arrays.asList(attributeNames()).indexOf(prop)) {
		case 1:
			setName(value);
			break;
		case 2:
			setZone(value);
			break;
		case 3:
			setValue(value);
			break;
		case 4:
			setIndex(Integer.valueOf(value));
			break;
		default:
			break;
		}
	}

}
