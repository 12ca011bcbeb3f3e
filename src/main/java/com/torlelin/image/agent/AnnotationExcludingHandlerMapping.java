/*
 * Hides methods annotated with CommandAnnotation from XML-RPC dispatch; all other methods get
 * PropertyHandlerMapping's usual handler test.
 */
package com.torlelin.image.agent;

import java.lang.reflect.Method;

import org.apache.xmlrpc.server.PropertyHandlerMapping;

final class AnnotationExcludingHandlerMapping extends PropertyHandlerMapping
{
    @Override
    protected boolean isHandlerMethod(Method m)
    {
    	if( m.isAnnotationPresent(CommandAnnotation.class))
    	{
    		return false;
    		
    	}
    	return super.isHandlerMethod(m);
    }
}
