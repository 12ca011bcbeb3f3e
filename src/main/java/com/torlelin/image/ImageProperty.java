package com.torlelin.image;

import java.awt.Image;
import java.awt.image.RenderedImage;
import java.util.Hashtable;

/**
 * Typed keys for properties stored on grabbed images.
 */
public enum ImageProperty {
	/** this parameter indicates that while doing patch of landscape, model needs to rotate image before sending */
	ROTATE_IN_LANDSCAPE("@",Boolean.class); ///name: string for property in grabbed images, value:Java-type
	/**
	 * string which represents the property in the property-list-of-image
	 */
	private final String sVal;
	
	private final Class<?> valueClass;
	
	ImageProperty(String stringValue, Class<?> valueClass){
		this.sVal = stringValue;
		this.valueClass = valueClass;

	}
	
	@Override
	public String toString(){
		return this.sVal;
	}
	
	/**
	 * add the stringValue of this enum, and an value, to the hashtable.
	 * The type to guard the type of property, in order to strengthen the typed of 
	 * hashtable (normally it contains generic-type of 'Object').<br>
	 * NOTE: If the type of the property-value mismatches the expected type, an error is logged
	 * and the object is entirely rejected.
	 * @param propertyTable the properties-table to add to
	 * @param propertyValue the value of this property, if the type differs from expected, the value is rejected
	 */
	public <B,T extends B> void putIntoHashtable(Hashtable<String,B> propertyTable, T propertyValue){	
		if(this.isValidType(propertyValue)){	//the type is appropriate, put the value
			propertyTable.put(this.sVal, propertyValue);
		}else{
			ImageUtils.log.error("The type of value for maintained image property '"+this.toString()+"' mismatches the expectated type "+this.valueClass);
		}	
	}

	public Object getFromImage(RenderedImage image){
		Object propertyFromImage = image.getProperty(this.sVal);
		// Both null and UndefinedProperty come back as UndefinedProperty. A value of the wrong
		// type is still returned, with only a warning.
		if(propertyFromImage==null || propertyFromImage == Image.UndefinedProperty) 
			return Image.UndefinedProperty;
		else if(!this.isValidType(propertyFromImage))
			ImageUtils.log.warn("The type ("+propertyFromImage.getClass().getCanonicalName()+")"+
					"of the value of maintained property '"+this.name()+"' differs from expected type "+this.valueClass.getCanonicalName());
		return propertyFromImage;
	}
	/**
	 * check if the type of the input-parameter fits the expected type.
	 * @param inputValue value to check against the expected type of this (this.valueClass)
	 * @return true if the input-value is of the class (of it's sub-tyes) of the expected type
	 */
	private boolean isValidType(Object inputValue){
		// Null is never a valid value, because isInstance(null) is false.
		return this.valueClass.isInstance(inputValue);
	}
}
