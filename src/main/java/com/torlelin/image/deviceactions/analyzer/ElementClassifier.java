/*
 * Classifies UI dump nodes by platform and class name against static rule tables, and supplies
 * locator strings and attribute lists for matching them. getPlatform maps a node's runtime type to
 * a platform key. That key selects property names from platformProperties and class names from
 * platformClassNames, which containsElement uses to decide whether a node is an input element.
 * classRules, keyed by MObject subtype, backs the web-view and known-class checks; its null key
 * holds the generic known-class list. Property keys switch between two naming schemes depending on
 * ProductConfig.automationOnly.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.AndroidDumpNode;
import com.torlelin.device.AndroidNodeElement;
import com.torlelin.device.DeviceElementNode;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DumpElementIndex;
import com.torlelin.device.IosDumpNode;
import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.UiNode;
import com.torlelin.dom.wrapper.DefaultDumpNode;
import com.torlelin.image.agent.qtpaddin.MObject;
import com.torlelin.image.agent.qtpaddin.MWebView;
import com.torlelin.image.agent.wp.WPElement;
import com.torlelin.image.xpath.AttributeSource;
import com.torlelin.image.xpath.AttributeSpec;
import com.torlelin.imagestudio.model.DeviceKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class ElementClassifier implements DumpElementIndex, com.torlelin.image.xpath.AttributeSource {
	/**
	 * Shared instance; getRepository returns it on every instance.
	 */
	public final static ElementClassifier DEFAULT = new ElementClassifier("");
	public static ElementClassifier getDefault(){return DEFAULT;}
	public final static String PLATFORM_ANDROID = "android";
	public final static String PLATFORM_IOS = "ios";
	public final static String PLATFORM_WP = "wp";
	public final static String PLATFORM_WEB = "web";
	public final static String PLATFORM_BB = "bb";
	public final static String PLATFORM_ALL = "all";
	
	/**
	 * Any kind not listed here gets the PLATFORM_ALL property set.
	 */
	public static final LinkedHashSet<String> getPlatformProperties(DeviceKind kind){

		switch (kind) {
		case ANDROID:
			return platformProperties.get(PLATFORM_ANDROID);
		case IPHONE:
			return platformProperties.get(PLATFORM_IOS);
		case WINDOWS_PHONE:
			return platformProperties.get(PLATFORM_WP);
		case BB:
			return platformProperties.get(PLATFORM_BB);
		default:
			return platformProperties.get(PLATFORM_ALL);
		}
	}
	
	/**
	 * The null key holds the generic known-class list used by isKnownClassElement and
	 * isKnownValue; the MWebView entry drives web-view detection.
	 */
	public final static Map<Class<? extends MObject>, ElementClassSpec> classRules = new ElementClassMap();
	
	@Override
	public void setChildren(UiNode parent, List<UiNode> u2) {
		assert u2 != null;
		
		if (isWebElement(parent))
			u2.add(parent);
		
		for (UiNode c : parent.getChildren())
			setChildren(c, u2);
	}
	
	public static boolean isKnownClassElement(UiNode node){
		// Under automationOnly the keys are known_class and a platform-prefixed class key such as
		// android_class; otherwise knownSuperClass and class.
		String superClassName = node.getPropertyValue(ProductConfig.automationOnly ? "known_class" : "knownSuperClass");
        String nodeClassName = node.getPropertyValue(ProductConfig.automationOnly ? getPlatform(node) + "_class" : "class");
		
		ElementClassSpec classification = classRules.get(null);
		
		// Either the known superclass or the node's own class matching the generic null-keyed rule
		// is enough.
		if (superClassName != null && classification.matches(superClassName, null))
			return true;
		
		if (nodeClassName != null && classification.matches(nodeClassName, null))
        	return true;
		
		return false;
		
	}
	public static boolean isWebElement(UiNode node){
		// check if the element is known to be instance of webView
        assert classRules.containsKey(MWebView.class) && classRules.get(MWebView.class).pairs != null;
        String nodeClassName = node.getPropertyValue(ProductConfig.automationOnly ? getPlatform(node) + "_class" : "class");
		String superClassName = node.getPropertyValue(ProductConfig.automationOnly ? "known_class" : "knownSuperClass");
		assert nodeClassName != null || superClassName != null;
		return isWebClassName(nodeClassName) || 
				isWebClassName(superClassName);
		
	}
	
	public static boolean isWebClassName(String name){
		
		ElementClassSpec classification = classRules.get(MWebView.class);
		if (name == null)
			return false;
		// Besides the MWebView rule, any name that contains chrom in any letter case counts; e.g.
		// SomeChromeView matches.
		return classification.matches(name, null) || 
				name.toLowerCase().contains("chrom");
	}
	
	public final static Map<String, LinkedHashSet<String>> platformProperties = new AttributeNameMap();
	private static final Map<String, List<String>> platformClassNames = new TextInputClassMap();
	
	/**
	 * Set once at construction; when true, getAttributes marks the text attribute optional for
	 * every node.
	 */
	private final boolean includeAllProperties;
	
	/**
	 * Used only for DEFAULT; it also registers the new instance through
	 * AbstractArrayResource.setDefault.
	 */
	private ElementClassifier(String dummyParameter_forFutureProofing) {this(false); com.torlelin.device.AbstractArrayResource.setDefault(this);
	}
	
	/**
	 * Create a new instance
	 */
	public ElementClassifier() {
		this(false);
	}
	
	/**
	 * Create a new instance
	 * @param includeAllProperties force to include all properties without checking containsElement field
	 */
	public ElementClassifier(boolean includeAllProperties) {
		this.includeAllProperties = includeAllProperties;
		
	}
	
	/**
	 * For PLATFORM_ALL a class listed under any platform matches; otherwise only that platform's
	 * list is checked. The platform must be non-null.
	 */
	public static boolean isListed(String platform, String className){
		if (platform.equals(PLATFORM_ALL)){
			for (List<String> list : platformClassNames.values())
				if (list.contains(className))
					return true;
		}
		
        return platformClassNames.get(platform) != null && platformClassNames.get(platform).contains(className);
	}
	
	@Override
	public boolean containsElement(UiNode node) {
		// Web nodes, and DefaultDumpNode nodes that have a tag, are inputs exactly when the tag is
		// input in any case; a DefaultDumpNode without a tag falls through to the class lookup.
		String key = ProductConfig.automationOnly ? "html_tag" : "nodeName";
		
		if (node instanceof WebElementNode)
			return node.getPropertyValue(key) != null && node.getPropertyValue(key).equalsIgnoreCase("input");
		
		else if (node.getClass().equals(DefaultDumpNode.class) && node.getPropertyValue(key) != null)
			return node.getPropertyValue(key).equalsIgnoreCase("input");
		
		key = "class";
		// Under automationOnly, non-web platforms read a prefixed key such as ios_class, while web
		// keeps plain class.
		if (ProductConfig.automationOnly && !PLATFORM_WEB.equals(getPlatform(node)))
			key = (getPlatform(node) + "_") + key;
		return isListed(getPlatform(node), node.getPropertyValue(key));
	}
	
	public static String getPlatform(UiNode node){
		// The first matching type wins, and any node type not listed becomes PLATFORM_ALL.
		if (node instanceof AndroidDumpNode || node instanceof AndroidNodeElement)
			return PLATFORM_ANDROID;
		else if (node instanceof IosDumpNode)
			return PLATFORM_IOS;
		else if (node instanceof WPElement)
			return PLATFORM_WP;
		else if (node instanceof WebElementNode)
			return PLATFORM_WEB;
		else if (node instanceof DeviceElementNode)
			return PLATFORM_BB;
		else
			return PLATFORM_ALL;
	}
	
	@Override
	public String getLocator(UiNode node) {
		String ret = null;
		ret = node.getPropertyValue("id");
		if (ret == null)
			ret = node.getPropertyValue("accessibilityLabel");
		if (ret == null)
			ret = node.getPropertyValue("name");

		String txt = node.getPropertyValue("text");
		if (txt != null && !txt.isEmpty() && !containsElement(node)){
			if (ret == null)
				ret = txt;
			else
				ret = ret + "(\"" + txt + "\")";
		}else {
			String contentDescription = node.getPropertyValue("content");
			if (contentDescription != null) {
				if (ret == null)
					ret = contentDescription;
				else
					ret = ret + "(\"" + contentDescription + "\")";
			}
		}

		if (ret == null && node.getPropertyValue("class") != null)
			ret = node.getPropertyValue("class");

		return ret;
	}
	
	@Override
	public List<AttributeSpec> getAttributes(UiNode node) {
		// Keeps the platform set's insertion order and includes only properties the node actually
		// has.
		LinkedHashSet<String> names = platformProperties.get(getPlatform(node));
		if (names == null)
			return Collections.emptyList();
		
		List<AttributeSpec> attrs = new ArrayList<AttributeSpec>();
		
		for (String name : names) {
			// Every name other than text is must-exist; text is required only when
			// includeAllProperties is false and the node is not an input element.
			boolean mustExists = 
				(!includeAllProperties&&!containsElement(node)) ||
				!"text".equalsIgnoreCase(name);
			if (node.containsProperty(name))
				attrs.add(new AttributeSpec(name, mustExists));
		}
		
		// Add width & height
		try {
			// Adds the two size checks only when both values parse as positive integers; a missing
			// or non-numeric value is skipped by the catch below.
			String wKey = ProductConfig.automationOnly ? "dev_width" : "width";
			String hKey = ProductConfig.automationOnly ? "dev_height" : "height";
			if (Integer.parseInt(node.getPropertyValue(wKey)) > 0 &&
					Integer.parseInt(node.getPropertyValue(hKey)) > 0) {
				attrs.add(new AttributeSpec(wKey + ">0", false));
				attrs.add(new AttributeSpec(hKey + ">0", false));
			}
		}catch (Exception ignore){}
        
        //remove contentDescription property for non Android platform
		if(!(node instanceof AndroidNodeElement)){
			attrs.remove("contentDescription");
			if (ProductConfig.automationOnly)
				attrs.remove("accessibilitylabel");
		}

		return attrs;
	}
	
	//recursively searches for an element with a known class
    public boolean hasKnownDescendant(UiNode node) {
        for (UiNode subNode : node.getChildren()) {
        	String superClassName = subNode.getPropertyValue(ProductConfig.automationOnly ? "known_class" : "knownSuperClass");
        	if (superClassName == null)
        		superClassName =  subNode.getPropertyValue("class");
            if (isKnownKey(superClassName) || hasKnownDescendant(subNode)) {
                return true;
            }
        }
        return false;
    }
    @Override
    public boolean isKnownKey(String value){
    	//iterate all key pairs - except for null root
    	if (value==null) return false;
    	for (Map.Entry<Class<? extends MObject>, ElementClassSpec> entry : classRules.entrySet()){
    		if (entry.getKey()==null)  continue;
    		for (ImmutablePair<DeviceType, String> pair : entry.getValue().pairs){
    			if (pair.getRight().equals(value))
    				return true;
    		}
    	}
    	return false;
    }
    @Override
    public boolean isKnownValue(String value) {
    	if (value==null) return false;
		// Checks only the generic null-keyed list, the one that isKnownKey skips.
		for (ImmutablePair<DeviceType, String> pair : classRules.get(null).pairs) {
			if (pair.getRight().equals(value))
				return true;
		}
		return false;
    }

	@Override
	public AttributeSource getRepository() {
		return DEFAULT;
	}
}
