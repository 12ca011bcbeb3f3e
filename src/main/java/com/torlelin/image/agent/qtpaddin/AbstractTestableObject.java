/*
 * Base for testable UI objects. Each object carries named description properties, a cache of
 * runtime property values, and functions exposed through reflection. Property metadata (a value
 * type and whether the property belongs in a description) comes from a class's static
 * propertiesMeta field or, for web proxies, from the web environment per element type; both
 * results are cached in static maps. The constructor keeps only the description properties that
 * the metadata knows, and Property.getValue converts raw values by the type the metadata gives.
 * run and execute resolve a function name to an annotated method, fill defaults from ArgMeta,
 * invoke it with the controller first, and normalise the returned map; buildDescription and
 * learnChildObjects walk the parent chain and marshal it to an XML Element fragment.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.device.DeviceType;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.qtpaddin.appDescription.Element;
import com.torlelin.image.agent.qtpaddin.web.MAutoLib;
import com.torlelin.image.agent.qtpaddin.web.MWebProxy;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type;
import com.torlelin.utils.MessageBundle;

import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import lombok.Lombok;

import org.apache.commons.lang3.ClassUtils;
import org.apache.log4j.Logger;

public abstract class AbstractTestableObject implements ITestable {

    /**
     * Shared by the whole class, including the nested Property class when a web metadata lookup
     * fails.
     */
    static Logger log = Logger.getLogger(AbstractTestableObject.class);

    /**
     * 5 * 60 * 1000 = 300000 milliseconds, i.e. five minutes.
     */
    protected int PROPERTIES_EXPIRE_TIME = 5 * 60 * 1000;           /* dynamic properties expiration in milliseconds */
    /**
     * Keyed by normalised property name. The constructor fills it from the runtime properties,
     * then adds each kept description value whose name the runtime set lacks.
     */
    protected final Map<String, Object> cachedRuntimeProperties = new HashMap<String, Object>();
    /**
     * Stamped with the construction time, whether or not runtime properties were given.
     */
    protected long cachedPropsTimeStamp = 0L;               /* last time properties has gathered in milliseconds */

    /**
     * getPropsMeta(Class) finds this field by its exact name through reflection. A subclass that
     * declares its own static propertiesMeta gets its own metadata; one that does not inherits the
     * nearest ancestor's map, ending at this single micclass entry.
     */
    private static final Map<String, PropertyMeta> propertiesMeta = new HashMap<String, PropertyMeta>();
    static {
        propertiesMeta.put("micclass", new PropertyMeta("micclass", Type.VariantType.String, true));
    }

    /**
     * Taken from a description property named micclass; stays null when there is none.
     */
    protected String micclass;                                              /* element class name (Button, Edit, etc.) */
    public final String displayName;                                      /* element display name (Login Button, Username Input, etc.) */

    /**
     * Cache of unmodifiable metadata maps, filled only for classes that declare propertiesMeta
     * themselves.
     */
    final static Map<Class<? extends AbstractTestableObject>, Map<String, PropertyMeta>> propsMapMeta = new HashMap<Class<? extends AbstractTestableObject>, Map<String, PropertyMeta>>();
    /**
     * Web metadata keyed by the element class name read from the web environment.
     */
    final static Map<String, Map<String, PropertyMeta>> propsMapMetaWeb = new HashMap<String, Map<String, PropertyMeta>>();
    /**
     * Set only after every web element has been loaded, and never cleared here, so the environment
     * is read again only if a load fails part way.
     */
    private static boolean propsMapMetaWebInit = false;

    /**
     * Web proxies share one Java class, so their metadata is picked by the element type string;
     * every other object is looked up by its runtime class.
     */
    public final static Map<String, PropertyMeta> getPropsMeta(AbstractTestableObject obj) {
        if ((obj instanceof MWebProxy)) {
            return getPropsMeta(obj.getElementType());
        }
        return getPropsMeta(obj.getClass());
    }

    @SuppressWarnings("unchecked")
    public final static Map<String, PropertyMeta> getPropsMeta(String type) {
        // The first call builds metadata for every web element class at once. The requested type
        // is looked up only afterwards, so a type the environment lacks yields null.
        if (!propsMapMetaWebInit) {
            // Each entry is read as a map with a "name" string and a "properties" map. That map
            // goes from property name to a map holding "type" and "for_description".
            for (Map element : (List<Map>) MAutoLib.getWebEnvironment()) {
                String clsName = (String) element.get("name");
                Map<String, PropertyMeta> propsMeta = new HashMap<String, PropertyMeta>();
                for (Map.Entry<String, Object> e : ((Map<String, Object>) element.get("properties")).entrySet()) {
                    Map<String, Object> prop = (Map<String, Object>) e.getValue();
                    PropertyMeta propMeta = new PropertyMeta(e.getKey(), Type.VariantType.getValueOf(prop.get("type").toString()), (Boolean) prop.get("for_description"));
                    propsMeta.put(e.getKey(), propMeta);
                }

                // overriding
                propsMeta.put("abs_x", new PropertyMeta("abs_x", Type.VariantType.Integer, false));
                propsMeta.put("abs_y", new PropertyMeta("abs_y", Type.VariantType.Integer, false));
                propsMeta.put("abs_width", new PropertyMeta("abs_width", Type.VariantType.Integer, false));
                propsMeta.put("abs_height", new PropertyMeta("abs_height", Type.VariantType.Integer, false));

                // The abs_ and dev_ position and size entries replace any same-named entry from
                // the environment, so they are always Integer and never part of a description,
                // whatever the environment declares.
                propsMeta.put("dev_x", new PropertyMeta("dev_x", Type.VariantType.Integer, false));
                propsMeta.put("dev_y", new PropertyMeta("dev_y", Type.VariantType.Integer, false));
                propsMeta.put("dev_width", new PropertyMeta("dev_width", Type.VariantType.Integer, false));
                propsMeta.put("dev_height", new PropertyMeta("dev_height", Type.VariantType.Integer, false));

                // Wrapped unmodifiable so callers cannot change the shared metadata.
                propsMapMetaWeb.put(clsName, Collections.unmodifiableMap(propsMeta));
            }
            propsMapMetaWebInit = true;
        }
        return propsMapMetaWeb.get(type);

    }

    @SuppressWarnings({"unchecked", "static-access"})
    public final static Map<String, PropertyMeta> getPropsMeta(Class<?> clazz) {
        // Only classes that declare the field land in this cache. A class that inherits it repeats
        // the failed field lookup on each call before reaching its ancestor's cached entry.
        if (propsMapMeta.containsKey(clazz)) {
            return propsMapMeta.get(clazz);
        }
        try {
            // getDeclaredField sees only fields declared by this exact class, which is what makes
            // the superclass walk below necessary.
            Field field = clazz.getDeclaredField("propertiesMeta");
            field.setAccessible(true);
            // The field is static, so the argument passed to get is not used as an instance.
            Map<String, PropertyMeta> propsMeta = Collections.unmodifiableMap((Map<String, PropertyMeta>) field.get(clazz));
            field.setAccessible(false);
            propsMapMeta.put((Class<? extends AbstractTestableObject>) clazz, propsMeta);
            return propsMeta;
        } catch (NoSuchFieldException e) {
            // Climbs while the superclass is still a testable object. AbstractTestableObject
            // declares propertiesMeta itself, so any subclass of it stops there at the latest.
            if (AbstractTestableObject.class.isAssignableFrom(clazz.getSuperclass())) {
                return getPropsMeta((Class<? extends AbstractTestableObject>) clazz.getSuperclass());
            } else {
                Logger.getLogger(clazz).error("This class does not have static field propertiesMeta", e);
                throw new Error(e);
            }
        } catch (Exception e) {
            Logger.getLogger(clazz).error("Failed to get propertiesMeta for this class", e);
            // Error is not an Exception, so it passes through the catch (Exception) in
            // addProperties instead of being logged there.
            throw new Error(e);
        }
    }


    /**
     * Holds only properties that the metadata knows, keyed by their normalised name; getProperties
     * and the description builders read from here.
     */
    protected final Map<String, Property> descriptionPropMap;


    /**
     * Created lazily by getObjectID.
     */
    private ObjectID objectID;

    /**
     * Example: runtime {text} with description {micclass, text, index} gives a cache that holds
     * the runtime text plus micclass and index. With null runtime properties the cache stays
     * empty.
     */
    public AbstractTestableObject(@Nullable String displayName, Collection<Property> descriptionProps, Collection<Property> runtimeProps) {
        descriptionPropMap = new HashMap<String, Property>();
        this.displayName = displayName;

        // micclass is read before metadata filtering, from the converted value. Property names are
        // already lower-cased, so "MicClass" matches too, and a repeated name keeps the last
        // value.
        if (descriptionProps != null) {
            for (Property descProp : descriptionProps) {
                if (descProp.getName().equals("micclass")) {
                    micclass = descProp.getValue().toString();
                }
            }
        }

        addProperties(descriptionProps);

        cachedPropsTimeStamp = System.currentTimeMillis();
        if (runtimeProps != null) {
            for (Property runtimeProp : runtimeProps) {
                cachedRuntimeProperties.put(runtimeProp.getName(), runtimeProp.getValue());
            }
            // Iterates the filtered map, so names the metadata rejected never reach the runtime
            // cache.
            for (Property descProp : getDescriptionProperties()) {
                if (!cachedRuntimeProperties.containsKey(descProp.getName())) {
                    cachedRuntimeProperties.put(descProp.getName(), descProp.getValue());
                }
            }
        }
    }

    /**
     * If the metadata lookup throws an Exception, the empty map stays in place and every property
     * is logged as unknown and dropped.
     */
    protected void addProperties(Collection<Property> props) {
        Map<String, PropertyMeta> propsMeta = new HashMap<String, PropertyMeta>();
        try {
            propsMeta = getPropsMeta(this);

        } catch (Exception e) {
            log.error("Failed to get propsMeta for " + this, e);
        }
        for (Property prop : props) {

            if (propsMeta.containsKey(prop.getName())) {
                // Converting here makes an unparsable value fail the constructor with
                // InternalException instead of failing at a later read.
                prop.getValue();    // test for exception
                // A later property with the same normalised name replaces an earlier one.
                descriptionPropMap.put(prop.getName(), prop);
            } else {
                log.warn("Unknown property: " + prop);
            }
        }
    }

    /**
     * The first call generates an ID and keeps whatever storeTestable returns, which replaces the
     * generated one. Later calls return that stored ID without registering again.
     */
    @Override
    final public ObjectID getObjectID() {
        if (objectID == null) {
            objectID = generateObjectID();
            objectID = QtpAddinControllerHelper.getInstance().storeTestable(objectID, this);
        }
        return objectID;
    }

    public Property getDescriptionProperty(String name) {
        // Normalises like Property: "Login Name" becomes "login_name", which matches the map keys.
        name = name.toLowerCase().replace(" ", "_");
        return descriptionPropMap.get(name);
    }

    public Object getDescriptionPropertyValue(String name) {
        // Returns the converted value, or null when no property of that name was kept.
        return getDescriptionProperty(name) != null ? getDescriptionProperty(name).getValue() : null;
    }

    @Override
    public String toString() {
        return "\n" + getDisplayName() + "[" + descriptionPropMap.entrySet() + "]";
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getElementType() {
        return this.getClass().getSimpleName();
    }

    @Override
    public List<Object> getProperties(String[] props) {
        List<Object> ret = new LinkedList<Object>();

        for (String prop : props) {
            Property d = descriptionPropMap.get(prop.toLowerCase().replace(" ", "_"));
            if (d == null || d.getValue() == null) {
                ret.add("");
            } else {
                ret.add(d.getValue());
            }
        }
        return ret;
    }

    /**
     * micclass is skipped because the element's type already comes from getElementType. Regex
     * flags are carried over as returned by isRegex.
     */
    private Element getDescriptionElement() {
        Element e = new Element();
        e.setName(getDisplayName());
        e.setType(getElementType());
        for (Property descriptionProp : descriptionPropMap.values()) {
            if (descriptionProp.getName().equalsIgnoreCase("micclass")) {
                continue;
            }
            Element.Property p = new Element.Property();
            p.setName(descriptionProp.getName());
            p.setValue(descriptionProp.getValue().toString());
            p.setRegExp(descriptionProp.isRegex());
            e.getProperty().add(p);
        }
        return e;
    }

    /**
     * Lists every metadata property, or only for-description ones when the flag is set, with its
     * current value from getProperties, so absent ones appear as "". idx is the element's depth
     * along the path.
     */
    private Element getAddElement(int idx, boolean withDescrProperties) {
        Element e = new Element();
        e.setName(getDisplayName());
        e.setType(getElementType());
        e.setIndex("" + idx);

        Map<String, PropertyMeta> propsMeta = getClass() == MWebProxy.class ? getPropsMeta(getElementType()) : getPropsMeta(getClass());
        for (PropertyMeta pm : propsMeta.values()) {
            if (withDescrProperties && !pm.forDescription) {
                continue;
            }
            if (pm.name.equalsIgnoreCase("micclass")) {
                continue;
            }
            // getProperties never returns null entries, so toString is safe to call on get(0).
            Object mpv = getProperties(new String[]{pm.name}).get(0);
            Element.Property p = new Element.Property();
            p.setName(pm.name);
            p.setValue(mpv.toString());
            e.getProperty().add(p);
        }
        return e;
    }

    /**
     * Builds from this object outward: each parent's element wraps the previous one. A Button
     * inside a Form inside a Window marshals as Window containing Form containing Button. Every
     * object in the parent chain must be an AbstractTestableObject for the cast.
     */
    @Override
    public String buildDescription() {
        try {
            ITestable obj = this;
            Element description = null;
            Element e;
            do {
                e = ((AbstractTestableObject) obj).getDescriptionElement();
                e.setElement(description);
                description = e;
            } while ((obj = obj.getParent()) != null);

            // A JAXB context is created on every call.
            JAXBContext jaxbContext = JAXBContext.newInstance(Element.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);
            // Fragment mode omits the XML declaration, and with unformatted output the result is a
            // single line.
            jaxbMarshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
            StringWriter sw = new StringWriter();
            jaxbMarshaller.marshal(description, sw);
            return sw.toString();
        } catch (Throwable t) {
            // sneakyThrow rethrows the original throwable unchanged, without declaring or wrapping
            // it.
            throw Lombok.sneakyThrow(t);
        }
    }

    /**
     * Sets up the controller for the command, resolves and invokes the method, then makes sure the
     * result has a status and a retKey that names a key present in the map.
     */
    public Map<String, Object> execute(String funcName, Object[] args, QtpAddinControllerInterface controller) {
        controller.initCommandParams();
        // The suffix is matched case-insensitively and cut by its 12-character length, so
        // "ClickFromUserFunc" becomes "Click".
        if (funcName.toLowerCase().endsWith("fromuserfunc")) {
            funcName = funcName.substring(0, funcName.length() - "fromuserfunc".length());
        }
        // Copied into a mutable list because findMatchingMethod appends and replaces entries with
        // default values.
        List<Object> funcArgs = new LinkedList<Object>(Arrays.asList(args));
        // findMatchingMethod throws for an unknown name outside the try below, so that error
        // reaches the caller. It returns null when the arguments do not fit.
        Method m = findMatchingMethod(funcName, this.getClass(), funcArgs);
        Object[] argsArray = funcArgs.toArray();
        if (m != null) {
            try {
                // Every exposed method takes the controller as its first parameter, so the user
                // arguments shift by one.
                Object[] functionArgs = new Object[argsArray.length + 1];
                functionArgs[0] = controller;
                for (int i = 0; i < argsArray.length; i++) {
                    functionArgs[i + 1] = argsArray[i];
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> retObj = (Map<String, Object>) m.invoke(this, functionArgs);
                retObj.put("method", m.getName());

                // A non-empty "errorMessage" marks the call as failed,
                // and it becomes the value that run() returns.
                if (retObj != null && retObj.containsKey("errorMessage") && retObj.get("errorMessage") != null && !"".equals(retObj.get("errorMessage"))) {
                    retObj.put("status", "false");
                    retObj.put("retKey", "errorMessage");
                }

                // A method that set no status counts as successful.
                if (retObj != null && !retObj.containsKey("status")) {
                    retObj.put("status", "true");
                }

                // Example: {"value": 5, "retKey": "value"} keeps its retKey, while {"retKey":
                // "missing"} falls back to "status".
                if (retObj != null && (!retObj.containsKey("retKey") || !retObj.containsKey(retObj.get("retKey")))) {
                    retObj.put("retKey", "status");
                }

                return retObj;
            } catch (Throwable t) {
                // Unwraps the reflection wrapper so the error map describes the exception the
                // method itself threw.
                if (t instanceof InvocationTargetException && t.getCause() instanceof Throwable) {
                    t = t.getCause();
                }
                return QtpAddinControllerHelper.buildErrorMessageMap(t);
            }
        } else {
            // Reached when a mandatory argument is missing or an argument's type does not fit; the
            // message used is the command-not-found one.
            return QtpAddinControllerHelper.buildErrorMessageMap(MessageBundle.getString("uft.addin.Run.CommandNotFound.error.message", funcName, getElementType()));
        }
    }

    /**
     * Parameter 0 is the controller, so method parameter i matches funcArgs index i - 1. Omitted
     * optional arguments are filled in place with parsed defaults. Null means the arguments do not
     * fit this method.
     */
    protected static Method findMatchingMethod(String funcName, Class<? extends AbstractTestableObject> clazz, List<Object> funcArgs) {
        final Map<String, Method> methodMap = getExposedMethodsMap(clazz);
        Method m = methodMap.get(funcName.toLowerCase());
        if (m == null) {
            throw new InternalException(new NoSuchMethodException(), MessageBundle.getString("uft.addin.Run.CommandNotFound.error.message", funcName, clazz.getSimpleName()), InternalException.USER_INPUT_ERROR);
        }

        for (int i = 1; i < m.getParameterTypes().length; i++) {
            try {
                ArgMeta argMeta = null;
                // If several ArgMeta annotations are found, the last one wins.
                for (Annotation a : m.getParameterAnnotations()[i]) {
                    if (a instanceof ArgMeta) {
                        argMeta = ((ArgMeta) a);
                    }
                }
                Class<?> expType = m.getParameterTypes()[i];
                Object value = null;

                // An argument counts as omitted whether the list is too short or the entry is
                // null.
                if ((funcArgs.size() < i) || (funcArgs.get(i - 1) == null)) {   //check if value was not entered
                    // An omitted argument needs an ArgMeta on its parameter; without one the call
                    // fails through the catch below with an arg-numbered InternalException.
                    if (argMeta.isMandatory()) {
                        return null;
                    }

                    // Earlier iterations leave the list at least i - 1 long, so one add brings it
                    // to exactly i.
                    if (funcArgs.size() < i) {
                        funcArgs.add(null);     // resize to match current argument
                    }

                    // Picks the default by simple type name: Integer with "3" gives 3, Boolean
                    // with "" gives false, Integer with "" throws NumberFormatException, which
                    // becomes an InternalException below.
                    switch (expType.getSimpleName()) { // get default value
                        case "Integer":
                            value = new Integer(argMeta.defaultValue());
                            break;
                        case "Double":
                            value = new Double(argMeta.defaultValue());
                            break;
                        case "Boolean":
                            value = new Boolean(argMeta.defaultValue());
                            break;
                        case "String":
                        default:
                            value = argMeta.defaultValue();
                            break;
                    }
                    funcArgs.set(i - 1, value);

                } else { //args(i-1) exist and not null and we want to make sure the inner object type is equal to the method params type
                    // ClassUtils.isAssignable allows autoboxing, so an Integer fits an int
                    // parameter, but a Double does not fit an Integer one.
                    if (!ClassUtils.isAssignable(funcArgs.get(i - 1).getClass(), expType)) {
                        return null;
                    }
                }
            } catch (Exception e) {
                throw new InternalException(new InvalidParameterException(), "Error in arg #" + i + ": " + e.getMessage(), InternalException.USER_INPUT_ERROR);
            }
        }
        // Arguments beyond the method's parameter count are not checked here; invoke rejects the
        // count, and execute reports that as an error map.
        return m;
    }

    public static Collection<Method> getExposedMethods(Class<? extends AbstractTestableObject> clazz) {
        return getExposedMethodsMap(clazz).values();
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Method> getExposedMethodsMap(Class<? extends AbstractTestableObject> clazz) {
        try {
            Map<String, Method> exposedMethods = new HashMap<String, Method>();
            for (Method m : clazz.getMethods()) {
                if (!(m.getGenericReturnType() instanceof ParameterizedType)) {
                    continue;
                }
                ParameterizedType type = (ParameterizedType) m.getGenericReturnType();
                if (!(type.getRawType().equals(Map.class))) {
                    continue;
                }
                if (type.getActualTypeArguments().length != 2
                        || !type.getActualTypeArguments()[0].equals(String.class)
                        || !type.getActualTypeArguments()[1].equals(Object.class)) {
                    continue;
                }
                boolean isExposed = false;
                for (Annotation a : m.getAnnotations()) {
                    if (a instanceof FunctionMeta) {
                        // An override method records null under its name and is not exposed
                        // itself. The null still marks the name as taken, so the superclass merge
                        // does not refill it, and findMatchingMethod then reports that name as not
                        // found.
                        if (((FunctionMeta) a).override()) {
                            exposedMethods.put(m.getName().toLowerCase(), null);
                            break;
                        }
                        isExposed = true;
                        break;
                    }
                }
                if (!isExposed || m.getParameterTypes().length < 1 || !ControllerInterface.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    continue;
                }
                // -- now we know it is a valid exposed method, and check parameters
                for (int i = 1; i < m.getParameterTypes().length; i++) {
                    for (Annotation a : m.getParameterAnnotations()[i]) {
                        if (a instanceof ArgMeta) {
                            break;
                        }
                    }
                }
                // Two qualifying methods whose names differ only in case, or that are overloads,
                // make the whole lookup fail.
                if (exposedMethods.containsKey(m.getName().toLowerCase())) {
                    throw new Exception("Ambiguty Error: More then one function declaration exists for '" + m.getName() + "' in class " + clazz.getSimpleName());
                } else {
                    exposedMethods.put(m.getName().toLowerCase(), m);
                }
            }
            // Fills only names still absent, so this class's entries, including override nulls,
            // win over inherited ones.
            if (AbstractTestableObject.class.isAssignableFrom(clazz.getSuperclass())) {
                for (Method m : getExposedMethods((Class<? extends AbstractTestableObject>) clazz.getSuperclass())) {
                    if (m != null && !exposedMethods.containsKey(m.getName().toLowerCase())) {
                        exposedMethods.put(m.getName().toLowerCase(), m);
                    }
                }
            }
            return exposedMethods;
        } catch (Throwable t) {
            throw Lombok.sneakyThrow(t);
        }
    }

    @Override
    public Object run(String funcName, Object... args) {
        Map<String, Object> ret = execute(funcName, args, QtpAddinControllerHelper.getInstance());
        return ret.get(ret.get("retKey"));
    }

    public List<ITestable> getChildren() {
        return getChildren(null);
    }

    @Override
    public List<ITestable> getChildren(@Nullable String childPredicate) {
        return new LinkedList<ITestable>();
    }

    /**
     * Builds the path root-first, so index 0 is the root and each deeper object nests inside its
     * parent, with only for-description properties. Object IDs are appended to the caller's list
     * in the same root-first order, only after marshalling succeeds, and getObjectID may register
     * objects along the way.
     */
    @Override
    public String learnChildObjects(String predicate, List<String> ids) {
        try {
            List<ITestable> pathFromRoot = new LinkedList<ITestable>();
            ITestable obj = this;
            do {
                pathFromRoot.add(0, obj);
            } while ((obj = obj.getParent()) != null);

            Element first = null;
            Element last = null;
            int i = 0;
            for (ITestable pathObj : pathFromRoot) {
                Element e = ((AbstractTestableObject) pathObj).getAddElement(i, true);
                if (last != null) {
                    last.setElement(e);
                } else {
                    first = e;
                }
                last = e;
                i++;
            }

            JAXBContext jaxbContext = JAXBContext.newInstance(Element.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);
            jaxbMarshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);

            StringWriter sw = new StringWriter();
            jaxbMarshaller.marshal(first, sw);

            for (ITestable pathObj : pathFromRoot) {
                ids.add(pathObj.getObjectID().stringify());
            }
            return sw.toString();
        } catch (Throwable t) {
            throw Lombok.sneakyThrow(t);
        }
    }

    /**
     * Called at most once per object, by getObjectID.
     */
    abstract protected ObjectID generateObjectID();

    /**
     * Returns the map's live values view, so later changes to the map show through it.
     */
    public Collection<Property> getDescriptionProperties() {
        return this.descriptionPropMap.values();
    }

    /**
     * Uses the same four fields as equals, so equal objects hash alike. The result changes when
     * either map's contents change.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((cachedRuntimeProperties == null) ? 0 : cachedRuntimeProperties.hashCode());
        result = prime * result + ((descriptionPropMap == null) ? 0 : descriptionPropMap.hashCode());
        result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
        result = prime * result + ((micclass == null) ? 0 : micclass.hashCode());
        return result;
    }

    /**
     * Equal only for the exact same class with equal runtime cache, description map, displayName
     * and micclass; objectID and the timestamp are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AbstractTestableObject other = (AbstractTestableObject) obj;
        if (cachedRuntimeProperties == null) {
            if (other.cachedRuntimeProperties != null)
                return false;
        } else if (!cachedRuntimeProperties.equals(other.cachedRuntimeProperties))
            return false;
        if (descriptionPropMap == null) {
            if (other.descriptionPropMap != null)
                return false;
        } else if (!descriptionPropMap.equals(other.descriptionPropMap))
            return false;
        if (displayName == null) {
            if (other.displayName != null)
                return false;
        } else if (!displayName.equals(other.displayName))
            return false;
        if (micclass == null) {
            if (other.micclass != null)
                return false;
        } else if (!micclass.equals(other.micclass))
            return false;
        return true;
    }

    /**
     * Type of one property of a test object class, and whether it takes part in the object's
     * description.
     */
    public static class PropertyMeta {
        public final String name;
        public final Type.VariantType type;
        /**
         * Decides whether getAddElement includes the property when only description properties are
         * requested.
         */
        public final boolean forDescription;

        public PropertyMeta(String name, Type.VariantType type, boolean forDescription) {
            this.name = name;
            this.type = type;
            this.forDescription = forDescription;
        }
    }

    /**
     * Marks a method as a function exposed to the test tool. override hides the inherited function
     * of the same name; hide keeps the function out of the published list.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface FunctionMeta {
        String description() default "";

        Type.VariantType returnType() default Type.VariantType.Void;

        boolean override() default false;

        boolean hide() default false;
    }

    /**
     * Describes an argument of an exposed function; an omitted optional argument takes
     * defaultValue, parsed for the parameter's type.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    public @interface ArgMeta {
        String name();

        /**
         * Omitting a mandatory argument makes findMatchingMethod return null, which execute
         * reports as an error.
         */
        boolean isMandatory() default true;

        /**
         * Parsed by the parameter's simple type name, so it must be numeric text for Integer and
         * Double parameters.
         */
        String defaultValue() default "";
    }

    /**
     * A named raw value whose type comes from the metadata of its class or web class name; each
     * getValue call converts the raw value again. "o_index" is renamed "index"; other names are
     * lower-cased with spaces turned into underscores, so "Login Name" becomes "login_name". Only
     * the class-based constructor converts during construction.
     */
    public static class Property {
        protected static final long serialVersionUID = 7853139141305824128L;
        private final String name;
        private final Object value;
        private boolean regex = false;
        /**
         * When null, getType looks up metadata by webClazzName instead.
         */
        public Class<? extends AbstractTestableObject> clazz = null;
        public String webClazzName;

        public Property(String name, Object value, Class<? extends AbstractTestableObject> clazz) {
            if (name.equals("o_index")) {
                this.name = "index";
            } else {
                this.name = name.replace(" ", "_").toLowerCase();
            }
            this.value = value;
            this.clazz = clazz;
            getValue();   // test for exception
        }

        /**
         * Unlike the class-based constructor, this one stores the value without converting it, so
         * a bad value fails only when it is first read.
         */
        public Property(String name, Object value, String webClazzName) {
            this.webClazzName = webClazzName;
            this.value = value;

            if (name.equals("o_index")) {
                this.name = "index";
            } else {
                this.name = name.replace(" ", "_").toLowerCase();
            }
        }

        /**
         * Locator-like names are never regular expressions, whatever setRegex was given.
         */
        public boolean isRegex() {
            switch (name) {
                case "index":
                case "o_index":
                case "html_tag":
                case "css":
                case "xpath":
                case "href":
                case "html_id":
                    return false;
                default:
                    return regex;
            }
        }

        public void setRegex(boolean regex) {
            this.regex = regex;
        }

        /**
         * Reads the stored name with its platform prefix; getName is the one that strips it.
         */
        public DeviceType getDeviceType() {
            if (name.startsWith("android_")) {
                return DeviceType.ANDROID;
            } else if (name.startsWith("wp_")) {
                return DeviceType.WP8;
            } else if (name.startsWith("ios_")) {
                return DeviceType.IOS_APP;
            } else if (name.startsWith("bb_")) {
                return DeviceType.BB;
            }
            return DeviceType.UNKNOWN;
        }

        /**
         * Looks up the prefix-stripped name, so "android_text" is typed as "text". Without
         * metadata it falls back to the fixed table: "width" gives Integer and an unlisted name
         * gives String.
         */
        public Type.VariantType getType() {
            final String precionName = getName().toLowerCase();
            PropertyMeta pm = null;
            Type.VariantType type = null;
            Map<String, PropertyMeta> propsMeta = null;

            // A failing web lookup is logged and leaves propsMeta null, so the fixed table
            // decides.
            if (clazz == null) {
                try {
                    propsMeta = AbstractTestableObject.getPropsMeta(webClazzName);

                } catch (Exception e) {

                    AbstractTestableObject.log.error("No PropertyMeta found for web class " + webClazzName, e);
                }
            } else {
                propsMeta = AbstractTestableObject.getPropsMeta(clazz);
            }

            pm = propsMeta == null ? null : propsMeta.get(precionName);
            type = pm == null ? null : pm.type;
            if (type == null) {
                switch (precionName) {
                    case "index":
                    case "abs_x":
                    case "abs_y":
                    case "dev_x":
                    case "dev_y":
                    case "o_index":
                    case "width":
                    case "height":
                    case "dev_width":
                    case "dev_height":
                        type = Type.VariantType.Integer;
                        break;
                    case "visible":
                    case "disabled":
                    case "in_viewport":
                    case "has_dimension":
                    case "on_screen":
                    case "enabled":
                    case "checked":
                        type = Type.VariantType.Boolean;
                        break;
                    case "predicate":
                        type = Type.VariantType.Function;
                        break;
                    default:
                        type = Type.VariantType.String;
                }
            }
            return type;
        }

        /**
         * Strips at most one platform prefix: "ios_label" becomes "label".
         */
        public String getName() {
            String precionName = name.toLowerCase().replace(" ", "_");
            if (precionName.startsWith("android_")) {
                precionName = precionName.substring("android_".length());
            } else if (precionName.startsWith("wp_")) {
                precionName = precionName.substring("wp_".length());
            } else if (precionName.startsWith("ios_")) {
                precionName = precionName.substring("ios_".length());
            } else if (precionName.startsWith("bb_")) {
                precionName = precionName.substring("bb_".length());
            }
            return precionName;
        }

        @Override
        public String toString() {
            return "[" + name + ", " + value + "]";
        }

        /**
         * Example conversions: Integer "12.7" becomes 12 through Double and truncation; an ""
         * index becomes 0. Boolean values "0", 0, false and "FALSE" give false, anything else, ""
         * included, gives true. Null stays null for every type.
         */
        public Object getValue() {
            try {
                if (value == null) {
                    return null;
                }
                switch (getType()) {
                    case String:
                        return value.toString();
                    case Integer:
                        if (getName().equals("index") && "".equals(value)) {
                            return 0;
                        }
                        return Double.valueOf(value.toString()).intValue();
                    case Decimal:
                        return Double.valueOf(value.toString());
                    case Boolean:
                        return !(value.equals("0") || value.equals(0) || value.equals(false) || (value.toString().equalsIgnoreCase("false")));
                    case Function:
                        return value.toString();
                    default:
                        return value;
                }
            } catch (Exception e) {
                // Any conversion failure is reported with the name, the raw value and the resolved
                // type.
                throw new InternalException(e, "Could not parse value. Property name: '" + name + "'. Property value: '" + value + "'. Property type: '" + getType() + "'.",
                        InternalException.INTERNAL_ERROR);
            }
        }

        /**
         * Hashes clazz by name; equals compares the same five fields.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((clazz == null) ? 0 : clazz.getName().hashCode());
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            result = prime * result + (regex ? 1231 : 1237);
            result = prime * result + ((value == null) ? 0 : value.hashCode());
            result = prime * result + ((webClazzName == null) ? 0 : webClazzName.hashCode());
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
            Property other = (Property) obj;
            if (clazz == null) {
                if (other.clazz != null)
                    return false;
            } else if (!clazz.equals(other.clazz))
                return false;
            if (name == null) {
                if (other.name != null)
                    return false;
            } else if (!name.equals(other.name))
                return false;
            if (regex != other.regex)
                return false;
            if (value == null) {
                if (other.value != null)
                    return false;
            } else if (!value.equals(other.value))
                return false;
            if (webClazzName == null) {
                if (other.webClazzName != null)
                    return false;
            } else if (!webClazzName.equals(other.webClazzName))
                return false;
            return true;
        }
    }
}
