/*
 * Shares one holder per regex string and compiles its Pattern lazily: of() finds or creates the
 * holder under the cache lock, and getPattern() compiles once under that holder's lock.
 */
package com.torlelin.utils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.map.ReferenceMap;

public class CachedPattern {
	/**
	 * The default ReferenceMap holds values softly, so an unused holder may be cleared under
	 * memory pressure and then recreated by of().
	 */
	private static final Map<String,CachedPattern> cache = new ReferenceMap();  
	private String pattern;
	private Pattern compiledPattern;
	
	public static CachedPattern of(String pattern) {
		pattern = pattern.intern();
		synchronized(cache) {
			CachedPattern result = cache.get(pattern);
			if (result == null) {
				result = new CachedPattern(pattern);
				cache.put(pattern,result);
			}
			return result;
		}
	}
	
	private CachedPattern(String pattern) {
		this.pattern = pattern;
		compiledPattern = null;
	}
	
	synchronized public Pattern getPattern() {
		if (compiledPattern == null) {
			// An invalid regex therefore throws on the first getPattern() or matcher() call, not
			// in of().
			compiledPattern = Pattern.compile(pattern);
		}
		return compiledPattern;
	}
	
	public Matcher matcher(CharSequence input) {
		return getPattern().matcher(input);
	}
	
	@Override
	public String toString() {
		return pattern;
	}
}
