package com.torlelin.image.agent.qtpaddin;

import com.google.gson.Gson;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A test object as the test tool sees it: identity, description, properties, functions, children
 * and parent, and its rectangle on the screen.
 */
public interface ITestable {

	ObjectID getObjectID();

	String getDisplayName();

	String getElementType();

	List<Object> getProperties(String[] props);

	String buildDescription();

	Object run(String funcName, Object... args);

	List<ITestable> getChildren(String childPredicate);

	String learnChildObjects(String predicate, List<String> ids);

	ITestable getParent();

	tagRECT getRectangle();

	/** Screen rectangle given by its edges. */
	class tagRECT {
		public int top;
		public int bottom;
		public int left;
		public int right;

		public tagRECT(int top, int bottom, int left, int right) {
			this.top = top;
			this.bottom = bottom;
			this.left = left;
			this.right = right;
		}

		public String stringify() {
			return new Gson().toJson(this);
		}

		public Rectangle toRectangle() {
			return new Rectangle(left, top, right - left, bottom - top);
		}
	}

	/** A test object's id, type, name and property values, sent to the test tool as JSON. */
	class SerializedTestable {
		public String ObjectID;
		public String Type;
		public String Name;
		public Map<String, Object> Properties = new HashMap<String, Object>();

		public static SerializedTestable fromTestable(ITestable testable) {
			SerializedTestable st = new SerializedTestable();
			st.ObjectID = testable.getObjectID().stringify();
			st.Type = testable.getElementType();
			st.Name = testable.getDisplayName();
			if (testable instanceof AbstractTestableObject) {
				String[] names = AbstractTestableObject.getPropsMeta((AbstractTestableObject) testable).keySet().toArray(new String[0]);
				List<Object> values = testable.getProperties(names);
				for (int i = 0; i < names.length; i++) {
					st.Properties.put(names[i], values.get(i));
				}
			}
			return st;
		}

		public String stringify() {
			return new Gson().toJson(this);
		}
	}
}
