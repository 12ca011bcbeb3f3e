/*
 * Restlet finder that AppiumRouter installs as its finder class; besides the usual finder state it
 * keeps a reference to the owning AppiumServer.
 */
package com.torlelin.image.agent;

import org.restlet.Context;
import org.restlet.resource.Finder;
import org.restlet.resource.ServerResource;

/**
 * Finder used by {@link AppiumRouter}.
 */
public class AppiumResourceFinder extends Finder {

  /**
   * The target class.
   */
  private Class<? extends ServerResource> targetClass;

  /**
   * The owner of the instance.
   */
  final AppiumServer owner;

  /**
   * Constructor.
   */
  public AppiumResourceFinder(AppiumServer owner) {
    super();
    this.owner = owner;
  }

  /**
   * Constructor.
   */
  public AppiumResourceFinder(AppiumServer owner, Context context) {
    super(context);
    this.owner = owner;
  }

  /**
   * Constructor.
   */
  public AppiumResourceFinder(AppiumServer owner, Context context, Class targetClass) {
    super(context, targetClass);
    this.owner = owner;
    // Only this constructor records targetClass; the other two leave it null.
    this.targetClass = targetClass;
  }
}
