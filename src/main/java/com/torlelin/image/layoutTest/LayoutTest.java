/*
 * Holds one named layout test: a set of layout elements and a set of relations (rules) between
 * them, both kept in insertion order. It reads and writes them as XML with a Layout root holding
 * Elements and then Relations, stored under the project's "layout" folder or at a given path.
 * Table-style getters and setters pass elements and rules as rows of strings. A run needs
 * getElementsToInit first, whose zone-keyed map of element keys has null regions to be filled.
 * testLayout then copies those regions onto the elements, drops the map and runs each relation's
 * tests.
 */
package com.torlelin.image.layoutTest;

import com.torlelin.device.screen.Screen;
import com.torlelin.image.ImageRegion;
import com.torlelin.image.agent.InternalException;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.utils.XMLUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LayoutTest implements Serializable {

	private static final long					serialVersionUID	= -2157127867675436742L;
	private String								name;
	private Collection<LayoutElement>			elements;
	private Collection<LayoutRelation>			tests;
	/**
	 * Zone name to (element key to found region); built by getElementsToInit, read and then set to
	 * null by testLayout, so each run needs a fresh getElementsToInit.
	 */
	private Map<String, Map<ElementKey, ImageRegion>>	elMap;

	public static String[] getAllLayoutNames() {

		ArrayList<String> names = new ArrayList<String>();
		// The folder is created when missing so listFiles has a directory to read; returned names
		// keep their ".xml" extension, in no guaranteed order.
		File layoutFolder = new File(ProjectModel.getInstance().getProject().getBaseDirectory(), "layout");

		if (!layoutFolder.exists()) {
			layoutFolder.mkdir();
		}
		for (File file : layoutFolder.listFiles()) {
			if (file.getName().endsWith(".xml")) {
				names.add(file.getName());
			}
		}
		return names.toArray(new String[0]);
	}

	public static String[] getAllElementsFields() {

		return LayoutElement.attributeNames();
	}

	public String[][] getAllElementsData() {

		// Lazily creating the set makes an empty layout return a zero-row table instead of
		// failing.
		if (elements == null) {
			elements = new LinkedHashSet<LayoutElement>();
		}
		String[][] data = new String[elements.size()][];
		int i = 0;
		for (LayoutElement element : elements) {
			data[i++] = element.toArray();
		}
		return data;
	}

	/**
	 * Linear search by id; returns null when no element has that id.
	 */
	public String[] getSingleElementData(String id) {

		for (LayoutElement element : elements) {
			if (element.getId().equals(id)) {
				return element.toArray();
			}
		}
		return null;
	}

	public void setAllElementsData(String[][] data) {

		// A null table leaves the current elements untouched; otherwise the whole collection is
		// replaced, and rows equal under LayoutElement's equals keep only the first.
		if (data == null) {
			return;
		}
		Collection<LayoutElement> elements = new LinkedHashSet<LayoutElement>();

		for (String[] els : data) {
			elements.add(LayoutElement.fromArray(els));
		}
		this.elements = elements;
	}

	public static String[] getAllETestsFields() {

		return LayoutRelation.attributeNames();
	}

	public String[][] getAllRulesData() {

		if (tests == null) {
			tests = new LinkedHashSet<LayoutRelation>();
		}
		String[][] data = new String[tests.size()][];
		int i = 0;
		for (LayoutRelation test : tests) {
			data[i++] = test.toArray();
		}
		return data;
	}

	public String[] singleRuleData(String id) {

		for (LayoutRelation test : tests) {
			if (test.getId().equals(id)) {
				return test.toArray();
			}
		}
		return null;
	}

	public String getName() {

		return name;
	}

	public Map<String, Map<String, ?>> testLayout() {

		// Each element's region is looked up first by its zone and then by its ElementKey, so
		// every zone must be present in elMap.
		for (LayoutElement element : elements) {
			ImageRegion r = elMap.get(element.getZone()).get(new ElementKey(element));
			element.setRegion(r == null ? null : r);
		}
		elMap = null;
		Map<String, Map<String, ?>> result = new HashMap<String, Map<String, ?>>();

		// Results are keyed by relation name, so two relations with the same name leave only the
		// later one's results.
		for (LayoutRelation relation : tests) {
			relation.toggleElements(elements);
			result.put(relation.getName(), relation.runTests());
		}
		return result;
	}

	/**
	 * The name is tried as a path first, then under the project's layout folder; parsed elements
	 * and relations are added to whatever the collections already hold.
	 */
	public void loadFromXML(String filename) {

		Document doc = getDocFromName(filename);
		doc.getDocumentElement().normalize();

		Element root = doc.getDocumentElement();

		if (!root.getNodeName().equals("Layout")) {
			throw new InternalException(null, "Layout test's XML is not valid. Layout teg not found", InternalException.USER_INPUT_ERROR);
		}

		// The only attribute allowed on the root is name, read next.
		if (root.getAttributes().getLength() != 1) {
			throw new InternalException(null, "Layout test's XML is not valid. Layout teg has more than 1 attribute", InternalException.USER_INPUT_ERROR);
		}

		this.setName(root.getAttribute("name"));

		// Whitespace text nodes count here, so this only rejects a root with almost no content.
		if (root.getChildNodes().getLength() <= 2) {
			throw new InternalException(null, "Layout test's XML is not valid. Missing definitions", InternalException.USER_INPUT_ERROR);
		}

		// skip text and comment nodes up to the first element
		Node child = root.getFirstChild();
		while (child.getNodeType() != Element.ELEMENT_NODE) {
			child = child.getNextSibling();
		}
		if (!child.getNodeName().equals("Elements")) {
			throw new InternalException(null, "Layout test's XML is not valid. Elements teg not found", InternalException.USER_INPUT_ERROR);
		}
		loadElementsFromXML(child);

		while ((child = child.getNextSibling()).getNodeType() != Element.ELEMENT_NODE);
		if (!child.getNodeName().equals("Relations")) {
			throw new InternalException(null, "Layout test's XML is not valid. Relations teg not found", InternalException.USER_INPUT_ERROR);
		}
		loadRelationsFromXML(child);
	}

	public void saveXML(String filename) throws ParserConfigurationException, TransformerException {

		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		DOMSource source = new DOMSource(toXML());

		// The filename is used as given under the layout folder, so any ".xml" extension must
		// already be part of it.
		File xmlFile = new File(ProjectModel.getInstance().getProject().getBaseDirectory() + File.separator + "layout" + File.separator + filename);
		StreamResult result = new StreamResult(xmlFile);
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		// Apache-specific output property giving four-space indentation.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		transformer.transform(source, result);
	}

	public void setName(String name) {

		this.name = name;
	}

	public Map<String, Map<ElementKey, ImageRegion>> getElementsToInit() {

		// The returned map is the same instance kept in elMap, so regions written into it are what
		// testLayout reads back.
		elMap = new HashMap<String, Map<ElementKey, ImageRegion>>();
		for (LayoutElement element : elements) {
			if (!elMap.containsKey(element.getZone())) {
				elMap.put(element.getZone(), new HashMap<ElementKey, ImageRegion>());
			}
			// Each element gets a null placeholder region inside its zone's map.
			elMap.get(element.getZone()).put(new ElementKey(element), null);
		}
		return elMap;
	}

	/**
	 * Produces the structure loadFromXML expects: a Layout root with a name attribute, then
	 * Elements, then Relations.
	 */
	public org.w3c.dom.Document toXML() throws ParserConfigurationException {

		org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

		Element rootElement = doc.createElement("Layout");
		rootElement.setAttribute("name", getName());
		doc.appendChild(rootElement);

		Element elementsElement = doc.createElement("Elements");
		rootElement.appendChild(elementsElement);

		for (LayoutElement element : elements) {
			elementsElement.appendChild(LayoutElement.toXml(doc, element));
		}

		Element testsElement = doc.createElement("Relations");
		rootElement.appendChild(testsElement);

		for (LayoutRelation test : tests) {
			testsElement.appendChild(test.toXml(doc));
		}
		return doc;
	}

	public void deleteFile(String file) {

		// The name is tried as a path first, then under the layout folder; the result of delete is
		// not checked.
		File f = new File(file);
		if (f.exists()) {
			f.delete();
		} else {
			f = new File(ProjectModel.getInstance().getProject().getBaseDirectory() + File.separator + "layout" + File.separator + file);
			f.delete();
		}
	}

	public void fileFromTemplate(String fileName) {

		// Both collections are made non-null so toXML can iterate them; the file gets the current
		// name and contents.
		if (elements == null) {
			elements = new LinkedHashSet<LayoutElement>();
		}
		if (tests == null) {
			tests = new LinkedHashSet<LayoutRelation>();
		}
		try {
			saveXML(fileName);
		} catch (ParserConfigurationException e) {
			throw new InternalException(e, "Can't create file from template", InternalException.INTERNAL_ERROR);
		} catch (TransformerException e) {
			throw new InternalException(e, "Can't create file from template", InternalException.INTERNAL_ERROR);
		}
	}

	private void addElementFromXML(Node elementNode) {

		// Text and comment nodes between elements are skipped.
		if (elementNode.getNodeType() != Element.ELEMENT_NODE) {
			return;
		}

		if (elements == null) {
			elements = new LinkedHashSet<LayoutElement>();
		}
		// A LinkedHashSet rejects an element equal to one already loaded, which is reported as a
		// duplicate.
		if (!elements.add(LayoutElement.fromXml(elementNode))) {
			throw new InternalException(null, "Layout test got duplicate elements", InternalException.USER_INPUT_ERROR);
		}
	}

	private void addRelationFromXML(Node testNode) {

		if (testNode.getNodeType() != Element.ELEMENT_NODE) {
			return;
		}
		if (tests == null) {
			tests = new LinkedHashSet<LayoutRelation>();
		}
		// Relations are parsed with the current elements, which is why elements must be loaded
		// first.
		if (!tests.add(LayoutRelation.fromXml(testNode, elements))) {
			throw new InternalException(null, "Duplicate Role id", InternalException.USER_INPUT_ERROR);
		}
	}

	private org.w3c.dom.Document getDocFromName(String path) {

		org.w3c.dom.Document doc = null;
		if (new File(path).exists()) {
			doc = XMLUtils.parseDocumentFile(path, false);
		} else {
			doc = XMLUtils.parseDocumentFile(ProjectModel.getInstance().getProject().getBaseDirectory() + File.separator + "layout" + File.separator + path, false);
		}
		return doc;
	}

	private void loadElementsFromXML(Node child) {

		Node elementNode;
		if (elements == null) {
			elements = new LinkedHashSet<LayoutElement>();
		}
		// An empty Elements tag leaves the collection empty but non-null.
		if ((elementNode = child.getFirstChild()) == null) {
			return;
		}
		addElementFromXML(elementNode);
		while ((elementNode = elementNode.getNextSibling()) != null) {
			addElementFromXML(elementNode);
		}
	}

	private void loadRelationsFromXML(Node child) {

		Node roleNode;
		if (tests == null) {
			tests = new LinkedHashSet<LayoutRelation>();
		}
		if ((roleNode = child.getFirstChild()) == null) {
			return;
		}
		addRelationFromXML(roleNode);

		while ((roleNode = roleNode.getNextSibling()) != null) {
			addRelationFromXML(roleNode);
		}
	}

	public String addNewElement() {

		String id = getFreeElementId();

		elements.add(new LayoutElement(id));
		return id;
	}

	/**
	 * The next id is one more than the largest all-digit id; non-numeric ids are ignored. For ids
	 * "1", "3" and "a" this gives "4"; with no numeric ids it gives "1".
	 */
	private String getFreeElementId() {

		Collection<Integer> ids = new ArrayList<Integer>();
		if (elements == null) {
			elements = new LinkedHashSet<LayoutElement>();
		}
		for (LayoutElement element : elements) {
			if (element.getId().matches("\\d+")) {
				ids.add(Integer.valueOf(element.getId()));
			}
		}
		if (ids.isEmpty()) {
			return String.valueOf(1);
		}
		return String.valueOf(1 + Collections.max(ids));
	}

	public void removeElement(String id) {

		// A fresh LayoutElement built from the id finds the stored one through LayoutElement's
		// equality.
		elements.remove(new LayoutElement(id));

		Iterator<LayoutRelation> iter = tests.iterator();
		while (iter.hasNext()) {
			LayoutRelation next = iter.next();
			next.removeElement(id);
			// A relation left with no element ids after the removal is dropped from the tests.
			if (next.getElementIds().isEmpty()) {
				iter.remove();
			}
		}
	}

	/**
	 * Returns the given ids that appear in every relation's space-separated element list. For ids
	 * 1 and 2 with relations "1 2" and "2 3" the result is {2}; with no relations it is empty.
	 */
	public Set<String> getElementsUsed(String... ids) {

		Set<String> intersection = new LinkedHashSet<String>(Arrays.asList(ids));
		if (tests.isEmpty()) {
			intersection.clear();
		} else {
			for (LayoutRelation roles : tests) {
				intersection.retainAll(Arrays.asList(roles.getElementIds().split(" ")));
			}
		}
		return intersection;
	}

	public String addNewTest() {

		String id = getFreeTestId();
		LayoutRelation eTest = new LayoutRelation(id);
		// New rules get a default name from their id, such as "rule_5".
		eTest.setName("rule_" + id);
		tests.add(eTest);
		return id;
	}

	/**
	 * Same numbering as getFreeElementId, applied to rule ids.
	 */
	private String getFreeTestId() {

		Collection<Integer> ids = new ArrayList<Integer>();
		if (tests == null) {
			tests = new LinkedHashSet<LayoutRelation>();
		}
		for (LayoutRelation rule : tests) {
			if (rule.getId().matches("\\d+")) {
				ids.add(Integer.valueOf(rule.getId()));
			}
		}
		if (ids.isEmpty()) {
			return String.valueOf(1);
		}
		return String.valueOf(1 + Collections.max(ids));
	}

	public void removeTest(String id) {

		// Matches through LayoutRelation's equality on a relation built from the id.
		tests.remove(new LayoutRelation(id));

	}

	public String createNewElementFromXPath(String xpath, String xname, boolean isWeb) {

		String id = getFreeElementId();
		LayoutElement element = new LayoutElement(id);
		element.setValue(xpath);
		// The zone string decides which zone map the element falls under in getElementsToInit.
		element.setZone(isWeb ? "WEB" : "NATIVE");
		element.setIndex(0);
		element.setName(xname);
		elements.add(element);

		return id;
	}

	public void setElementsData(String id, String key, String value) {

		// Copying into a list lets indexOf find the element by equality; an unknown id gives -1
		// and get then throws IndexOutOfBoundsException.
		List<LayoutElement> l = new ArrayList<LayoutElement>(elements);
		l.get(l.indexOf(new LayoutElement(id))).set(key, value);
	}

	public void setTestsData(String id, String field, String value) {

		// Only the first rule with the id is changed; an unknown id changes nothing.
		for (LayoutRelation eTest : tests) {
			if (eTest.getId().equals(id)) {
				eTest.set(field, value);
				break;
			}
		}
	}

	public static String getNewFreeName() {

		String[] names = getAllLayoutNames();
		int max = 0;
		for (String name : names) {
			if (name.matches("^layout_\\d+\\.xml$")) {
				// substring(7, length - 4) strips "layout_" and ".xml". For layout_3.xml and
				// layout_10.xml, max becomes 10 and "layout_11" is returned without an extension.
				int cur = Integer.parseInt(name.substring(7, name.length() - 4));
				max = max > cur ? max : cur;
			}
		}
		return "layout_" + (max + 1);
	}

	public void drawOnScrean(Screen screen) {

		// Draws green outlines straight onto the screen's image.
		java.awt.Graphics g = screen.getImage().getGraphics();
		g.setColor(java.awt.Color.green);
		for (LayoutElement element : elements) {
			try {
				g.drawRect(element.getLeft(), element.getTop(), element.getWidth(), element.getHeight());
			} catch (LayoutException e) {
				continue;
			}
		}
	}

}
