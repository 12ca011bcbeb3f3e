/*
 * Turns license key API status codes into readable log text. A table filled once at class
 * initialization maps known codes to fixed messages. getErrorMessage prefixes the code to the text
 * and, for codes missing from the table, falls back to getFieldName. getFieldName searches the
 * static final fields of HaspStatus by reflection for one holding that value and returns its name.
 */
package com.torlelin.License;

import Aladdin.HaspStatus;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class HaspErrorMessages {

	/**
	 * Package-visible and mutable, so other classes in this package can add or replace entries,
	 * and later lookups see those changes.
	 */
	static Map<Integer, String> convert = new HashMap<Integer, String>();

	static {
		// Codes 0 through 78 are each present, so any status in that range gets a fixed message
		// and never reaches the reflective fallback.
		convert.put(0, "Request successfully completed");
		convert.put(1, "Request exceeds Sentinel protection key memory range");
		convert.put(2, "Legacy HASP HL Run-time API: Unknown/Invalid Feature ID option");
		convert.put(3, "System out of memory");
		convert.put(4, "Too many open sessions");
		convert.put(5, "Access to Feature denied");
		convert.put(6, "Legacy decryption function cannot work on Feature");
		convert.put(7, "Your License has expired");
		convert.put(8, "Encrypted/decrypted data length too short to execute function call");
		convert.put(9, "Invalid handle passed to function");
		convert.put(10, "Specified File ID not recognized by API");
		convert.put(11, "Installed driver too old to execute function");
		convert.put(12, "Real-time clock (RTC) not available");
		convert.put(13, "Generic error from host system call");
		convert.put(14, "Required driver not installed");
		convert.put(15, "Unrecognized file format for update");
		convert.put(16, "Unable to execute function in this context");
		convert.put(17, "Binary data passed to function does not contain an update");
		convert.put(18, "Sentinel protection key not found");
		convert.put(19, "Required XML tags not found");
		convert.put(20, "Update request not supported by Sentinel protection key");
		convert.put(21, "Update counter not set correctly");
		convert.put(22, "Invalid Vendor Code passed");
		convert.put(23, "Sentinel protection key does not support encryption type");
		convert.put(24, "Passed time value outside supported value range");
		convert.put(25, "Real-time clock battery out of power");
		convert.put(26, "Acknowledge data requested by the update ack_data parameter is NULL");
		convert.put(27, "Program running on a terminal server");
		convert.put(28, "Requested Feature type not implemented");
		convert.put(29, "Unknown algorithm used in V2C file");

		convert.put(30, "Signature verification operation failed");
		convert.put(31, "Requested Feature not found");
		convert.put(32, "Access log not enabled");
		convert.put(33, "Communication error between API and local Sentinel License Manager");
		convert.put(34, "Vendor Code not recognized by API");
		convert.put(35, "Invalid XML specification");
		convert.put(36, "Invalid XML scope");
		convert.put(37, "Too many Sentinel protection keys currently connected");
		convert.put(38, "Too many users currently connected");
		convert.put(39, "Session was interrupted");
		convert.put(40, "Communication error between local and remote Sentinel License Managers");
		convert.put(41, "Feature expired");
		convert.put(42, "Sentinel License Manager version too old");
		convert.put(43, "An input/output error occurred in the secure storage area");
		convert.put(44, "Update installation not permitted");
		convert.put(45, "System time has been tampered with");
		convert.put(46, "Communication error occurred in secure channel");
		convert.put(47, "Corrupt data exists in secure storage area of Sentinel protection key");
		convert.put(48, "Unable to find Vendor library");
		convert.put(49, "Unable to load Vendor library");
		convert.put(50, "Unable to locate any Feature matching scope");
		convert.put(51, "Protected application is running on a virtual machine, but one or more Features are not enabled for virtual machines.");
		convert.put(52, "Sentinel SL key locked to different hardware.");
		convert.put(53, "Login denied because of user restrictions");

		convert.put(54, "Trying to install a V2C file with an update counter that is out of sequence with update counter in the Sentinel protection key. Values of update counter in file are lower than those in Sentinel protection key.");
		convert.put(55, "Trying to install a V2C file with an update counter that is out of sequence with the update counter in the Sentinel protection key. First value in file is more-than-1 greater than value in Sentinel protection key.");
		convert.put(56, "Vendor library is too old");
		convert.put(57, "Check in of a file (such as  V2C, H2R) using Admin Control Center failed, possibly because of illegal format");

		convert.put(58, "Invalid XML RECIPIENT parameter");
		convert.put(59, "Invalid XML detach_action parameter");
		convert.put(60, "hasp_transfer scope does not specify a unique Product");
		convert.put(61, "Invalid Product information");

		convert.put(62, "Update can only be applied to recipient machine specified in hasp_detach(), not to this machine");
		convert.put(63, "Invalid detached license duration period specified. Duration must be less than or equal to maximum allowed for this license Duration extension is to a date earlier than the expiration date of the current detached license.");

		convert.put(64, "Cloned Sentinel SL storage detected. Feature unavailable.");
		convert.put(65, "Specified v2c update was already installed in the LLM");
		convert.put(66, "Specified Key ID is in Inactive state");
		convert.put(67, "No detachable Feature exists in the specified key from which the detached license is requested");
		convert.put(68, "The specified scope does not specify a unique host");
		convert.put(69, "Rehost action is not allowed for the specified HASP  ID");
		convert.put(70, "Original license has been transferred to another machine. Therefore, the license cannot be returned to the source machine.");
		convert.put(71, "Old rehost license cannot be applied. A rehost-counter mismatch occurred ");
		convert.put(72, "A v2c file was not found or access was denied");
		convert.put(73, "The license cannot be extended because the number of detached licenses is greater than the number of concurrent licenses allowed");

		convert.put(74, "On a virtual machine: The user attempted to detach a Product that contains a Feature that is not enabled for virtual machines.");
		convert.put(75, "The user attempted to rehost a protection key from a virtual machine, but the protection key contains a Feature that is not enabled for virtual machines.");
		convert.put(76, "The user attempted to format an SL-AdminMode key or to migrate an SL-Legacy key to an SL-AdminMode key. However, a Product is currently detached from the key.");
		convert.put(77, "For a rehost operation: The fingerprint of the target machine was collected using tools (RUS utility or Licensing API) earlier than Sentinel LDK v.7.0.");
		convert.put(78, "A secure storage ID mismatch occurred.");

		// From here on the codes are sparse: only 400, 401, 500 to 503, 525, 698 and 699 are
		// present, so a value such as 402 or 600 goes through getFieldName.
		convert.put(400, "Unable to locate dynamic library for API");
		convert.put(401, "Dynamic library for API is invalid");

		convert.put(500, "Object was incorrectly initialized");
		convert.put(501, "Scope string is too long (maximum length is 32 KB)");
		convert.put(502, "Logging in twice to same object");
		convert.put(503, "Logging out twice from same object");
		convert.put(525, "Incorrect use of system or platform");

		convert.put(698, "Requested function was not implemented");
		convert.put(699, "Internal error occurred in the API");

	}

	/**
	 * Returns the name of the static final HaspStatus field holding the given value, or "" if none does.
	 */
	public static String getFieldName(int FIELD) {

		// getDeclaredFields returns fields of any access level declared directly in HaspStatus,
		// but not inherited ones. The array has no defined order, so if two constants share a
		// value, which name is returned is not fixed.
		Field[] fields = HaspStatus.class.getDeclaredFields();
		for (Field f : fields) {

			// Saves the current accessibility flag so the finally block can put it back after the
			// field is read.
			boolean access = f.isAccessible();

			try {
				// Needed to read non-public fields; without it getInt on a private constant would
				// throw IllegalAccessException.
				f.setAccessible(true);

				int mod = f.getModifiers();

				// Only static final fields are compared, because getInt(null) has no instance to
				// read from and only works on static fields.
				if (Modifier.isStatic(mod) && Modifier.isFinal(mod)) {
					try {
						// getInt also widens byte, short and char fields, so a narrower constant
						// with the same numeric value matches too.
						if (f.getInt(null) == FIELD) {

							String fieldName = f.getName();

							return fieldName;
						}
					} catch (IllegalAccessException e) {

					}
				}

			} finally {
				// Runs on every iteration, including the one that returns, so each field's flag is
				// restored before the method leaves.
				f.setAccessible(access);
			}
		}
		// Reached when no static final field of HaspStatus holds the requested value.
		return "";

	}

	/**
	 * Table text takes precedence over the reflective name: getErrorMessage(7) gives "[Error code:
	 * 7] Your License has expired". A code missing from the table, such as 402, gives "[Error
	 * code: 402] " followed by the name of whichever HaspStatus constant holds 402, if any.
	 */
	public static String getErrorMessage(int failure) {

		// get returns null for any code not in the table, including negative ones, and that null
		// routes the lookup to the fallback.
		String logMsg = convert.get(failure);
		if (logMsg != null)
			return "[Error code: " + failure + "] " + logMsg;
		else
			return "[Error code: " + failure + "] " + getFieldName(failure);
	}

}
