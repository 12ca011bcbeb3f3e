/*
 * Static helpers that write command outcomes to the controller's report. reportResult turns the
 * command parameters into Parameter entries and builds a readable description from the command
 * name and its arguments. reportCommandWithList then switches the report display on, writes the
 * entry and, when asked, switches it off again.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.backend.commands.device.NetworkType;
import com.torlelin.image.agent.appium.backend.commands.device.SetNetworkConnection;
import com.torlelin.image.agent.appium.cache.CacheEntry;
import com.torlelin.imagestudio.commands.Parameter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class CommandReporter
{
    public static void reportCommand(ControllerInterface controller,
                                     String actionName, boolean succeeded, Object resultText, boolean disableReport)  {
        // Delegates with an empty parameter list.
        reportCommandWithList(controller, actionName, succeeded, resultText, Arrays.asList() , disableReport);
    }

    public static void reportCommandWithList(ControllerInterface controller,
                                     String actionName, boolean succeeded, Object resultText, List<Parameter> parameterList,  boolean disableReport)  {
        // Display is switched on before writing so the entry is recorded whatever the previous
        // state was.
        controller.setShowReport(true);
        controller.reportWithResult(actionName, succeeded, resultText==null?null:String.valueOf(resultText), parameterList);
        if (disableReport) {
            controller.setShowReport(false);
        }
    }

    public static void reportResult(ControllerInterface controller, DriverCommand commandType, Map<String, Object> commandParams, CommandResult commandResult, boolean disableReport)  {
        // Commands without a sessionId parameter are not reported, except session creation.
        if (!commandParams.containsKey("sessionId") && commandType != DriverCommand.NEW_SESSSION )
            return;

        List<Parameter> parameterList = commandParams.entrySet().stream().map((Map.Entry<String, Object> mapEntry) -> {
            Parameter parameter = new Parameter();
            parameter.setName(mapEntry.getKey());
            // String.valueOf turns a null parameter value into the text "null".
            parameter.setValue(String.valueOf(mapEntry.getValue()));
            return parameter;
        }).collect(Collectors.toList());


        reportCommandWithList(controller, describeCommand(controller, commandType, commandParams, commandResult),
                commandResult.isSuccess(), commandResult.value==null?null:String.valueOf(commandResult.value), parameterList, disableReport);
    }

    private static String describeCommand(ControllerInterface controller, DriverCommand commandType, Map<String, Object> commandParams, CommandResult commandResult) {

            // The description is the spaced, capitalised command name followed by an optional
            // bracketed suffix.
            String command = capitalizeName(commandType.driverCommandName);
            String params;

            if (commandType == DriverCommand.SET_NETWORK_CONNECTION) {
                NetworkType networkType = SetNetworkConnection.parseNetworkType((Map) commandParams.
                        get("parameters"));
                // Network-connection commands show the network type parsed from the "parameters"
                // map.
                params = " [" + networkType.toString + "]";
            }
            else if (commandParams.containsKey("id")) {
                // Element commands show the cached element's XPath, or NOT EXISTS when the id is
                // no longer cached.
                Optional<CacheEntry> element = controller.getById(commandParams.get("id").toString());
                params = " [" + element.map(CacheEntry::getXpath).orElse("NOT EXISTS") + "]";
            } else {
                // Other commands list their parameter values joined by ", ", leaving out
                // sessionId; with no values left, no brackets are added.
                params = String.join(", ", commandParams.entrySet().stream().filter((mapEntry) -> !"sessionId".equals(mapEntry.getKey())).
                        map(i -> String.valueOf(i.getValue())).collect(Collectors.toList()));

                params = params.isEmpty() ? params : " [" + params + "]";

            }
            return command + params;
    }

    private static String capitalizeName(String commandName) {
        // Spaces go at zero-width boundaries: lower-to-upper, an acronym before a capitalised
        // word, and letter-to-non-letter. For example "getElementText" becomes "get Element Text"
        // and then "Get Element Text".
        String patternStr = String.format("%s|%s|%s", "(?<=[A-Z])(?=[A-Z][a-z])",
                "(?<=[^A-Z])(?=[A-Z])",
                "(?<=[A-Za-z])(?=[^A-Za-z])"); // seperators for words

        return StringUtils.capitalize(commandName.replaceAll(patternStr, " "));
    }
}
