package com.torlelin.image.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import com.torlelin.Headless;
import com.torlelin.config.ProductConfig;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Finding text by OCR: the Controller's TEXT-zone search (OcrHelper.findText with the Controller's
 * default OCR settings) through Tesseract. Needs the native libtesseract.so.5 and
 * ./bin/ocr/tessdata/eng.traineddata (with the legacy engine) under the working directory, as
 * .ci/run lays them; without them the test fails.
 */
public class OcrHelperTest {

   @BeforeClass
   public static void startBehindTheLicenceCheck() {
      ProductConfig.macGridMode = true;
      Headless.parseArgs( new String[0] );
      Headless.ensureAppProperties( new Object() );
   }

   /** White screen with the text drawn in large black letters at (x, baseline y). */
   private static BufferedImage screen( String text, int x, int y ) {
      BufferedImage image = new BufferedImage( 800, 400, BufferedImage.TYPE_INT_RGB );
      Graphics2D g = image.createGraphics();
      g.setColor( Color.WHITE );
      g.fillRect( 0, 0, 800, 400 );
      g.setColor( Color.BLACK );
      g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
      g.setFont( new Font( Font.SANS_SERIF, Font.BOLD, 64 ) );
      g.drawString( text, x, y );
      g.dispose();
      return image;
   }

   /** OcrHelper.findText as Controller's OCR locator calls it, with its default field values. */
   private static OcrWord[] find( String text, BufferedImage image ) {
      return OcrHelper.getInstance().findText( text, image, new Rectangle( 0, 0, image.getWidth(), image.getHeight() ), true, -1, false,
            false, null, null, 0, null, false, null, false );
   }

   @Test
   public void findsADrawnWordWhereItWasDrawn() {
      BufferedImage image = screen( "HELLO", 200, 220 );
      Rectangle drawn;
      Graphics2D g = image.createGraphics();
      g.setFont( new Font( Font.SANS_SERIF, Font.BOLD, 64 ) );
      drawn = g.getFontMetrics().getStringBounds( "HELLO", g ).getBounds();
      g.dispose();
      drawn.translate( 200, 220 );

      OcrWord[] found = find( "hello", image );

      assertEquals( 1, found.length );
      Rectangle r = found[0].rec;
      assertTrue( "found " + r + " not inside " + drawn, new Rectangle( drawn.x - 5, drawn.y - 5, drawn.width + 10, drawn.height + 10 ).contains( r ) );
      assertTrue( "found " + r + " too small for " + drawn, r.width > drawn.width * 3 / 4 && r.height > 30 );
   }

   @Test
   public void findsTextInsideAWordAndNotTextThatIsAbsent() {
      BufferedImage image = screen( "book 1100", 100, 220 );
      assertEquals( 1, find( "ok", image ).length );
      assertEquals( 0, find( "cat", image ).length );
   }

   @Test
   public void findsARegexMatchThatRunsToTheEndOfTheText() {
      // ".*" takes the rest of the recognized text, so the match ends at its last character.
      assertEquals( 1, find( "regexp:hel.*", screen( "HELLO", 200, 220 ) ).length );
   }
}
