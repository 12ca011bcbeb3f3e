package com.torlelin.image.xpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.torlelin.Headless;
import com.torlelin.config.ProductConfig;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.ImageRegion;
import com.torlelin.image.deviceactions.analyzer.ViewSelector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Finding elements by XPath in a native dump: a dump saved the way Scene saves it is read back by
 * DumpTreeOverlay.load and searched by ElementFinder.findElement, as the Controller's element
 * commands search the device dump.
 */
public class ElementFinderTest {

   private static final Rectangle SCREEN = new Rectangle( 0, 0, 480, 800 );

   private static final String DUMP = "<nodes x='0' y='0' w='480' h='800'>"
         + "<properties><property type='class' value='android.widget.FrameLayout'/></properties><children>"
         + "<node x='250' y='100' w='200' h='50'><properties><property type='class' value='android.widget.Button'/>"
         + "<property type='text' value='Cancel'/></properties><children/></node>"
         + "<node x='10' y='100' w='200' h='50'><properties><property type='class' value='android.widget.Button'/>"
         + "<property type='text' value='OK'/><property type='id' value='ok_button'/></properties><children/></node>"
         + "<node x='10' y='900' w='200' h='50'><properties><property type='class' value='android.widget.Button'/>"
         + "<property type='text' value='Below'/></properties><children/></node>"
         + "<node x='0' y='90' w='480' h='200'><properties><property type='class' value='android.widget.TextView'/>"
         + "<property type='text' value='Banner'/></properties><children/></node>"
         + "</children></nodes>";

   private static UiNode root;

   @BeforeClass
   public static void loadDump() throws Exception {
      // The start order of Headless.main behind the licence check.
      ProductConfig.macGridMode = true;
      Headless.parseArgs( new String[0] );
      Headless.ensureAppProperties( new Object() );
      File file = File.createTempFile( "dump", ".xml" );
      file.deleteOnExit();
      Files.write( file.toPath(), DUMP.getBytes( StandardCharsets.UTF_8 ) );
      root = DumpTreeOverlay.load( file ).getRoot();
   }

   private static ImageRegion find( int index, Rectangle area, String xpath ) {
      return ElementFinder.getInstance().findElement( index, area, false, null, xpath, root );
   }

   @Test
   public void findsTheElementAndItsBoundsByXPath() {
      ImageRegion ok = find( 0, SCREEN, "xpath=//*[@text='OK']" );
      assertEquals( new Rectangle( 10, 100, 200, 50 ), ok.asRectangle() );
      assertEquals( new Point( 110, 125 ), ok.getCenter() );
      assertEquals( "ok_button", ok.getSearchElement().getPropertyValue( "id" ) );
   }

   @Test
   public void aTapOnAButtonUnderAWideLabelPicksTheButton() {
      Point tap = new Point( 110, 125 );
      UiNode[] atPoint = ElementFinder.getInstance().findAtPoint( tap, root, true, false );
      assertEquals( "OK", ViewSelector.findViewAt( atPoint, tap, null ).getPropertyValue( "text" ) );
   }

   @Test
   public void regexIndexAndVisibilityRules() {
      // cmd:matches matches the whole text against the regex.
      assertEquals( "Cancel", find( 0, SCREEN, "//*[cmd:matches(@text, 'Can.*')]" ).getSearchElement().getPropertyValue( "text" ) );
      assertNull( find( 0, SCREEN, "//*[cmd:matches(@text, 'Can')]" ) );
      // The index counts matches top to bottom, then left to right, not in dump order.
      assertEquals( "OK", find( 0, SCREEN, "//*[@class='android.widget.Button']" ).getSearchElement().getPropertyValue( "text" ) );
      assertEquals( "Cancel", find( 1, SCREEN, "//*[@class='android.widget.Button']" ).getSearchElement().getPropertyValue( "text" ) );
      // An element outside the search area is not counted; without an area it is.
      assertNull( find( 2, SCREEN, "//*[@class='android.widget.Button']" ) );
      assertEquals( new Rectangle( 10, 900, 200, 50 ), find( 2, null, "//*[@class='android.widget.Button']" ).asRectangle() );
      // A locator limited to visible elements, as the device's converter writes it, skips the
      // element that the dump marks off screen.
      NativeLocatorConverter converter = new NativeLocatorConverter( null );
      assertNull( find( 0, null, converter.convert( "NATIVE", "text=Below", true ) ) );
      assertEquals( "Below", find( 0, null, converter.convert( "NATIVE", "text=Below", false ) ).getSearchElement().getPropertyValue( "text" ) );
   }
}
