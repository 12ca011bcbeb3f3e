/*
 * Resolves testable objects from two sources: a parsed description XML and a UI dump node. A
 * description chain of nested Elements is walked from the outermost to the innermost level. Each
 * level's type becomes a class, its properties become a Property set, and a TestableFinder
 * resolves the live object, which then serves as parent for the next level. A dump node is walked
 * from the leaf up through its parents, and each accepted node becomes an MObject linked to its
 * parent's ObjectID. TestableFinder builds an XPath from description properties, or takes an
 * explicit xpath or nixpath, evaluates it on a device dump and assigns an index when several
 * elements match.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceType;
import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.NameFilter;
import com.torlelin.device.dump.NodeProperty;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.qtpaddin.AbstractTestableObject.Property;
import com.torlelin.image.agent.qtpaddin.AbstractTestableObject.PropertyMeta;
import com.torlelin.image.agent.qtpaddin.ObjectID.InitSource;
import com.torlelin.image.agent.qtpaddin.appDescription.Element;
import com.torlelin.image.agent.qtpaddin.web.MAutoLib;
import com.torlelin.image.agent.qtpaddin.web.MWebProxy;
import com.torlelin.image.agent.qtpaddin.xmlgen.EnvironmentBuilder;
import com.torlelin.image.deviceactions.analyzer.ElementClassSpec;
import com.torlelin.image.deviceactions.analyzer.ElementClassifier;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.image.xpath.XPathService;
import com.torlelin.imagestudio.model.XPathUtils;
import com.torlelin.utils.MessageBundle;
import com.google.common.base.Predicate;
import com.google.common.reflect.ClassPath;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import lombok.SneakyThrows;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.log4j.Logger;

public class TestableFactory {

	final static Logger log = Logger.getLogger(TestableFactory.class);
	/**
	 * Filled once during class initialization; it is declared after log because
	 * scanAvailableClasses logs through it, and log would still be null if the order were swapped.
	 */
	private static final Set<Class<?>> availableClasses = scanAvailableClasses();

	/**
	 * A new JAXBContext is built on every call, and the XML root must map to Element or the cast
	 * throws ClassCastException.
	 */
	public static Element unmarshal(String xml) throws JAXBException {
		JAXBContext jaxbContext = JAXBContext.newInstance(Element.class);
		Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
		return (Element) unmarshaller.unmarshal(new StringReader(xml));
	}

	public static AbstractTestableObject XmlToTestable(String xml) throws JAXBException, java.lang.reflect.InvocationTargetException {
		return descElementToTestable(unmarshal(xml));
	}

	/**
	 * Transform Element to Testable object
	 * @return Testable object
	 */
	public static AbstractTestableObject descElementToTestable(Element descElem) {
		AbstractTestableObject parent = null;
		String activityName = null;
		String appName = null;
		String deviceSN = null;

		// getElement returns the nested description, so the loop moves from the outermost level
		// (for example a device) inward and returns the object resolved for the last level.
		while (descElem != null) {

			Class<? extends AbstractTestableObject> clazz = null;

			// Web types are checked first, so they never reach the name lookup over scanned
			// classes, which would reject them as unknown.
			if (isWebClass(descElem.getType())) {
				clazz = MWebProxy.class;
			} else {
				clazz = extractJavaClass(descElem, clazz);
			}
			String clazzName = clazz.getSimpleName();
			Set<Property> descProps = propSetFromElement(descElem, clazz);
			// deviceSN, appName and activityName carry values set by earlier, outer levels; at the
			// first level all three are null.
			TestableFinder finder = new TestableFinder(clazz, descProps, parent, deviceSN, appName, activityName);
			List<ITestable> testables = finder.find();
			// find either returns at least one object or throws, so get(0) always exists; any
			// further matches are dropped and only the first becomes the parent of the next level.
			parent = (AbstractTestableObject) testables.get(0);

			// Class names are compared case-insensitively by simple name, and only these three
			// types update the context handed to deeper levels.
			if (MContainer.class.getSimpleName().equalsIgnoreCase(clazzName)) {
				activityName = parent.getDisplayName();
			} 
			if (MDevice.class.getSimpleName().equalsIgnoreCase(clazzName)) {
				deviceSN = ((MDevice) parent).getDeviceNameORSerial();
			}
			if (MApplication.class.getSimpleName().equalsIgnoreCase(clazzName)) {
				appName = ((MApplication) parent).getAppNameORPath();
			}

			descElem = descElem.getElement();
		}
		return parent;
	}

	/**
	 * The incoming clazz is only a starting value: each scanned subclass replaces it and a
	 * mismatch resets it to null, so a name that matches nothing ends in the USER_INPUT_ERROR
	 * below. Matching is by simple name, ignoring case, so a type "mbutton" selects a class named
	 * MButton. supClasses lists every subclass examined before the match, in HashSet order.
	 */
	private static Class<? extends AbstractTestableObject> extractJavaClass(Element descElem,
			Class<? extends AbstractTestableObject> clazz) {
		String supClasses = "";
		for (Class<?> testableClazz : availableClasses) {
			if (testableClazz != null && AbstractTestableObject.class.isAssignableFrom(testableClazz)) {
				clazz = (Class<? extends AbstractTestableObject>) testableClazz;
				supClasses = supClasses + clazz.getSimpleName() + ", ";
				if (clazz.getSimpleName().equalsIgnoreCase(descElem.getType())) {
					break;
				} else {
					clazz = null;
				}
			}
		}
		if (clazz == null) {
			throw new InternalException(null, "Unknown type: " + descElem.getType() + ". Supported classes: " + supClasses,
					InternalException.USER_INPUT_ERROR);
		}
		return clazz;
	}

	/**
	 * Guava ClassPath lists only top-level classes in AbstractTestableObject's package, so nested
	 * classes such as TestableFinder are not included. Class.forName initializes each class it
	 * loads. A class that fails to load is logged and skipped, and an IOException leaves the set
	 * empty, so every later type lookup then fails as unknown.
	 */
	private static Set<Class<?>> scanAvailableClasses() {
		Set<Class<?>> classes = new HashSet<Class<?>>();
		String packageName = AbstractTestableObject.class.getPackage().getName();
		try {
			ClassPath classPath = ClassPath.from(AbstractTestableObject.class.getClassLoader());
			Set<ClassPath.ClassInfo> topLevelClasses = classPath.getTopLevelClasses(packageName);
			for (final ClassPath.ClassInfo classInfo : topLevelClasses) {
				// Placeholder that keeps the warning meaningful if getName itself throws.
				String name = "<NAME_NOT_INITIALIZED>";
				Class<?> clazz = null;
				try {
					name = classInfo.getName();
					clazz = Class.forName(name);
					classes.add(clazz);
				} catch (Throwable e) {
					log.warn("Can't init class: " + name, e);
				}
			}
		} catch (IOException e) {
			log.error("Failed to scan MClasses", e);
		}

		return classes;
	}

	/**
	 * Compares the name, ignoring case, against every name in the web class info; any failure
	 * reading that info is logged and treated as "not web", as is a null name.
	 */
	public static boolean isWebClass(String className) {

		if (className == null) {
			return false;
		}

		try {
			Iterator i = EnvironmentBuilder.getWebClassInfo().getClassInfo().iterator();
			while (i.hasNext()) {
				com.torlelin.image.agent.qtpaddin.xmlgen.ClassInfo info = (com.torlelin.image.agent.qtpaddin.xmlgen.ClassInfo) i.next();

				if (className.toLowerCase().equals(info.getName().toLowerCase())) {
					return true;
				}
			}
		} catch(Exception e) {
			log.error("Cannot get Web Classes Information", e);
		}
		return false;
	}


	/**
	 * With automationOnly, the property names depend on the node's platform: a platform value p
	 * reads p + "_class" and "known_class". Otherwise "class" and "knownSuperClass" are read. A
	 * rule matches when any of its pairs has a right value equal to either property. A null rule
	 * key stops only that rule's pairs and moves on to the next rule. With several matching rules,
	 * map iteration order decides which one wins. MObject is the fallback when no rule matches.
	 */
	public static Class<? extends MObject> getMClass(UiNode dumpElem) {
		if ((dumpElem instanceof WebElementNode)) {
			throw new InternalException(null, "Web dump is not supposed to get here...", InternalException.INTERNAL_ERROR);
		}
		String classProperty = ProductConfig.automationOnly ? ElementClassifier.getPlatform(dumpElem) + "_class" : "class";
		String superClassProperty = ProductConfig.automationOnly ? "known_class" : "knownSuperClass";

		for (Map.Entry mClass : ElementClassifier.classRules.entrySet()) {
			for (ImmutablePair classSpec : ((ElementClassSpec) mClass.getValue()).pairs) {
				if ((!((String) classSpec.getRight()).equals(dumpElem.getPropertyValue(classProperty))) && 
						(!((String) classSpec.getRight()).equals(dumpElem.getPropertyValue(superClassProperty)))) {
					continue;
				}
				if (mClass.getKey() == null) {
					break;
				}
				return (Class) mClass.getKey();
			}
		}

		return MObject.class;
	}

	/**
	 * Keeps nodes that map to a specific class; the starting node is always kept, so the returned
	 * leaf exists even when it maps to plain MObject.
	 */
	public static MObject standardTreeFromDump(final UiNode dumpElem, final Device device) {
		return dumpElementToTestable(dumpElem, new Predicate<UiNode>() {
			public boolean apply(UiNode elem) {
				return (!TestableFactory.getMClass(elem).equals(MObject.class)) || (dumpElem == elem);
			}
		}, device);
	}
	
	/**
	 * Transform UiNode (from agent device dump) to Testable object
	 * @return Testable object
	 */
	@SneakyThrows
	public static MObject dumpElementToTestable(UiNode dumpElem, Predicate<UiNode> acceptPredicate, Device device) {
		// Only the first accepted node sets result, which is what the method returns.
		MObject parent = null;
		MObject result = null;
		String deviceName = device.getFullName();
		// The starting node's activity is used for the container ObjectID of every level,
		// including ancestors.
		String activityName = dumpElem.getActivity();

		// getParent walks toward the root, so objects are built leaf first and each later object
		// is an ancestor of the previous one.
		while (dumpElem != null) {
			if (acceptPredicate.apply(dumpElem)) {
				Class<? extends MObject> clazz = getMClass(dumpElem);
				Set<Property> props = propSetFromDumpElem(dumpElem, clazz);
				// Only properties that the class metadata marks forDescription enter the
				// description; the full set still goes to the constructor as the second
				// collection.
				Map<String, Property> descProps = new HashMap();
				Map<String, AbstractTestableObject.PropertyMeta> propsMeta = AbstractTestableObject.getPropsMeta(clazz);
				for (Property prop : props) {
					if ((propsMeta.containsKey(prop.getName())) && 
							(propsMeta.get(prop.getName()).forDescription)) {
						descProps.put(prop.getName(), prop);
					}
				}
				
				String xpath = TestableFinder.getXPath(descProps, clazz);
				// The XPath is evaluated with the node's first child as context, and the loop
				// below locates dumpElem among the matches.
				UiNode[] foundElements = ElementFinder.getInstance().evaluateXPath(xpath, dumpElem.getFirstChild(), false, true);
		
				// index is dumpElem's position among the matches. For matches [a, b, dumpElem], it
				// gets index 2. Nothing is added when there is a single match or dumpElem is
				// absent.
				int index = 0;
				UiNode[] candidates;
				int j = (candidates = foundElements).length;
				for (int i = 0; i < j; i++) {
					UiNode fElem = candidates[i];
					if ((dumpElem == fElem) && (foundElements.length > 1)) {
						descProps.put("index", new AbstractTestableObject.Property("index", Integer.valueOf(index), clazz));
						break;
					}
					index++;
				}

				MObject object = null;
				// Each MObject subclass must declare a public (Collection, Collection, String,
				// ObjectID, InitSource) constructor; getConstructor throws NoSuchMethodException
				// otherwise, rethrown unchecked through SneakyThrows.
				@SuppressWarnings({ "unchecked", "rawtypes" })
				Constructor<? extends MObject> mCon = clazz.getConstructor(new Class[] { Collection.class, Collection.class, String.class,
				ObjectID.class, ObjectID.InitSource.class });
				MObject prevParent = parent;
		
				parent = (MObject) mCon.newInstance(new Object[] { descProps.values(), props, deviceName,
						MContainer.forName(activityName).getObjectID(), ObjectID.InitSource.FROM_POINT });

				// Links the previously built child to the new object, giving an upward chain from
				// the leaf.
				if (prevParent != null) {
					prevParent.setParentID(parent.getObjectID());
				}
				if (result == null) {
					result = parent;
				}
			}

			dumpElem = dumpElem.getParent();
		}
		return result;
	}

	/**
	 * transform mapped Element to Set of Properties
	 * @return Set of Properties
	 */
	public static Set<Property> propSetFromElement(Element descElem, Class<? extends AbstractTestableObject> clazz) {

		String type = descElem.getType();
		List<Element.Property> props = descElem.getProperty();
		Set<Property> descProps = new HashSet<Property>();

		for (Element.Property prop : props) {
			try {
				AbstractTestableObject.Property newProp = null;
				// Web types give the property the type string as its context, while other types
				// give it the class; isWebClass is evaluated again for every property.
				if (isWebClass(type)){ // If web type then the class is String
					newProp = new AbstractTestableObject.Property(prop.getName(), prop.getValue(), type);	
				} else { // base on Class
					newProp = new AbstractTestableObject.Property(prop.getName(), prop.getValue(), clazz);
				}
				newProp.setRegex(prop.getRegExp());
				descProps.add(newProp);
			} catch (NullPointerException npe) {
				log.warn("Failed to add Property", npe);
			} catch (Exception e1) {
				log.warn("Failed to add Property " + prop.getName() + " with value " + prop.getValue() + ": ", e1);
			}
		}
		return descProps;
	}

	/**
	 * transform Dump Element to Set of Properties 
	 * @return Set of Properties
	 */
	public static Set<Property> propSetFromDumpElem(UiNode dumpElem, Class<? extends AbstractTestableObject> clazz) {
		Set<Property> testableProps = new HashSet<Property>();

		// The NodeProperty's type serves as the property name.
		for (NodeProperty prop : dumpElem.getProperties(NameFilter.ANY)) {
			try {
				testableProps.add(new AbstractTestableObject.Property(prop.getType(), prop.getValue(), clazz));
			} catch (NullPointerException npe) {
				log.warn("Failed to add Property", npe);
			} catch (Exception e1) {
				log.warn("Failed to add Property " + prop.getType() + " with value " + prop.getValue() + ": ", e1);
			}
		}
		// Each dump element also gets a generated "xpath" property; if generation fails, the set
		// simply lacks it.
		try {
			String xpath = XPathService.getInstance().getNodeText(dumpElem, false, false);
			testableProps.add(new AbstractTestableObject.Property("xpath", xpath, clazz));
		} catch (Exception e) {
			log.error("Failed to generate XPath", e);
		}
		return testableProps;
	}

	/**
	 * Holds one lookup request. find caches its result in found, and searchInDevice records the
	 * device it searched so that getXPath and getIndex read that device rather than looking one up
	 * by serial.
	 */
	public static class TestableFinder {

		private final Class<? extends AbstractTestableObject> clazz;
		/**
		 * find rewrites this collection in place when several objects match, so it must be
		 * mutable; the same instance is passed to every object it builds.
		 */
		public final Collection<AbstractTestableObject.Property> descriptionProps;
		private final AbstractTestableObject parent;
		private final String deviceName;
		private final String appName;
		private final String activityName;

		/**
		 * Null until find runs; reset to null when find fails, so the next call searches again.
		 */
		private List<ITestable> found;
		private Device searchDevice;

		public TestableFinder(Class<? extends AbstractTestableObject> clazz, Collection<Property> prop, AbstractTestableObject parent, String deviceName,
				String appName, String activityName) {
			this.descriptionProps = prop;
			this.parent = parent;
			this.deviceName = deviceName;
			this.appName = appName;
			this.clazz = clazz;
			this.activityName = activityName;
		}

		/**
		 * Copies the description map into a new HashSet, so index rewriting in find leaves the
		 * testable's own map untouched; device name is set only for MObject instances.
		 */
		public static TestableFinder fromTestable(AbstractTestableObject testable) {

			Class<? extends AbstractTestableObject> clazz2 = testable.getClass();
			Collection<AbstractTestableObject.Property> descProps = new HashSet<AbstractTestableObject.Property>(testable.descriptionPropMap.values());	
			AbstractTestableObject parent = (AbstractTestableObject) testable.getParent();
			String deviceName = null;
			String appName = "";
			String activityName = "";	
			if (testable instanceof MObject) {
				deviceName = ((MObject) testable).getDeviceName();
			}

			return new TestableFinder(clazz2, descProps, parent, deviceName, appName, activityName);

		}

		@SneakyThrows
		public List<ITestable> find() {
			// A repeated call returns the same list without searching again.
			if (found != null) {
				return found;
			}

			found = new LinkedList<ITestable>();

			try {

				String finderDeviceName = null;
				String finderSN = null;
				List<Object> objects = null;
				Map<String,Property> dProps = new HashMap<String,Property>();
				for (Property p : descriptionProps) {
					dProps.put(p.getName(), p);
				}

				// These four types are resolved by name and need no device search; a container
				// without a "name" property resolves to "default".
				switch (this.clazz.getSimpleName().toLowerCase()) {
				case "mdevice":
					if (dProps.containsKey("name")){
						finderDeviceName = dProps.get("name").getValue().toString();
					}
					if (dProps.containsKey("serial_number")){
						finderSN = dProps.get("serial_number").getValue().toString();
					}
					found.add(MDevice.forNameAndSerial(finderDeviceName, finderSN));
					return found;

				case "mdriver":
					found.add(MDriver.getInstance());
					return found;

				case "mapplication":
					found.add(new MApplication(MApplication
							.getAppNameORPath(descriptionProps), descriptionProps));
					return found;

				case "mcontainer":
					String containerName = "default";
					if (dProps.containsKey("name")){
						containerName = dProps.get("name").getValue().toString();
					}
					found.add(MContainer.forName(containerName));
					return found;
				}

				// Web proxies and native objects both go through findContainingDevice; the two
				// call sites pass different numbers for the timeout parameters.
				if (MObject.class.isAssignableFrom(clazz)) {

					objects = new LinkedList<Object>();
					Device device = null;
					if (MWebProxy.class.isAssignableFrom(clazz)) {
						device = findContainingDevice(objects, 20000, 0);
					} else {
						device = findContainingDevice(objects, 5000, 5000);	
					}

					for (Object Obj : objects) {
						// The first match keeps the description as given, and each later one
						// replaces any "index" with its position. Three matches give the second
						// index 1 and the third index 2.
						if (found.size() > 0) { // if found more then one object - add 'index' property
							Set<Property> oldDescriptionProps = new HashSet<Property>(descriptionProps); // Reset the recent found index property
							descriptionProps.clear();
							for (Property p : oldDescriptionProps) {
								if (!p.getName().equals("index"))
									descriptionProps.add(p);
							}
							descriptionProps.add(new Property("index", found.size(), clazz)); // Add the new index property
						}

						@SuppressWarnings({ "unchecked", "rawtypes" })
						String deviceName = device.getFullName();
						
						// Web results are numeric object IDs cast to long, while native results
						// are UiNodes whose own properties are read again.
						if (MWebProxy.class.isAssignableFrom(clazz)) {
							found.add(new MWebProxy(descriptionProps, null,
									deviceName, parent != null ? parent.getObjectID() : null, QtpAddinControllerHelper.getInstance()
									.isActivRunSession() ? InitSource.FROM_DESCRIPTION : InitSource.FROM_POINT, (long) Obj));
						} else {

							Constructor<? extends AbstractTestableObject> mCon = clazz
									.getConstructor(new Class[] {

											Collection.class, Collection.class,
											String.class,
											ObjectID.class,
											ObjectID.InitSource.class });
							found.add((ITestable) mCon
									.newInstance(new Object[] {
											descriptionProps,
											TestableFactory.propSetFromDumpElem(
													(UiNode) Obj, clazz),
													deviceName,
													parent != null ? parent.getObjectID() : null, QtpAddinControllerHelper.getInstance()
													.isActivRunSession() ? InitSource.FROM_DESCRIPTION : InitSource.FROM_POINT }));
						}
					}

					return found;
				}
			} catch (Exception e) {
				TestableFactory.log.error("Testable not found: ", e);
				found = null;
				throw e;
			}

			// Reached only when the class is none of the four named types and not an MObject
			// subtype.
			throw new InternalException(null, "Unknowbn class: " + clazz, InternalException.INTERNAL_ERROR);
		}

		private Device findContainingDevice(List<Object> out_foundObject,
				int search_timeout, int current_dump_timeout) {

			Device device = null;
			Throwable lastThrowable = null;

			if (out_foundObject == null)
				throw new InternalException(null, "ERROR: out_foundObject is null.",
						InternalException.INTERNAL_ERROR);

			/*
			 * Search all instantiated devices. If client already have objects of
			 * this device - search on-board If client doesn't have any specific
			 * device - add all available devices
			 */
			List<Device> devices = new LinkedList<Device>();
			// An explicit device name restricts the search to that device. In an active run
			// session only the focused device is searched. Otherwise the focused device is
			// searched first, then every other device whose proxy settings are visible.
			if (deviceName != null) {
				devices.add(DeviceManager.getInstance().findDeviceBySerial(
						deviceName));
			} else {
				if (QtpAddinControllerHelper.getInstance().isActivRunSession()) {
					devices.add(QtpAddinControllerHelper.getInstance()
							.getFocusedDevice());
				} else {

					Device focusedDevice = QtpAddinControllerHelper.getInstance().getFocusedDevice();
					if (focusedDevice != null)
						devices.add(focusedDevice);

					for (Device dev : DeviceManager.getInstance().getDevices()) {

						if (dev.getProxySettings() != null && dev.getProxySettings().isVisible() && focusedDevice != dev){

							devices.add(dev);		

						}
					}
				}
			}
			// Devices are tried in order, and the first one that yields any result stops the loop.
			// Failures are logged and the next device is tried.
			for (Device currentDevice : devices) {

				try {
					device = currentDevice;
					searchInDevice(device, out_foundObject);
					if (!out_foundObject.isEmpty()) {
						break;
					}
				} catch (Throwable t) {
					lastThrowable = t;
					log.warn("", t);
				}
			}
			// The last failure is attached as the cause only when exactly one device was tried;
			// with several devices it could belong to any of them.
			if (out_foundObject.isEmpty()) {
				throw new InternalException(
						devices.size() == 1 ? lastThrowable : null,
								MessageBundle.getString(
										"uft.addin.ObjectNotFound.focused.error.message",
										descriptionProps),
										InternalException.ELEMENT_IDENTIFICATION);
			}
			// Returns the device that produced the results, which is the last one tried.
			return device;
		}

		public void searchInDevice(Device currentDevice, List<Object> out_foundObject) {
			// Must be set before getXPath and getIndex below so that both read the device being
			// searched.
			this.searchDevice = currentDevice;

			long current_dump_timeout = QtpAddinControllerHelper.getInstance().getDumpOverdueTime();
			long search_timeout = QtpAddinControllerHelper.getInstance().getDumpTimeout();

			if (MWebProxy.class.isAssignableFrom(clazz)) {
				// The default placement is {null, 0}; only a MWebView parent supplies its locator
				// and a fresh dump for the image match.
				Object[] placementinfo = {null, 0};
				UiNode ucd = null;
				if (parent instanceof MWebView) {
					placementinfo = ((MObject) parent).getLocator();
					ucd = currentDevice.getDump(5000L,
							search_timeout);
				}			
				out_foundObject.add(MAutoLib.findObjectID(this,
						currentDevice.getImageMatch((String) placementinfo[0], ucd, (Integer) placementinfo[1])));			
			} else {
				UiNode dumpElement = null;
				Object[] xpathObject = getXPath();

				// A native MObject parent narrows the search to its own search element; otherwise
				// the whole device dump is searched.
				if ((this.parent instanceof MObject) && (!(this.parent instanceof MWebProxy))) {
					dumpElement = ((MObject) this.parent).getSearchElement();
				} else {
					// A nixpath description reads the device's current dump; otherwise a dump is
					// requested with the overdue and timeout values from the controller helper.
					if ((Boolean) xpathObject[2]) {
						dumpElement = currentDevice.getCurrentDump();
					} else {
						dumpElement = currentDevice.getDump(
								current_dump_timeout, search_timeout);
					}
					if (dumpElement == null) {
						throw new InternalException(null,
								"Timeout: Could not get native elements from device: " + deviceName,
								InternalException.ELEMENT_IDENTIFICATION);
					}
				}

				UiNode[] results = ElementFinder.getInstance().evaluateXPath(
						(String) xpathObject[0], dumpElement, false, true);

				// With an index, only that single result is taken, and only if it is in range.
				// Index 2 with two results adds nothing, so findContainingDevice moves on to the
				// next device or throws.
				if (getIndex() != null) {
					// If we have right amount of results - take the one that
					// requested by index.
					if (results.length > (Integer) xpathObject[1]) {
						out_foundObject.add(results[(Integer) xpathObject[1]]);
					}
				} else {
					// If no index was set - return all results
					out_foundObject.addAll(Arrays.asList((Object[]) results));
				}
			}
		}

		/**
		 * Returns {xpath string, index (default 0), nixpath flag}. Properties tagged for another
		 * device type are ignored, except UNKNOWN or untagged ones. "index" is kept out of the map
		 * so it never becomes part of the XPath.
		 */
		public Object[] getXPath() {
			Device device = searchDevice != null ? searchDevice : DeviceManager.getInstance().findDeviceBySerial(deviceName);
			DeviceType deviceType = device.getDeviceType();

			/**
			 * IOS is mapped to IOS_APP type.
			 */
			if (deviceType == DeviceType.IOS) {
				// Lets properties tagged IOS_APP apply when the device reports IOS.
				deviceType = DeviceType.IOS_APP;
			}

			int index = 0;
			boolean nixpathExists = false;
			Map<String, Property> dProps = new HashMap<String, Property>();
			for (Property p : descriptionProps) {

				// if device type of clazz equals device type
				// of current property
				if ((null == deviceType || null == p.getDeviceType()
						|| deviceType == p.getDeviceType() || p.getDeviceType() == DeviceType.UNKNOWN)) {

					if ("index".equals(p.getName())) {
						index = (Integer) p.getValue();
					} else {
						dProps.put(p.getName(), p);
					}
				}
			}

			if (dProps.containsKey("nixpath")) {
				nixpathExists = true;
			}
			return new Object[] { getXPath(dProps, clazz), index, nixpathExists };
		}

		/**
		 * Applies the same device-type filter as getXPath, but returns null when there is no
		 * index; searchInDevice reads null as "take all results".
		 */
		public Integer getIndex(){

			Device device = searchDevice != null ? searchDevice : DeviceManager.getInstance().findDeviceBySerial(deviceName);
			DeviceType deviceType = device.getDeviceType();

			/**
			 * IOS is mapped to IOS_APP type.
			 */
			if (deviceType == DeviceType.IOS) {
				deviceType = DeviceType.IOS_APP;
			}

			Integer index = null;
			for (Property p : descriptionProps) {
				// if device type of clazz equals device type
				// of current property
				if ((null == deviceType || null == p.getDeviceType() || deviceType == p.getDeviceType()
						|| p.getDeviceType() == DeviceType.UNKNOWN)) {
					if ("index".equals(p.getName())) {
						index = (Integer) p.getValue();
						break;
					}
				}
			}
			return index;
		}

		/**
		 * Generates a simple XPath for MClass using all non index properties
		 */
		public static String getXPath(Map<String, Property> propMap, Class<? extends AbstractTestableObject> clazz) {

			// First Check if the xpath was defined so no need to
			// generate
			Property xpath = propMap.get("xpath");
			// An explicit xpath takes precedence, then nixpath, and their "xpath=" (6 chars) and
			// "nixpath=" (8 chars) prefixes are stripped.
			if (xpath != null && xpath.getValue() != null && !xpath.getValue().toString().isEmpty()){ 
				if (xpath.getValue().toString().startsWith("xpath="))
					return xpath.getValue().toString().substring(6);
				else
					return xpath.getValue().toString();
			}

			Property nixpath = propMap.get("nixpath");
			if (nixpath != null && nixpath.getValue() != null && !nixpath.getValue().toString().isEmpty()){ 
				if (nixpath.getValue().toString().startsWith("nixpath="))	
					return nixpath.getValue().toString().substring(8);
				else
					return nixpath.getValue().toString();
			}

			String results = "";
			Map<String, PropertyMeta> pmeta = AbstractTestableObject.getPropsMeta(clazz);
			Map<String, Property> workCopy = new HashMap<String, Property>();
			workCopy.putAll(propMap);

			// Conditions follow the metadata's key order. A property with an empty value, or one
			// that getXPathProp skips, is consumed without adding a condition.
			for (String name : pmeta.keySet()) { 

				Property p = workCopy.remove(name);
				if (p == null) {
					continue;
				}

				String sVal = p.getValue() == null ? "" : p.getValue().toString();

				//Avoid null values
				if (name == null || name.isEmpty() || sVal == null || sVal.isEmpty()) 
					continue;

				String res = getXPathProp(name, sVal, p.isRegex());

				//Avoid xpath properties
				if (res == null)
					continue;

				results += (results.equals("")) ? ""
						: " and ";
				results += res;
			}

			// Any property the class metadata does not list is left in workCopy and rejected as
			// user input.
			if (workCopy.size() > 0) {
				throw new InternalException(null, "Invalid properties in description: " + workCopy, InternalException.USER_INPUT_ERROR);
			}
			return "//*" + (results.equals("") ? "" : "[" + results + "]");
		}

		protected static String getXPathProp(String name, String value, boolean isRegex) {

			//Avoid xpath properties
			if ("xpath".equals(name) ||
				"css".equals(name) ||
				"index".equals(name) ||
				"nixpath".equals(name)){
				return null;
			}

			// An MObject micclass adds no constraint; any other plain value becomes the regex
			// "value|MObject", so "MButton" also matches generic MObject nodes.
			if ("micclass".equals(name)) {
				if (MObject.class.getSimpleName().equalsIgnoreCase(value)){
					return null;
				}
				else if(!isRegex){
					isRegex = true;
					value = value + "|" + MObject.class.getSimpleName();
				}
			}

			String expr = "";
			// Literal values are quoted piece by piece and joined with \s+. "Sign  in" becomes
			// \QSign\E\s+\Qin\E, matching any run of whitespace between the words.
			if (!isRegex) {
				String[] split = value.split("\\s+");
				for (String part : split) {
					expr += (expr.equals("") ? ""
							: "\\s+")
							+ Pattern.quote(part);
				}
			} else {
				// In a regex, each whitespace run becomes \s+. The (?i) prefix below makes every
				// match case-insensitive.
				expr = value.replaceAll("\\s+", "\\\\s+");
			}
			return "cmd:matches(@" + name + ","
					+ XPathUtils.generateConcatForXPath("(?i)" + expr) + ")";
		}
	}
}
