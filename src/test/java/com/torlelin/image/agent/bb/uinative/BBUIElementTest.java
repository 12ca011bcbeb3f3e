package com.torlelin.image.agent.bb.uinative;

import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;

import org.junit.Test;

/**
 * The bounds of an element built from a known field on a landscape screen.
 */
public class BBUIElementTest {

   @Test
   public void landscapeLocationDoesNotDependOnWhetherSizeWasAskedFirst() {
      BBUIElement locationFirst = landscapeElement();
      BBUIElement sizeFirst = landscapeElement();
      sizeFirst.getSize();

      assertEquals( sizeFirst.getLocation(), locationFirst.getLocation() );
      assertEquals( sizeFirst.getSize(), locationFirst.getSize() );
   }

   private static BBUIElement landscapeElement() {
      BBField field = new BBField();
      field.origin = new BBOrigin();
      field.origin.x = 10;
      field.origin.y = 20;
      field.size = new BBSize();
      field.size.width = 50;
      field.size.height = 30;
      return new BBUIElement( field, BBUIElement.LocatorType.text, "OK", 0, 1, true, new Rectangle( 0, 0, 320, 480 ), null, 0, 0 );
   }
}
