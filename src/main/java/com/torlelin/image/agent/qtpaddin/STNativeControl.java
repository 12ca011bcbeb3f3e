/*
 * Maps a test-tool method call on a native control onto a version-2 script command and invokes
 * that command reflectively on the controller. execute looks up commands by name and fills each
 * command's parameter list from the caller's arguments, injecting the native zone, this object's
 * xpath and an index of zero where the command expects them. It takes the first command whose
 * parameters all fill without a type error and that leaves no caller argument unused.
 * reflectiveCallCommand then invokes the matching controller method and normalises its result into
 * the status and retKey response map. When no command fits, the reply lists the candidate
 * signatures.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.qtpaddin.ObjectID.InitSource;
import com.torlelin.imagestudio.commands.CommandDomain;
import com.torlelin.imagestudio.commands.CommandManager;
import com.torlelin.imagestudio.commands.Parameter;
import com.torlelin.imagestudio.commands.ParameterType;
import com.torlelin.imagestudio.commands.ReturnType;
import com.torlelin.imagestudio.commands.ScriptCommand;
import com.torlelin.imagestudio.model.ImageLoader;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class STNativeControl extends MObject {

    public STNativeControl(Collection<Property> properties,
            Collection<Property> readOnlyProperties, String className,
            ObjectID objectID, InitSource initSource) {
        super(properties, readOnlyProperties, className, objectID, initSource);
    }

    /**
     * Uses MObject's property metadata as returned, without the "text" replacement MWebView makes.
     */
    private static Map<String, PropertyMeta> propertiesMeta = getPropsMeta(MObject.class);

    @Override
    public Map<String, Object> execute(String methodName, Object[] args, QtpAddinControllerInterface controller) {
        // Runs on every call, before the command lookup and before any early error return.
        controller.initCommandParams();
        // we analyze the args and find the matching command
        String value = (String) (getXPathAndIndex())[0];

        // Candidates are all commands sharing methodName; value, the first item of
        // getXPathAndIndex, is this control's locator and feeds the element parameter.
        List<ScriptCommand> commands = CommandManager.getInstance().findCommands(methodName);

        // An unknown name is reported before the version check, so it never gets the old-method
        // message.
        if (commands.isEmpty()) {
            return QtpAddinControllerHelper.buildErrorMessageMap("No method named " + methodName + " is found.");
        }

        boolean found = false;
        // oldMethod stays true only if every candidate has a version below 2; a single newer
        // command, even in another domain, clears it.
        boolean oldMethod = true;
        ScriptCommand foundCommand = null;
        Object[] newArgs = null;
        
        // The loop stops at the first command that fits, so the order returned by findCommands
        // decides between overloads.
        for (var itr = commands.iterator(); !found && itr.hasNext();) {
            ScriptCommand command = itr.next();
            if (command.getVersion() < 2) {
                // old method
                continue;
            }
            oldMethod = false;
            
            if(!CommandDomain.object.equals(command.getDomain())) {
                //not our domain.
                continue;
            }
            newArgs = new Object[command.getParameters().size()];
            // The three flags count parameters filled by this control rather than by the caller;
            // subtracting them from parIndex gives the caller argument for the current parameter.
            // With parameters (zone, element, text, bool) and args ["abc"], zone gets NATIVE,
            // element gets the xpath, text gets args[0], and bool finds no argument and needs a
            // default.
            boolean nativeZoneUsed = false, elementUsed = false, indexUsed = false, typeError = false;
            int parIndex = -1;
            for (Parameter par : command.getParameters()) {
                parIndex++;
                Object arg = null;
                // Past the end of args the argument stays null, which each case below treats as
                // use the default or fail.
                if (parIndex - (nativeZoneUsed?1:0) - (elementUsed?1:0) - (indexUsed?1:0) < args.length) {
                    arg = args[parIndex - (nativeZoneUsed?1:0) - (elementUsed?1:0) - (indexUsed?1:0)];
                }
                switch (par.getType()) {
                // The first zone parameter is always NATIVE and takes no caller argument; any
                // later zone parameter needs a String or a default.
                case zone:
                    if (nativeZoneUsed) {
                        //expecting this to be a custom zone
                        if (arg instanceof String) {
                            newArgs[parIndex] = arg;
                        } else if (arg == null) {
                            if (par.getDefaultValue() != null) {
                                newArgs[parIndex] = par.getDefaultValue();
                            } else {
                                typeError = true;
                                // break here leaves only the switch; the typeError check after it
                                // stops the parameter loop.
                                break;
                            }
                        }
                        else {
                            typeError = true;
                            break;
                        }
                    } else {
                        nativeZoneUsed = true;
                        newArgs[parIndex] = "NATIVE";
                    }
                    break;

                case element:
                    if (!elementUsed) {
                        elementUsed = true;
                        // The first element parameter gets this control's locator, with xpath=
                        // added when missing, e.g. //a becomes xpath=//a.
                        newArgs[parIndex] = value.startsWith("xpath=") ? value : "xpath=" + value;
                    } else {
                        if (arg instanceof String) {
                            newArgs[parIndex] = arg;
                        } else if (arg == null) {
                            if (par.getDefaultValue() != null) {
                                newArgs[parIndex] = par.getDefaultValue();
                            } else {
                                typeError = true;
                                break;
                            }
                        }
                        else {
                            typeError = true;
                            break;
                        }

                    }
                    break;
                case integer:
                    // A parameter named index, in any case, is set to 0 and takes no caller
                    // argument; other integers need an Integer or a default that parses, so a
                    // default of "abc" is a type error.
                    if (par.getName().equalsIgnoreCase("index")) {
                        indexUsed = true;
                        newArgs[parIndex] = 0;
                    } else if (arg instanceof Integer) {
                        newArgs[parIndex] = arg;
                    } else if (arg == null) {
                        if (par.getDefaultValue() != null && !par.getDefaultValue().isEmpty()) {
                            try {
                                newArgs[parIndex] = Integer.parseInt(par.getDefaultValue());
                            } catch (Exception e) {
                                typeError = true;
                                break;
                            }
                        } else {
                            typeError = true;
                            break;
                        }
                    }
                    else {
                        typeError = true;
                        break;
                    }
                    break;
                case bool:
                    if (arg instanceof Boolean) {
                        newArgs[parIndex] = arg;
                    } else if (arg == null) {
                        if (par.getDefaultValue() != null && !par.getDefaultValue().isEmpty()) {
                            // Any default other than true, in any case, becomes false.
                            newArgs[parIndex] = Boolean.valueOf("true".equalsIgnoreCase(par.getDefaultValue()));
                        } else {
                            typeError = true;
                            break;
                        }
                    } else {
                        typeError = true;
                        break;
                    }
                    break;
                // Remaining types take a String or the default; an empty default is accepted here,
                // unlike for integer and bool.
                default:
                    if (arg instanceof String) {
                        newArgs[parIndex] = arg;
                    } else if (arg == null) {
                        if (par.getDefaultValue() != null) {
                            newArgs[parIndex] = par.getDefaultValue();
                        } else {
                            typeError = true;
                            break;
                        }
                    } else {
                        typeError = true;
                        break;
                    }
                    break;
                }

                if (typeError) {
                    break;
                }

            }
            
            // A command fits when every parameter was filled and the caller gave no more arguments
            // than were consumed: with (zone, element, text), parIndex 2 maps to caller index 0,
            // so one argument passes and two fail. A command with no parameters fits only when no
            // arguments are given.
            if (!typeError && parIndex == newArgs.length -1 && args.length - 1 <=  parIndex - (nativeZoneUsed?1:0) - (elementUsed?1:0) - (indexUsed?1:0)) {
                found = true;
                foundCommand = command;
                // From here methodName holds the command's method name, which only the final error
                // message uses.
                methodName = foundCommand.getMethod();

                break;
            }

        }
        
        // Checked before found, so when every candidate is older than version 2 the caller gets
        // this message rather than the suggestion list.
        if (oldMethod) {
            return QtpAddinControllerHelper.buildErrorMessageMap("Method with name: " + methodName + " is old, and can no longer be accessed.");
        }

        if (!found) {
            // Builds suggestions from all version-2 candidates in any domain, each shown as
            // getQtpMethod(...) with the injected zone, element and index parameters left out and
            // parameters that have a non-empty default shown in brackets.
            String options = "";
            for (ScriptCommand command : commands) {
                if (command.getVersion() < 2) {
                    // old method
                    continue;
                }
                options += "\n";
                options += command.getQtpMethod() + "(";
                boolean nativeZoneUsed = false, elementUsed = false;
                for (Parameter par2 : command.getParameters()) {
                    if (ImageLoader.isZoneType(par2.getType()) && !nativeZoneUsed) {
                        nativeZoneUsed = true;
                        continue;
                    } else if (ParameterType.element.equals(par2.getType()) && !elementUsed) {
                        elementUsed = true;
                        continue;
                    } else if ("index".equalsIgnoreCase(par2.getName())) {
                        continue;
                    } else {
                        if (par2.getDefaultValue() != null && !par2.getDefaultValue().isEmpty()) {
                            options += "[" + par2.getName() + "], ";
                        } else {
                            options += par2.getName() + ", ";
                        }
                    }
                }
                options += ")\n";
            }
            return QtpAddinControllerHelper.buildErrorMessageMap("Wrong arguments for method: " + methodName + ".\nMaybe you meant one of the following:" + options);
        }

        if (found && foundCommand != null && (newArgs.length == foundCommand.getParameters().size())) {
            return reflectiveCallCommand(controller, foundCommand, newArgs);
        }

        return QtpAddinControllerHelper.buildErrorMessageMap("Something went wrong with calling: " + methodName);
    }

    /**
     * Resolves the controller method by name and the runtime classes of newArgs, mapping Integer
     * to int and Boolean to boolean, so the target must be public and declare exactly those types;
     * a String argument needs a String parameter.
     */
    protected Map<String, Object> reflectiveCallCommand(ControllerInterface controller2, ScriptCommand foundCommand, Object[] newArgs) {
        Class<?>[] methodArgs = new Class<?>[newArgs.length];
        
        for (int i = 0; i < newArgs.length; ++i) {
            // getClass needs each element to be non-null; execute fills every slot of a command it
            // accepts.
            methodArgs[i] = newArgs[i].getClass();
            if (methodArgs[i] == Integer.class) {
                methodArgs[i] = int.class;
            } else if (methodArgs[i] == Boolean.class) {
                methodArgs[i] = boolean.class;
            }
        }
        try {
            Method method = controller2.getClass().getMethod(foundCommand.getMethod(), methodArgs);
            Object result = method.invoke(controller2, newArgs);
            
            Map<String, Object> map = null;
            
            // A Map result becomes the response itself; for non-VOID commands its retKey is
            // overwritten with the command's retKey, and the value under that key must be present
            // and non-null.
            if (result instanceof Map) {
                map = (Map<String, Object>)(result);
                if (!foundCommand.getReturnType().equals(ReturnType.VOID)) {
                    map.put("retKey", foundCommand.getRetKey());                    
                    if (!map.containsKey(map.get("retKey")) || map.get(map.get("retKey")) == null) {
                        return QtpAddinControllerHelper.buildErrorMessageMap("Return key: " + map.get("retKey") + " has no value, or it's null.");
                    }
                }
            } else {
                // Other results are wrapped under "result"; for VOID commands nothing is added, so
                // the map stays empty and is rejected below for lacking a status.
                map = new HashMap<>();
                if (!foundCommand.getReturnType().equals(ReturnType.VOID)) {
                map.put("status", "true");
                map.put("retKey", "result");
                map.put("result", result);
                if (result == null) {
                    return QtpAddinControllerHelper.buildErrorMessageMap("Method result cannot be null.");
                }
                }
            }
            if (!map.containsKey("status")) {
                return QtpAddinControllerHelper.buildErrorMessageMap("No status specified in return map.");
            }
            // A Boolean status is turned into "true" or "false" so the check below compares
            // strings.
            if (map.get("status") instanceof Boolean) {
                map.put("status", Boolean.toString((boolean)map.get("status")));
            }
            // A status other than "true" passes through only if the map carries errorMessage or
            // exception details.
            if ("true".equals(map.get("status")) || map.containsKey("errorMessage") || map.containsKey("exception")) {
                return map;
            } else {
                return QtpAddinControllerHelper.buildErrorMessageMap("Method returned bad status, no error message specified.");
            }
        } catch (Exception e) {
            // Lookup failures, invocation errors and bad casts all end here as an error map built
            // from the exception message.
            return QtpAddinControllerHelper.buildErrorMessageMap(e.getMessage());
        }
    }

}
