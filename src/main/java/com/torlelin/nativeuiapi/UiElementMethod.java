/*
 * Describes one callable method of a UI element and turns it into a short display signature or a
 * call script for the device platform. Instances come from one of two sources. One is a JSON array
 * that Gson maps straight onto the fields. The other is a WP methods message, whose prototype
 * strings are split into return type, name and parameter types. getCallScript picks the Android,
 * iOS or WP builder. Each builder fills every parameter with a fixed placeholder value chosen by
 * exact type name, and writes null for any type it does not recognise.
 */
package com.torlelin.nativeuiapi;

import com.torlelin.device.DeviceType;
import com.torlelin.device.wp.messages.WPGetMethodsMsg;
import com.torlelin.device.wp.messages.WPMethodMsg;
import com.google.gson.Gson;

import org.apache.log4j.Logger;

public class UiElementMethod {

private static Logger _log = Logger.getLogger(UiElementMethod.class);
	
	
	// field names double as the JSON keys read by Gson
	private  String mn = null;
	/**
	 * Full signature text; only the WP script uses it, as the "name" value.
	 */
	private  String prototype = null;
	private  String cc = null;
	/**
	 * Return type; it may be a dotted name, and toString keeps only the last segment.
	 */
	private  String r = null;
	
	/**
	 * Parameter type names; the script builders compare each one by exact string match.
	 */
	private  String[] p = null;

	
	public String getPrototype() {
		return prototype;
	}

	public void setPrototype(String prototype) {
		this.prototype = prototype;
	}

	public String getMn() {
		return mn;
	}

	public void setMn(String mn) {
		this.mn = mn;
	}

