/*
 * Switches the session to the context named by the "name" parameter and returns that context's
 * Appium name. The name is first resolved to an AppType, failing with a no-such-context exception
 * that lists every known name. Android then picks a fixed AppContext instance, while iOS builds
 * one carrying the session's UI automation flag. After the switch, the platform's property on the
 * controller is set to "true" for the non-instrumented native context and "false" for the other
 * two.
 */
package com.torlelin.image.agent.appium.backend.commands.context;

import com.torlelin.image.agent.appium.backend.session2.CapabilityReader;
import com.torlelin.image.agent.appium.backend.context.AppContext;
import com.torlelin.image.agent.appium.backend.context.AppType;
import com.torlelin.image.agent.appium.backend.model.PlatformType;
import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

public class SetContext extends PlatformCommand {

  @Override
  protected void executeAndroid() {
    AppType newContext = currentContext();

    switch (newContext) {
    case NATIVE_NON_INSTRUMENTED:
      session.setContext(AppContext.nativeNonInstrumented);
      break;
    case NATIVE_INSTRUMENTED:
      session.setContext(AppContext.nativeInstrumented);
      break;
    case WEB:
      session.setContext(AppContext.web);
      break;
    }

    // Runs after setContext so the property reflects the context just stored, and the returned
    // name comes from that same stored context.
    updateInstrumentationProperty(session.getContext(), PlatformType.ANDROID);
    setResult(session.getContext().getAppiumName());
  }

  @Override
  protected void executeIOS() {
    AppType newContext = currentContext();
    // Only iOS reads this capability; it is passed to whichever AppContext factory runs, so the
    // new context carries it.
    boolean uiAutomationContext = session.transform(CapabilityReader::isUiAutomation);

    switch (newContext) {
    case NATIVE_NON_INSTRUMENTED:
      session.setContext(AppContext.createNative(uiAutomationContext));
      break;
    case NATIVE_INSTRUMENTED:
      session.setContext(AppContext.createInstrumented(uiAutomationContext));
      break;
    case WEB:
      session.setContext(AppContext.createWeb(uiAutomationContext));
      break;
    }

    updateInstrumentationProperty(session.getContext(), PlatformType.IOS);
    setResult(session.getContext().getAppiumName());
  }

  // Sets the platform's property to "true" only for the non-instrumented native context
  private void updateInstrumentationProperty(AppContext context, PlatformType pt) {
    // A null context or platform leaves the property untouched.
    if (context == null || pt == null) {
      return;
    }
    switch (context.getAppType()) {
    case NATIVE_NON_INSTRUMENTED:
      controller.setProperty(pt.key, "true");
      break;
    case NATIVE_INSTRUMENTED:
    case WEB:
      controller.setProperty(pt.key, "false");
      break;
    }
  }

  private AppType currentContext() {
    final Set<String> contexts = Arrays.stream(AppType.values()).map(type -> type.appiumName).collect(Collectors.toSet());

    // Check for problems with the context that was sent
    String requestedContext = getFirstParam("name");
    // Built before the name is parsed, so the exception carries the requested name and every known
    // name even on paths where it is never thrown.
    STAppiumException noContextEx = STAppiumException.newNoSuchContextException(requestedContext, contexts);
    AppType newContext = AppType.fromString(requestedContext).orElseThrow(() -> noContextEx);
    if (!contexts.contains(newContext.appiumName)) {
      // Not in the list of available contexts
      throw noContextEx;
    }

    return newContext;
  }
}
