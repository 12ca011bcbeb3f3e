package com.torlelin.image.agent;

import com.torlelin.image.agent.appium.backend.commands.HttpRequest;
import com.torlelin.image.agent.appium.handlers.BaseHandler;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.routing.Router;
import org.restlet.routing.Template;
import org.restlet.routing.TemplateRoute;

/**
 * Route of the Appium server.
 */
public class AppiumTemplateRoute extends TemplateRoute {

  /**
   * The owner of the instance.
   */
  final AppiumServer owner;
  /**
   * Constructor.
   *
   * @param next The next Restlet.
   */
  public AppiumTemplateRoute(AppiumServer owner, Restlet next) {
    super(next);
    this.owner = owner;
  }

  /**
   * Constructor.
   *
   * @param router   The parent router.
   * @param template The URI template.
   * @param next     The next Restlet.
   */
  public AppiumTemplateRoute(AppiumServer owner, Router router, String template, Restlet next) {
    super(router, template, next);
    this.owner = owner;
  }

  /**
   * Constructor.
   *
   * @param router   The parent router.
   * @param template The URI template.
   * @param next     The next Restlet.
   */
  public AppiumTemplateRoute(AppiumServer owner, Router router, Template template, Restlet next) {
    super(router, template, next);
    this.owner = owner;
  }

  /**
   * When the next restlet handles a command, the score drops to zero unless
   * the HTTP method of the request is the one of that command.
   */
  @Override
  public float score(Request request, Response response) {
    // Non-handler targets and handlers without a command keep the template score unchanged.
    float result = super.score(request, response);

    if (getNext() instanceof BaseHandler) {
      final BaseHandler base = (BaseHandler) getNext();
      String methodName = request.getMethod().getName().toLowerCase();
      if (base.getCommand() == null) {
        return result;
      }

      HttpRequest urlInfo = base.getCommand().urlInfo;
      // The method names are compared in lower case. A command with no URL info never matches, so
      // its route scores zero.
      String urlInfomethodname = (urlInfo == null) ? null : urlInfo.methodName().toLowerCase();
      if (methodName.equals(urlInfomethodname)) {
        return result;
      }
      // A zero score lets another route attached to the same URL template, but for a different
      // HTTP method, win.
      result = 0F;
    }


    return result;
  }

}