	public String getCc() {
		return cc;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public String getR() {
		return r;
	}

	public void setR(String r) {
		this.r = r;
	}

	public String[] getP() {
		return p;
	}

	public void setP(String[] p) {
		this.p = p;
	}

	@Override
	public String toString() {
		// A null return type is replaced by "void" and stored in the field, so getR returns "void"
		// after toString has run. Example: r "java.lang.String", mn "getText", p
		// {"int","java.lang.Object"} gives "String getText(int, Object)".
		StringBuffer sb = new StringBuffer();
		if (r == null) {
			r = "void";
		}
		
		String[] retParts = r.split("\\.");
		sb.append(retParts[retParts.length-1]);
		sb.append(" ");
		sb.append(mn);
		sb.append("(");
		if (p != null) {
			for (int i = 0; i < p.length; i++) {
				if (i != 0) {
					sb.append(", ");
				}
				
				String[] paramParts = p[i].split("\\.");
				sb.append(paramParts[paramParts.length-1]);
			}
		}
		sb.append(")");
		return sb.toString();
	}	
	
	/**
	 * Android, IOS and IOS_APP, and WP8 each get their own builder; every other device type yields
	 * an empty string.
	 */
	public String getCallScript(DeviceType type) {
		String ret = "";
		
		switch (type) {
		case ANDROID:
			ret = getAndroidCallScript();
			break;
		case IOS:
		case IOS_APP:
			ret = getIosCallScript();
			break;
		case WP8:
			ret = getWPCallScript();
			break;
		default:
			return "";
		}
		
		return ret;
	}
	
	/**
	 * Builds JSON such as {"name":"<prototype>","arguments":["0", "string"]} for p
	 * {"Int32","String"}. "arguments" is omitted only when p is null; an empty p, as the WP parser
	 * produces for no parameters, gives "arguments":[].
	 */
	private String getWPCallScript() {
		StringBuffer result = new StringBuffer();
		
		result.append("{\"name\":\"");
		result.append(prototype);
		result.append("\"");
		
		if (p != null) {
			result.append(",\"arguments\":[");
		
			for (int i = 0; i < p.length; i++) {
				if (i != 0) {
					result.append(", ");
				}
				
				String type = p[i];
				if ("Byte".equals(type) || "SByte".equals(type) || "Decimal".equals(type)
						|| "Int32".equals(type) || "UInt32".equals(type)|| "Int64".equals(type)
						|| "UInt64".equals(type) || "Int16".equals(type) || "UInt16".equals(type)) 
				{
					result.append("\"0\"");
				}
				else if ("Double".equals(type) || "Single".equals(type)) {
					result.append("\"0.0\"");
				}
				else if ("Char".equals(type)) { 
					// Char is written as a single-quoted literal, unlike the double-quoted strings
					// the other branches append.
					result.append("'a'");
				}
				else if ("String".equals(type)) {
					result.append("\"string\"");
				}
				else if ("Boolean".equals(type)) {
					result.append("\"true\"");
				}
				else {
					_log.warn("Unknown type / not primitive: " + type);
					result.append("null");
				}
			}
			result.append("]");
		}
		
		result.append("}");
		return result.toString();
	}
	
	/**
	 * Wraps a JSON object in invokeMethod:'...', keyed by the selector name. Example: mn
	 * "setValue:" with p {"float"} gives
	 * invokeMethod:'{"selector":"setValue:","arguments":["0.0"]}'.
	 */
	private String getIosCallScript() {
		StringBuffer sb = new StringBuffer();
		sb.append("invokeMethod:'{");
		
		sb.append("\"selector\":\"");
		sb.append(mn);
		sb.append("\"");
		
		if (p != null) {
			sb.append(",\"arguments\":[");
		
			for (int i = 0; i < p.length; i++) {
				if (i != 0) {
					sb.append(", ");
				}
				
				String type = p[i];
				if ("int".equals(type) || "short".equals(type) || "long".equals(type) || "unsigned int".equals(type)
						|| "unsigned short".equals(type)|| "unsigned long".equals(type)|| "unsigned char".equals(type)
						|| "long long".equals(type)|| "unsigned long long".equals(type)) {
					sb.append("\"0\"");
				}
				else if ("double".equals(type) || "float".equals(type)) {
					sb.append("\"0.0\"");
				}
				else if ("char".equals(type)) { 
					sb.append("\"true\"");
				}
				else if ("id".equals(type)) {
					sb.append("\"string\"");
				}
				else if ("bool".equals(type)) {
					sb.append("\"true\"");
				}
				else {
					_log.warn("Unknown type / not primitive: " + type);
					sb.append("null");
				}
			}
			sb.append("]");
		}
		sb.append("}'");
		
		return sb.toString();
	}
	
	/**
	 * Produces a statement such as view.setEnabled(true); for p {"boolean"}. Any non-primitive
	 * type, including String, becomes null.
	 */
	private String getAndroidCallScript() {
		StringBuffer sb = new StringBuffer();
		sb.append("view.");
		sb.append(mn);
		sb.append("(");
		if (p != null) {
			for (int i = 0; i < p.length; i++) {
				if (i != 0) {
					sb.append(", ");
				}
				
				String type = p[i];
				if ("int".equals(type) || "short".equals(type) || "long".equals(type)) {
					sb.append("0");
				}
				else if ("double".equals(type) || "float".equals(type)) {
					sb.append("0.0");
				}
				else if ("char".equals(type)) { 
					sb.append("'a'");
				}
				else if ("boolean".equals(type)) {
					sb.append("true");
				}
				else {
					_log.warn("Unknown type / not primitive: " + type);
					sb.append("null");
				}
			}
		}
		sb.append(");");
		
		return sb.toString();
	}

	/**
	 * The class of an empty array literal is UiElementMethod[].class, so Gson builds the typed
	 * array directly.
	 */
	public static UiElementMethod[] initFromJSon(String jsonStr) {
		Gson gson = new Gson();

		return gson.fromJson(jsonStr, (new UiElementMethod[]{}).getClass());
		
	}
	
	/**
	 * If the message reports an error, an empty array is returned, never null.
	 */
	public static UiElementMethod[] initFromJSonWP(String jsonStr) {
		Gson gson = new Gson();

		WPGetMethodsMsg methodsArray = gson.fromJson(jsonStr, WPGetMethodsMsg.class);
		
		UiElementMethod[] ret = new UiElementMethod[]{};
		
		if (!methodsArray.isError())
		{
			ret = new UiElementMethod[methodsArray.getMethods().length];
			int i = 0;
			for (WPMethodMsg method : methodsArray.getMethods())
			{
				String prototype = method.getPrototype();
				// The prototype must contain '(' and ')' with a space between return type and
				// name. Example: "Void Tap(Int32 x, String s)" gives return "Void", name "Tap" and
				// params {"Int32","String"}.
				String preMethodName = prototype.substring(0, prototype.indexOf('('));
				String returnType = preMethodName.split(" ")[0].trim();
				String methodName = preMethodName.split(" ")[1].trim();
				
				String allParamsTypes = prototype.substring(prototype.indexOf('(') + 1, prototype.indexOf(')'));
				String [] params = new String[]{};
				if (!allParamsTypes.trim().isEmpty())
				{
					String[] paramsPrototypes = allParamsTypes.split(",");
					params = new String[paramsPrototypes.length];
					for (int j = 0; j < paramsPrototypes.length; j++)
					{
						// Only the first word of each parameter is kept, so parameter names are
						// dropped.
						params[j] = paramsPrototypes[j].trim().split(" ")[0].trim();
					}
				}
				
				ret[i] = new UiElementMethod();
				ret[i].setMn(methodName);
				ret[i].setR(returnType);
				ret[i].setP(params);
				ret[i].setPrototype(prototype);
				
				i++;
			}
		}
		return ret;
	}
}
