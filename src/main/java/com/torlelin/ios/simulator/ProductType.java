/*
 * Implements SimulatorManager for iOS simulators on macOS by running xcodebuild, xcrun simctl and
 * xcrun instruments through CommandRunner. checkEnvironment passes only on macOS, with an Xcode
 * version of at least getSdkPath() and a non-empty result from getSimulators(). getSimulators
 * joins the three lists parsed from one simctl JSON dump and keeps available iOS devices whose
 * runtime is at least getDeveloperPath(). It then fills in alias, architectures and screen
 * geometry from the device and device-type plists on disk. applySettings and isSupported each run
 * one command on a simulator's serial number and return true.
 */
package com.torlelin.ios.simulator;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PropertyListParser;
import com.torlelin.device.Architecture;
import com.torlelin.ios.simulator.json.JsonListParser;
import com.torlelin.ios.simulator.json.ParsedSimInfo;
import com.torlelin.ios.simulator.json.ParsedSimRuntime;
import com.torlelin.ios.simulator.json.ParsedSimType;
import com.torlelin.utils.CachedPattern;
import com.torlelin.utils.CommandRunner;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.VersionUtils;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

class ProductType implements SimulatorManager {
	
	private static final Logger log = Logger.getLogger(ProductType.class);

	@Override
	public String getSdkPath() {
		// Used by checkEnvironment as the minimum Xcode version, split into major and minor parts
		// and quoted in its messages.
		return "8.0";
	}

	@Override
	public String getDeveloperPath() {
		// Used by getSimulators as the minimum runtime version passed to
		// VersionUtils.isVersionAtLeast.
		return "10.3";
	}

	@Override
	public boolean isXcodeInstalled() {
		return true;
	}

	@Override
	public Pair<Boolean, String> checkEnvironment() {
		// Checked first, so no Xcode or simctl command runs on other systems.
		if (OperatingSystemUtil.isNotOsx()) {
			return Pair.of(false, "iOS Simulators are only supported in macOS.");
		}
		
		String vString;
		
		try {
			// runMacCommand may throw IOException without declaring it
			if (false) {
				throw (IOException) null;
			}
			vString = CommandRunner.runMacCommand("xcodebuild -version | grep \"^Xcode\"");
		} catch (IOException e) {
			return Pair.of(false, "Cannot check Xcode version. Please verify you have Xcode " + getSdkPath() + " or later installed.");
		}
		
		// Group 1 is the whole version text used in messages, group 2 the major number and group 3
		// a single minor digit; for the output "Xcode 9.4.1" they are "9.4.1", "9" and "4".
		Pattern p = CachedPattern.of("^Xcode (([0-9]+)\\.([0-9]).*)$").getPattern();

		Matcher matcher = p.matcher(vString);
		if (!matcher.find()) {
			return Pair.of(false, "Cannot verify Xcode version larger then " + getSdkPath() + ". Got: '" + vString + "'");
		}
		
		int[] vNums = VersionUtils.parseVersionParts(getSdkPath());
		// Passes when the major is greater, or when it is equal and the minor is at least as
		// large. Against "8.0", Xcode 9.4 passes because 9 > 8, Xcode 8.3 passes because 3 >= 0,
		// and Xcode 7.3 fails the first test and falls through to the error below.
		if ((Integer.parseInt(matcher.group(2)) >= vNums[0]) &&
			((Integer.parseInt(matcher.group(2)) != vNums[0]) || (Integer.parseInt(matcher.group(3)) >= vNums[1]))) {
			String envTest;
			try {
				// The version alone is not enough: listing must also succeed and find at least one
				// simulator, and any exception from it becomes the generic failure message.
				final List<Simulator> simulators = getSimulators();
				if (simulators.isEmpty()) {
					return Pair.of(false, "Simulator list is empty. Do you have installed simulators?");
				}
			} catch (Exception e) {
				return Pair.of(false, "Could not get simulator list for some reason.");
			}
			envTest = "Everything looks fine. Your Xcode version is " + matcher.group(1);
			
			return Pair.of(true, envTest);
		}
		
		String envError = "Xcode version must be at least " + getSdkPath() + ". You have "
				+ matcher.group(1) + ".\nPlease install newer version or use xcode-select.";
		
		return Pair.of(false, envError);
	}


