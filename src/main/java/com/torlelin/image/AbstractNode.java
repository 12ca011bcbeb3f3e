/*
 * Base for named tree nodes that also holds a static, process-wide name registry and the naming
 * rules. isValidName accepts a name that sanitizeName leaves unchanged and that is not a reserved
 * word in any letter case, or any name earlier passed to registerName.
 */
package com.torlelin.image;

import java.util.ArrayList;
import java.util.Hashtable;

public abstract class AbstractNode implements NamedTreeNode {
    /**
     * Hashtable rejects null keys, hence the null guard in registerName.
     */
    private static Hashtable<String, Boolean> registeredNames = new Hashtable<String, Boolean>();

    protected String name;

    protected static final ArrayList<String> reservedNames = new ReservedWords();
    
    @Override
    public boolean isContainer() {
		return (this instanceof ContainerNode);
	}

    public static void registerName(String name) {
        if (name == null) {
        	return;
        }
        AbstractNode.registeredNames.put(name, true);
    }
    
    public static boolean isRegistered(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        return AbstractNode.registeredNames.containsKey(name);
    }
    
    /**
     * Example: "Text" fails because it lowercases to the reserved "text", and "a-b" fails because
     * sanitizing changes it; both pass once registered.
     */
    public static boolean isValidName(String name) {
        return ((name != null) && 
        		(!name.isEmpty()) &&
        		name.equals(sanitizeName(name)) &&
        		!reservedNames.contains(name.toLowerCase())) ||
        	   ((name != null) &&
        		registeredNames.containsKey(name));
    }
    
    public static String sanitizeName(String name) {
        return replaceInvalidChars(name, "_");
    }
    
    public static String replaceInvalidChars(String input, String replacement)
    {
        if ((input == null) || (input.isEmpty())) {
        	return null;
        }

        StringBuilder builder = new StringBuilder();

        // Each character that is neither a Java identifier part nor a space gets the replacement
        // inserted before it and is still kept, so "a-b" becomes "a_-b"; '$' becomes '_'; spaces
        // pass through.
        for (char currentChar : input.toCharArray())
        {
            if (!Character.isJavaIdentifierPart(currentChar) && (currentChar != ' ')) {
            	builder.append(replacement);
            }
            
            if (currentChar == '$'){
            	builder.append("_");
            } else {
            	builder.append(currentChar);
            }
           
        }

        return builder.toString();
    }
    
    @Override
    public String getName() {
    	return this.name;
    }
    
}
