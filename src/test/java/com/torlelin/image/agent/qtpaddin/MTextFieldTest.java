package com.torlelin.image.agent.qtpaddin;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.torlelin.Headless;
import com.torlelin.image.ControllerInterface;

import org.junit.Test;

/**
 * A text field's getText when the controller's reply carries an error message.
 */
public class MTextFieldTest {

   @Test
   public void getTextMarksAReplyWithAnErrorMessageAsFailed() {
      Headless.parseArgs( new String[0] );
      Map<String, Object> reply = new HashMap<String, Object>();
      reply.put( "status", true );
      reply.put( "errorMessage", "Element was not found" );
      ControllerInterface controller = (ControllerInterface) Proxy.newProxyInstance( getClass().getClassLoader(),
            new Class<?>[] { ControllerInterface.class }, ( proxy, method, args ) -> reply );
      MTextField field = new MTextField( new ArrayList<>(), new ArrayList<>(), null, null, null ) {
         @Override
         protected Object[] getXPathAndIndex() {
            return new Object[] { "//*[@class='UITextField']", 0 };
         }
      };

      Map<String, Object> result = field.getText( controller );
      assertEquals( "false", result.get( "status" ) );
      assertEquals( "errorMessage", result.get( "retKey" ) );
   }
}
