/*
 * Runs a script for a command either locally or in the page's web view. Scripts with one of two
 * recognized prefixes lose that prefix and are evaluated in a Nashorn engine whose only link to
 * the agent is a client object. Any other script goes to the web view through the controller.
 * Element arguments are first turned into XPath selectors that the page resolves back into nodes.
 */
package com.torlelin.image.agent.appium.backend.commands.browser;

import com.torlelin.image.agent.appium.backend.context.XPathTranslator;
import com.torlelin.image.agent.appium.backend.commands.AbstractCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.script.ScriptEngine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

public class ExecuteScript extends AbstractCommand {

  /**
   * Looks up the element by its id and converts its stored XPath with XPathTranslator for use in
   * the page.
   */
  private String elementXpath(String elementId) {
    return XPathTranslator.convertSelector(findElement(elementId).getXpath());
  }

  public Object runScript(String script, Object[] args) {
    if (script == null) {
      return null;
    }

    String engine = script.startsWith("client:") ? "client:" :
                    script.startsWith("experitest:") ? "experitest:" :
                    null;

    if (engine != null) {
      // The class filter admits no Java class, so the script reaches the agent only through client.
      ScriptEngine engineByName = new NashornScriptEngineFactory().getScriptEngine(className -> false);
      engineByName.put("client", new AppiumScriptClient(controller));
      try {
        Object result = engineByName.eval(script.substring(engine.length()));
        // Map results become a JSON object with string values, so a map of a to 1 returns
        // {"a":"1"}.
        if (result instanceof Map) {
          Map<?, ?> resultMap = (Map) result;
          JSONObject resultJson = new JSONObject();
          for (Object key : resultMap.keySet()) {
            resultJson.put(String.valueOf(key), String.valueOf(resultMap.get(key)));
          }
          return resultJson.toString();
        } else {
          return result;
        }
      }
      catch (Exception e) {
        e.printStackTrace();
        // Any evaluation failure is reported as a JavaScript exception that carries the engine's
        // message.
        throw STAppiumException.newJavascriptException(e.getMessage());
      }
    }

    // With no arguments the script is sent unchanged and only the "text" entry of the reply is
    // returned.
    if (args == null || args.length == 0) {
      return controller.hybridRunJavascript("", 0, script).get("text");
    }

    List<String> elementXpaths = Arrays.stream(args)
        // Arguments that are not elements keep their place as null
        .map(arg -> (arg instanceof Map) && (((Map<?, ?>) arg).get("ELEMENT") != null) ? ((Map<?, ?>) arg).get("ELEMENT").toString() : null)
        // Get and translate the selector
        .map(id -> id == null ? "null" : JSONObject.quote(elementXpath(id)))
        .collect(Collectors.toList());

    // Create an array of xpaths.
    String xpathsArray = "[" + String.join(", ", elementXpaths) + "]";

    String finalScript = String.join("\n",
      "var arguments = new Array()",
      "var arrXpaths = %s;",
      "var arrValues = %s;",
      "for (var i=0; i<arrXpaths.length; ++i) { ",
      "  if (arrXpaths[i] == null) { arguments[i] = arrValues[i]; continue; }",
      "  var found = document.evaluate(arrXpaths[i], document, null, XPathResult.ANY_TYPE, null);",
      "  arguments[i] = found.iterateNext();",
      "}",
      "%s");
    // With args of an element map holding ELEMENT "5" and the number 3, arrXpaths is the quoted
    // XPath followed by null, so in the page arguments[1] is 3 and arguments[0] is the first node
    // that XPath finds.
    finalScript = String.format(finalScript, xpathsArray, new JSONArray(args), script);

    return controller.hybridRunJavascript("", 0, finalScript).get("text");
  }

  @Override
  protected void doExecute() {
    // Accepts args either as a List or through getArray.
    setResult(runScript(getFirstParam("script"), params.get("args") instanceof List ? ((List<?>) params.get("args")).toArray() : getArray("args")));
  }

}
