package com.torlelin.image.layoutTest;

import com.torlelin.image.agent.InternalException;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Links an ordered set of elements to the tests that run on them. Element ids and test names are
 * joined by a single space.
 */
public class LayoutRelation {

	final static String SEPARATOR = " ";

	private String id;
	private String name;
	private EnumSet<RelationTest> tests;
	private Collection<LayoutElement> elements;

	/**
	 * Creates a relation with the given ID.
	 */

	public LayoutRelation(String id) {
		setId(id);
	}

	@Override
	public int hashCode() {
		// Throws NullPointerException if the id is null, and setId also rejects a null id.
		return id.hashCode();
	}

	/**
	 * equals based on the ID only!
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof LayoutRelation) {
			return this.id.equals(((LayoutRelation) o).id);
		} else {
			return false;
		}
	}

	public static String[] attributeNames() {
		return RelationProperty.getAll();
	}

	public String[] toArray() {
		return new String[] { id, name, getElementIds(), getTestNames() };
	}

	/**
	 * Getting the relation ID&#8203;.
	 *
	 * @return the relation ID.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Setting the relation ID&#8203;.
	 *
	 * @param id
	 */
	public void setId(String id) {
		// prevented to contain the ' ' space char
		if (id.contains(SEPARATOR)) {
			throw new InternalException(null, "Layout relation id can't contain ' '",
					InternalException.USER_INPUT_ERROR);
		}

		this.id = id;
	}

	/**
	 * Getting the relation Name&#8203;.
	 *
	 * @return the relation Name&#8203;.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Setting the relation Name&#8203;.
	 *
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Getting the relation tests to run.
	 *
	 * @return
	 */
	public EnumSet<RelationTest> getTests() {
		// retruning a copy of the 'tests' not to have access to internal data member
		return tests == null ? EnumSet.noneOf(RelationTest.class) : tests.clone();
	}

	/**
	 * Setting the relation tests to run
	 *
	 * @param tests
	 */
	public void setTests(EnumSet<RelationTest> tests) {
		this.tests = tests;
	}

	/**
	 * Run the assigned tests of this relation.
	 *
	 * @return the results of the tests.
	 */
	public Map<String, ?> runTests() {
		// Map for the results of each test
		Map<String, Object> r = new HashMap<String, Object>();
		r.put("Layout", name);
		if (tests != null) {
			for (RelationTest t : tests) {
				// Throws NullPointerException if elements was never assigned. The elements entry
				// is rebuilt on every pass and ends up with the same value each time.
				r.put(t.name(), t.test(elements.toArray(new LayoutElement[0])));
				StringBuilder elems = new StringBuilder();
				for (LayoutElement le : elements) {
					if (elems.length() == 0) {
						elems.append("{");
					} else {
						elems.append(",");
					}
					elems.append("{(").append(le.getId()).append(")").append(le.getName()).append("}");
				}
				if (elems.length() > 0) {
					elems.append("}");
				}
				r.put("Layout_elements", elems.toString());
			}
		}
		return r;		
	}

	public Element toXml(Document document) {
		Element relationXml = document.createElement("relation");

		relationXml.setAttribute("id", id);
		relationXml.setAttribute("name", name);
		relationXml.setAttribute("elements", getElementIds());
		relationXml.setAttribute("tests", getTestNames());

		return relationXml;
	}

	public static LayoutRelation fromXml(Node n, Collection<LayoutElement> elements) {
		NamedNodeMap att = n.getAttributes();
		LayoutRelation r = new LayoutRelation(att.getNamedItem("id").getNodeValue());
		r.setName(att.getNamedItem("name").getNodeValue());
		r.resolveElements(att.getNamedItem("elements").getNodeValue(), elements);
		r.setTestNames(att.getNamedItem("tests").getNodeValue());
		return r;
	}

