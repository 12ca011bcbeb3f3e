package com.torlelin.image.agent.qtpaddin;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Represent Micclass: MDriver, the root of the test objects, holding the settings of the run:
 * how long to wait for a busy object, whether web elements are scrolled into view before an
 * action, and the log files added for the run.
 */
public class MDriver extends AbstractTestableObject {

	private static Map<String, PropertyMeta> propertiesMeta = new HashMap<String, PropertyMeta>();
	static {
		propertiesMeta.put("micclass", new PropertyMeta("micclass", VariantType.String, false));
	}

	private static final MDriver INSTANCE = new MDriver();

	/** Milliseconds to wait for an object to stop being busy. */
	public long busyTimeout = 20000;
	/** Scroll web elements into view before acting on them. */
	public boolean webAutoScroll = false;

	private final List<Appender> tempLogAppenders = new LinkedList<Appender>();

	private MDriver() {
		super("MDriver", Collections.<Property>emptyList(), null);
	}

	public static MDriver getInstance() {
		return INSTANCE;
	}

	/**
	 * The description properties of the driver.
	 */
	public static Collection<Property> getDriverProperties() {
		return INSTANCE.getDescriptionProperties();
	}

	@FunctionMeta(returnType = VariantType.Void, description = "Set the time in milliseconds to wait for a busy object")
	public Map<String, Object> setBusyTimeout(ControllerInterface controller,
			@ArgMeta(name = "Timeout", isMandatory = true) Integer timeout) {
		busyTimeout = timeout;
		return new HashMap<String, Object>();
	}

	@FunctionMeta(returnType = VariantType.Void, description = "Scroll web elements into view before acting on them")
	public Map<String, Object> setWebAutoScroll(ControllerInterface controller,
			@ArgMeta(name = "AutoScroll", isMandatory = true) Boolean autoScroll) {
		webAutoScroll = autoScroll;
		return new HashMap<String, Object>();
	}

	@FunctionMeta(returnType = VariantType.Void, description = "Write the agent log also to the given file until the end of the run")
	public synchronized Map<String, Object> addLogFile(ControllerInterface controller,
			@ArgMeta(name = "Path", isMandatory = true) String path) throws IOException {
		Appender appender = new FileAppender(new PatternLayout("%d %-5p [%t] %c{1} - %m%n"), path);
		Logger.getRootLogger().addAppender(appender);
		tempLogAppenders.add(appender);
		return new HashMap<String, Object>();
	}

	/**
	 * Removes and closes the log files added for the run.
	 */
	public synchronized void removeTempLogAppenders() {
		for (Appender appender : tempLogAppenders) {
			Logger.getRootLogger().removeAppender(appender);
			appender.close();
		}
		tempLogAppenders.clear();
	}

	@Override
	protected ObjectID generateObjectID() {
		return ObjectID.getObjectIDBuilder().setIdType(ObjectID.IdType.MDRIVER).build();
	}

	@Override
	public ITestable getParent() {
		return null;
	}

	@Override
	public tagRECT getRectangle() {
		return null;
	}
}
