package com.torlelin.image.agent.appiphone.uinative;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Gson type of a JSON object read as a map of string keys.
 */
class StringMapTypeToken extends TypeToken<Map<String, Object>> {
}
