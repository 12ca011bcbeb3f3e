/*
 * Maps keys to language-specific strings loaded from a properties file and rewrites locators with
 * them. Until a file is loaded or copied in, every lookup passes its input through: translate
 * returns the key, translateTemplate returns the template, hasTranslatableText returns false and
 * getPropertyNames returns null. translateTemplate first replaces each ${key} placeholder that has
 * a value. Only if none was replaced does it fall back to translating the part after a known
 * locator prefix as a single key. Loading another file reuses the existing properties object
 * rather than starting a fresh one.
 */
package com.torlelin.image.agent;

import com.torlelin.device.ConfigurableProperties;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;

import java.io.FileInputStream;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class LanguageTranslator {
	private static Logger _log = Logger
			.getLogger(com.torlelin.image.agent.LanguageTranslator.class);
	private ConfigurableProperties langProperties = null;

	public void setLangPropertiesFile(String file) {
		if (file != null && !file.isEmpty()) {
			// The escape flag comes from the studio configuration and decides how load treats
			// escape sequences in the file.
			boolean escapeUnicode = StudioConfiguration.getInstance2()
					.getBooleanProperty(
							ProjectProperty.LANG_PROPERTIES_ESCAPE_CHARACTERS);
			if (langProperties == null) {
				langProperties = new ConfigurableProperties();
			}
			try {

				FileReader configFileReader = new FileReader(file);
				langProperties.load(configFileReader, escapeUnicode);
				configFileReader.close();
				FileUtils.read(new FileInputStream(file));

			} catch (Exception e) {
				// Any failure while opening or parsing the file surfaces as an InternalException,
				// so callers see one exception type.
				throw new InternalException(e,
						"Failed to set lang properties file",
						InternalException.INTERNAL_ERROR);
			}
		} else {
			// A null or empty path leaves previously loaded properties in place and only logs.
			_log.info("language properties was set to null");
		}
	}
	
	public void copyFrom(LanguageTranslator translator) {
		try {
		// If the other translator has nothing loaded, this throws a NullPointerException that is
		// caught below, so this translator keeps its own properties unchanged.
		this.langProperties = (ConfigurableProperties)translator.langProperties.clone();
		} catch (Exception e) {
			_log.warn("cannot clone project language properties", e);
		}
	}
	

	public String translate(String key) {
		if (langProperties == null)
			return key;
		// Keys with no entry come back unchanged, and a found key is logged at warn level before
		// its value is returned.
		String val = langProperties.getProperty(key);
		if (val != null) {
			_log.warn("Key " + key + " will be converted to language specific string.");
			return val;
		}
		return key;
	}

	/**
	 * Returns properties collection keys
	 */
	public Enumeration<?> getPropertyNames() {
		if (langProperties == null)
			return null;
		return langProperties.propertyNames();
	}

	/**
	 * Checks if the given text locator has a language specific translation.
	 */
	public boolean hasTranslatableText(String locator) {
		if (langProperties == null)
			return false;
		// For a locator such as text=${Save} the key is taken from index i+3 up to the last
		// character; this assumes the two characters "${" after '=' before the key and one
		// trailing character, e.g. text=${OK} yields OK, the key translateTemplate replaces.
		int i = locator.indexOf('=');
		// The part before '=' must be exactly "text" in any case, and i > 0 rejects a locator that
		// starts with '='.
		if (i > 0
				&& "text".equalsIgnoreCase(locator.substring(0, i))
				&& langProperties.getProperty(locator.substring(i + 3,
						locator.length() - 1)) != null) {
			_log.warn("Key " + locator + " will be converted to language specific string.");
			return true;
		}
		return false;
	}

	public String translateTemplate(String template) {
		if (template == null || langProperties == null || langProperties.isEmpty())
			return template;
		String convTemplate = template;
		// The non-greedy group stops at the first closing brace, so "${A}x${B}" yields the keys A
		// and B, not "A}x${B".
		Pattern r = Pattern.compile("\\$\\{(.*?)\\}");
		Matcher m = r.matcher(template);
		List<String> keys = new LinkedList<String>();
		while(m.find()) {
			String vKey = m.group();
			// Strips the two-character "${" and the trailing "}" from the whole match to leave the
			// bare key.
			vKey = vKey.substring(2, vKey.length()-1);
			keys.add(vKey);
		}
		boolean translateLocatorPrefix = true;
		for (String key : keys) {
			String val = langProperties.getProperty(key);
			if (val != null) {
				// Pattern.quote keeps regex characters in a key literal, and quoteReplacement
				// keeps '$' or '\' in a value literal. Every occurrence is replaced at once, so a
				// key listed twice finds nothing on its second pass.
				convTemplate = convTemplate.replaceAll("\\$\\{" + Pattern.quote(key) + "\\}",
						Matcher.quoteReplacement(val));
				translateLocatorPrefix = false;
			}
		}
		// For example, "text=${OK}" with OK mapped to "Okay" becomes "text=Okay" and skips this
		// step, while "text=Save" has no placeholder and goes on to translate "Save".
		if (translateLocatorPrefix) {
			convTemplate = translateLocatorPrefix(convTemplate);	
		}
		return convTemplate;
	}
	
	/**
	 * Prefixes are matched case-insensitively but written back in fixed casing, so "TEXT=Save"
	 * becomes "text=" plus the translation of "Save". Any other locator is translated whole.
	 */
	private String translateLocatorPrefix(String locator) {
		if (locator.toLowerCase().startsWith("text="))
			return "text=" + this.translate(locator.substring("text=".length()));
		else if (locator.toLowerCase().startsWith("partial_text="))
			return "partial_text=" + this.translate(locator.substring("partial_text=".length()));
		else if (locator.toLowerCase().startsWith("placeholder="))
			return "placeholder=" + this.translate(locator.substring("placeholder=".length()));
		else if (locator.toLowerCase().startsWith("accessibilitylabel="))
			return "accessibilityLabel=" + this.translate(locator.substring("accessibilityLabel=".length()));
		else if (locator.toLowerCase().startsWith("accessibilityidentifier="))
			return "accessibilityIdentifier=" + this.translate(locator.substring("accessibilityIdentifier=".length()));
		else if (locator.toLowerCase().startsWith("accessibilityvalue="))
			return "accessibilityValue=" + this.translate(locator.substring("accessibilityValue=".length()));
		else if (locator.toLowerCase().startsWith("name="))
			return "name=" + this.translate(locator.substring("name=".length()));
		else if (locator.toLowerCase().startsWith("contentdescription="))
			return "contentDescription=" + this.translate(locator.substring("contentDescription=".length()));
		else if (locator.toLowerCase().startsWith("xpath="))
			return "xpath=" + this.translate(locator.substring("xpath=".length()));
		else
			return this.translate(locator);
	}
}
