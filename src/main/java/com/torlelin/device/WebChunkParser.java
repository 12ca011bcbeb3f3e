/*
 * Fetches one chunk of web entry data from the device and, when the chunk is flagged as
 * incomplete, asks for the missing chunk. It then parses array "c" to fill or remove stubs in the
 * shared MissingWebValues. Valid entries set their id's stub to the value with its outer braces
 * stripped, and invalid entries remove their stub. Errors are logged per entry or for the whole
 * chunk, and the fetching-thread count is decremented at the end whether parsing succeeded or
 * failed.
 */
package com.torlelin.device;

import com.torlelin.k.util.Asserts;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpElement;
import com.torlelin.utils.StringHolder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.regex.Pattern;

final class WebChunkParser implements Runnable {

	final Device device;
	final ValueResolver resolver;
	final boolean includeHidden;
	final MissingWebValues missingValues;

	WebChunkParser(Device device, ValueResolver resolver, boolean includeHidden, MissingWebValues missingValues) {
		this.device = device;
		this.resolver = resolver;
		this.includeHidden = includeHidden;
		this.missingValues = missingValues;
	}

	@Override
	public void run() {
		try {
			StringHolder data = new StringHolder();
			HybridWebElement.fetchWebEntryChunk(-1, device, resolver, includeHidden, data, null);
			String s = data.toString();
			// The marker set to true is checked in the raw text first, so the next fetch starts before
			// parsing; the JSON flag is checked only when the text has no such marker.
			boolean containsMoreChunks = Pattern.compile("\"some_t_H_i_N_g_L_e_f_t__\"\\s*:\\s*true\\b").matcher(s).find();
			if (containsMoreChunks) {
				HybridWebElement.fetchMissingWebChunk(device, resolver, includeHidden, missingValues);
			}

			JsonReader jsonReader = new JsonReader(new StringReader(s));
			JsonParser parser = new JsonParser();
			JsonObject root = parser.parse(jsonReader).getAsJsonObject();
			// Runs only when the text search found no true marker, so one chunk starts at most one
			// further fetch.
			if (!containsMoreChunks) {
				try {
					JsonElement leftoverElem = root.get("some_t_H_i_N_g_L_e_f_t__");
					if (leftoverElem != null && leftoverElem.getAsBoolean()) {
						HybridWebElement.fetchMissingWebChunk(device, resolver, includeHidden, missingValues);
					}
				} catch (Throwable th1) {
					HybridWebElement.log.error("Error while parsing 'some_t_H_i_N_g_L_e_f_t__': ", th1);
				}
			}
			JsonElement cElem = root.get("c");
			if (cElem != null) {
				JsonArray array = cElem.getAsJsonArray();
				if (array != null) {
					for (int i = 0; i < array.size(); i++) {
						try {
							JsonElement elem = array.get(i);
							if (elem != null) {
								JsonObject entry = elem.getAsJsonObject();
								if (entry != null && entry.get("isValid") != null) {
									if (entry.get("isValid").getAsBoolean()) {
										JsonElement e = entry.get("id");
										JsonElement val = entry.get("value");
										String sval = null;
										if (val != null) {
											sval = val.toString().trim();
											// Example: a value whose JSON text is {"a":1} is
											// stored as "a":1. Text not wrapped in braces is
											// reported through failWithLog.
											if (sval.startsWith("{") && sval.endsWith("}")) {
												sval = sval.substring(1, sval.length() - 1);
											} else {
												Asserts.failWithLog("Unrolled value for id " + e.getAsInt() + "is '"
														+ sval + "' is not inside {}", HybridWebElement.log);
											}

										}
										// An entry missing either id or value is skipped without
										// touching its stub.
										if (e != null && sval != null) {
											missingValues.setStubValue(e.getAsInt(), sval);
										}
									} else {
										// Here the id is read as a string, while valid entries
										// read it as an int.
										missingValues.removeStub(entry.get("id").getAsString());
									}
								}
							}
						} catch (Throwable th1) {
							// A broken entry is logged and skipped, so the rest of the array is
							// still processed.
							HybridWebElement.log.error("Error while parsing array element #" + i + ": ", th1);
						}
					}
				}
			}

		} catch (Throwable th) {
			boolean fieldChanged = false;
			try {
				if (WebDumpElement.class.getField("c") == null) {
					fieldChanged = true;
				}
			} catch (Exception e) {
				// ignored
			}
			if (fieldChanged) {
				HybridWebElement.log.error("Field c of class WebDumpElement has probably been renamed", th);
				return;
			}
			HybridWebElement.log.error("Error while parsing a chunk: ", th);
		} finally {
			// Sits in finally so the count of fetching threads drops even when fetching or parsing
			// throws.
			missingValues.decFetchingThreads();
		}
	}

}