	/**
	 * Getting the ids of the elements that should run on this relation.
	 *
	 * @return the element ids, separated by SEPARATOR.
	 */
	public String getElementIds() {
		// Reading the ids sets up an empty element set as a side effect, and the same holds for
		// tests in getTestNames.
		if (elements == null) {
			elements = new LinkedHashSet<>();
		}
		StringBuilder res = new StringBuilder();
		for (LayoutElement e : elements) {
			if (res.length() > 0) {
				res.append(SEPARATOR);
			}
			res.append(e.getId());
		}

		return res.toString();
	}

	/**
	 * Return the concaticated String representation of the test enums. Separated by
	 * SEPARATOR.
	 * 
	 * @return name of tests to run
	 */
	private String getTestNames() {
		if (tests == null) {
			tests = EnumSet.noneOf(RelationTest.class);
		}
		StringBuilder res = new StringBuilder();
		for (RelationTest t : tests) {
			if (res.length() > 0) {
				res.append(SEPARATOR);
			}
			res.append(t.name());
		}

		return res.toString();
	}

	/**
	 * Sets the tests from their string representation. Separated by SEPARATOR.
	 * 
	 * @param names name of tests to run
	 */
	private void setTestNames(String names) {
		tests = EnumSet.noneOf(RelationTest.class);
		if (names.isEmpty()) {
			return;
		}
		for (String t : names.split(SEPARATOR)) {
			// An unknown test name throws IllegalArgumentException.
			tests.add(RelationTest.valueOf(t));
		}
	}

	/**
	 * Resolve all the given elementIds to actual layoutElements
	 * 
	 * @param elementIds
	 * @param elements
	 */
	private void resolveElements(String elementIds, Collection<LayoutElement> elements) {
		// An empty id string means no elements.
		String[] elemIds = elementIds.isEmpty() ? new String[0] : elementIds.split(SEPARATOR);
		this.elements = new LinkedHashSet<>();
		for (String elemId : elemIds) {
			for (LayoutElement el : elements) {
				if (el.getId().equals(elemId)) {
					this.elements.add(el);
				}
			}
		}
		// Duplicate ids in the string also lead here, because the set holds fewer elements than
		// the number of ids.
		if (elemIds.length != this.elements.size()) {
			StringBuilder error = new StringBuilder();
			error.append("Internal Error when looking for elements with id '").append(elementIds)
					.append("': Can't find elements with the following id");
			for (String elemId : elemIds) {
				if (!elements.contains(new LayoutElement(elemId))) {
					error.append(" '").append(elemId).append('\'');
				}
			}
			throw new InternalException(null, error.toString(), InternalException.USER_INPUT_ERROR);
		}
	}

	public void removeElement(String elemId) {
		this.elements.remove(new LayoutElement(elemId));
	}

	public void set(String prop, String value) {
		switch (RelationProperty.getFromName(prop)) {
		case ELEMENTS:
			// Stores id-only placeholder elements that have no region, which is matched by equals
			// on id.
			if (elements == null) {
				elements = new LinkedHashSet<>();
			}
			elements.clear();
			for (String id : value.split(SEPARATOR)) {
				elements.add(new LayoutElement(id));
			}
			break;
		case NAME:
			setName(value);
			break;
		case RELATIONS:
			EnumSet<RelationTest> e = EnumSet.noneOf(RelationTest.class);
			if (!value.isEmpty()) {
				String[] values = value.split(SEPARATOR);
				for (String el : values) {
					e.add(RelationTest.valueOf(el));
				}
			}
			setTests(e);
			break;
		default:
			break;
		}
	}

	/**
	 * Turn on/off the elements in the relation
	 * 
	 * @param les - elements clicked
	 */
	public void toggleElements(Collection<LayoutElement> les) {
		// find which element in this relation
		Collection<LayoutElement> inRelation = new LinkedHashSet<>();
		inRelation.addAll(les);
		// Keeps the clicked elements in the order they were passed in. They are moved to the end
		// of the relation rather than removed.
		inRelation.retainAll(elements);
		// remove the ones in relation
		elements.removeAll(inRelation);
		// and add them to the end of elements - preserve the order - first in found
		// first out
		elements.addAll(inRelation);
	}
}