	@Override
	public List<Simulator> getSimulators() {
		// One JSON dump feeds all three parsers, so devices, runtimes and device types come from
		// the same snapshot.
		final String rawString = CommandRunner.runMacCommand("xcrun simctl list -j 2>/dev/null");
		final List<ParsedSimInfo> simulatorInfoList = JsonListParser.parseList(rawString, ParsedSimInfo.class);
		final List<ParsedSimRuntime> simulatorRuntimeList = JsonListParser.parseList(rawString, ParsedSimRuntime.class);
		final List<ParsedSimType> simulatorTypeList = JsonListParser.parseList(rawString, ParsedSimType.class);
		
		// Maps.uniqueIndex throws IllegalArgumentException on a duplicate key, so two runtimes
		// with the same name, or two types with the same identifier, make the whole listing fail.
		// Runtimes are keyed by getName() and looked up below with each device's
		// runtimeIdentifier.
		final ImmutableMap<String, ParsedSimRuntime> simulatorRuntimes
				= Maps.uniqueIndex(simulatorRuntimeList, r->r.getName());
		
		final ImmutableMap<String, ParsedSimType> simulatorTypes
				= Maps.uniqueIndex(simulatorTypeList, r->r.getIdentifier());
		
		final List<Simulator> simulatorList
				= simulatorInfoList.stream()

					// choose only devices with status available
					.filter(r->r.availability.equals("(available)"))
					
					// make sure the respective runtime exists and is indeed iOS at suitable version or above 
					.filter(r->{
						// Besides filtering, this step copies the runtime version into the device
						// record. The assignment runs only after the null check and the "iOS"
						// prefix check pass, and a null or empty version drops the device.
						ParsedSimRuntime t = simulatorRuntimes.get(r.runtimeIdentifier);
						return t != null
								&& t.getName().startsWith("iOS")
								&& !Strings.isNullOrEmpty(r.runtimeVersion = t.version)
								&& VersionUtils.isVersionAtLeast(t.version, getDeveloperPath());
					})
					
					// convert to the advanced type
					.map(r->new Simulator(r, simulatorRuntimes.get(r.runtimeIdentifier)))
					.collect(Collectors.toList());
		
		// in the end, get the rest (a.k.a. "not easily accessible") information
		simulatorList.forEach(s ->
		{
			final File bootstrapPlist
			 	= new File(IosSimulatorControl.simulatorDevicesPath, s.getSerialNumber() + "/data/var/run/launchd_bootstrap.plist");
			
			final File devicePlist
					= new File(IosSimulatorControl.simulatorDevicesPath, s.getSerialNumber() + "/device.plist");

			// extracting info about the type of the device as it's running right now
			try {
				// Any exception from here on is caught below, such as a missing plist, a failed
				// cast, or a device type absent from simulatorTypes (devType null). The simulator
				// then stays in the list with only the fields set before the failure.
				NSDictionary devicePlistDict
					= (NSDictionary) PropertyListParser.parse(devicePlist);
				
				// find the respective detailed info
				final ParsedSimType devType
						= simulatorTypes.get(String.valueOf(devicePlistDict.objectForKey("deviceType")));
				
				// The profile path is built from the Xcode path and the device type's name, not
				// its identifier.
				final File xcDeviceTypeDevicePlist
					= new File(IosSimulatorControl.getXcodePath() + "/Platforms/iPhoneSimulator.platform/Developer/Library/CoreSimulator/Profiles/DeviceTypes/"
							+ devType.name + ".simdevicetype/Contents/Resources/profile.plist");
				NSDictionary xcDeviceTypeDeviceDict
					= (NSDictionary) PropertyListParser.parse(xcDeviceTypeDevicePlist);

				// extract the relevant information as it pertains to the alias of the device and known architectures
				
				s.alias
					= String.valueOf(xcDeviceTypeDeviceDict.objectForKey("modelIdentifier"));

				// Each supportedArchs entry is turned into text and then into an Architecture
				// value; duplicates collapse in the set.
				s.clients
					= Arrays.stream(((NSArray) xcDeviceTypeDeviceDict.objectForKey("supportedArchs")).getArray())
							.map(r->String.valueOf(r))
							.map(r->Architecture.convert(r))
							.collect(Collectors.toSet());
							
				// Arguments are passed in this order: width, height, height DPI, width DPI, scale.
				s.windowFrame
					= new WindowFrame(
							((NSNumber) xcDeviceTypeDeviceDict.objectForKey("mainScreenWidth")).intValue(),
							((NSNumber) xcDeviceTypeDeviceDict.objectForKey("mainScreenHeight")).intValue(),
							((NSNumber) xcDeviceTypeDeviceDict.objectForKey("mainScreenHeightDPI")).intValue(),
							((NSNumber) xcDeviceTypeDeviceDict.objectForKey("mainScreenWidthDPI")).intValue(),
							((NSNumber) xcDeviceTypeDeviceDict.objectForKey("mainScreenScale")).doubleValue());

			} catch (Exception e)
			{
				// Failures here only warn, and the simulator is still returned.
				log.warn("Could not get extra simulator properties for: " + s, e);
			}
		});
			
		return simulatorList;
	}

	@Override
	public boolean applySettings(Simulator s, Map<String, String> bootedApps, boolean hideSimulatorUI) {
		// The map and the flag are only checked to emit warnings; neither one changes the command
		// run below.
		if (!bootedApps.isEmpty()) {
			log.warn("this implementation of bootSimulator does not support passing environment to simulator.");
		}
		
		if (hideSimulatorUI) {
			log.warn("this implementation of bootSimulator does not support hiding simulator UI.");
		}
		
		// Returns true once the command returns; its output is not inspected.
		CommandRunner.runMacCommand("xcrun instruments -w " + s.getSerialNumber());
		return true;
	}

	@Override
	public boolean isSupported(Simulator s) {
		// Runs simctl shutdown on the serial number and reports true once the command returns,
		// without reading its output.
		CommandRunner.runMacCommand("xcrun simctl shutdown " + s.getSerialNumber());
		return true;
	}

}
