package com.torlelin.image.agent;

import org.restlet.Context;
import org.restlet.Restlet;
import org.restlet.engine.component.InternalRouter;
import org.restlet.routing.Template;
import org.restlet.routing.TemplateRoute;

/**
 * Router of the Appium server.
 */
public class AppiumRouter extends InternalRouter {

  /**
   * The owner of the instance.
   */
  final AppiumServer owner;
  /**
   * Constructor.
   *
   * @param context The parent context.
   */
  public AppiumRouter(AppiumServer owner, Context context) {
    super(context);
    this.owner = owner;
    // Makes routes created by this router resolve resources through AppiumResourceFinder.
    setFinderClass(AppiumResourceFinder.class);
  }

  /**
   * Creates a new {@link AppiumTemplateRoute}.
   */
  protected TemplateRoute createRoute(String uriPattern, Restlet target,
                                      int matchingMode) {
    TemplateRoute result = new AppiumTemplateRoute(owner, this, uriPattern,
        target);
    Template rt = result.getTemplate();

    rt.setMatchingMode(matchingMode);
    result.setMatchingQuery(getDefaultMatchingQuery());
    return result;
  }


}
