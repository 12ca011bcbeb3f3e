package com.torlelin.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import com.torlelin.Headless;
import com.torlelin.config.ProductConfig;
import com.torlelin.image.matcher.AdvanceSimilarityMatcher;
import com.torlelin.image.matcher.ColorGridMatcher;
import com.torlelin.image.matcher.ContrastMatcher;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.imagestudio.model.ZoneManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Finding elements by image: the Controller's image commands search the screenshot for the
 * templates of a zone through ImageSearchService, with the zones of the project it opened
 * (ZoneManager.create) or the elements captured at run time (zone "runtime").
 */
public class ImageSearchServiceTest {

   private static final Rectangle WINDOW = new Rectangle( 0, 0, 320, 240 );

   private static ImageSearchService projectSearch;

   /** A white screen with the 24x24 badge drawn at each given x, y. */
   private static BufferedImage screen( int... xy ) {
      BufferedImage image = new BufferedImage( 320, 240, BufferedImage.TYPE_INT_RGB );
      Graphics2D g = image.createGraphics();
      g.setColor( Color.WHITE );
      g.fillRect( 0, 0, 320, 240 );
      for ( int i = 0; i < xy.length; i += 2 ) {
         g.setColor( new Color( 20, 40, 160 ) );
         g.fillRect( xy[i], xy[i + 1], 24, 24 );
         g.setColor( new Color( 250, 160, 20 ) );
         g.fillRect( xy[i] + 4, xy[i + 1] + 4, 6, 16 );
         g.setColor( new Color( 30, 200, 60 ) );
         g.fillOval( xy[i] + 13, xy[i + 1] + 12, 8, 8 );
      }
      g.dispose();
      return image;
   }

   @BeforeClass
   public static void openProject() throws Exception {
      ProductConfig.macGridMode = true;
      Headless.parseArgs( new String[0] );
      Headless.ensureAppProperties( new Object() );
      projectSearch = project( "badge", "" );
   }

   /** A project folder holding one zone file with one image element of the badge, as the Controller opens it. */
   private static ImageSearchService project( String name, String imageAttributes ) throws Exception {
      File dir = Files.createTempDirectory( "project" ).toFile();
      ImageIO.write( screen( 20, 30 ).getSubimage( 20, 30, 24, 24 ), "png", new File( dir, name + ".png" ) );
      Files.write( new File( dir, "Default.xml" ).toPath(), ( "<domain name='Default'><obj version='1' text='" + name + "'>"
            + "<images enable='true'><image file='" + name + ".png'" + imageAttributes + "/></images></obj></domain>" ).getBytes( StandardCharsets.UTF_8 ) );
      return new ImageSearchService( ZoneManager.create( Project.load( dir ), false ) );
   }

   @Test
   public void findsTheTemplateOnTheScreen() {
      ImageRegion found = (ImageRegion) projectSearch.search( "badge", "Default", 0, WINDOW, screen( 200, 150 ) );
      assertEquals( new Point( 200, 150 ), found.getLocation() );
      assertEquals( new Point( 212, 162 ), found.getCenter() );
      assertNull( projectSearch.search( "badge", "Default", 0, WINDOW, screen() ) );
   }

   @Test
   public void indexWindowAndZoneRules() {
      // The index counts matches row by row from the top.
      BufferedImage three = screen( 200, 150, 100, 40, 10, 200 );
      assertEquals( new Point( 200, 150 ), ( (ImageRegion) projectSearch.search( "badge", "Default", 1, WINDOW, three ) ).getLocation() );
      assertNull( projectSearch.search( "badge", "Default", 3, WINDOW, three ) );
      assertEquals( 3, projectSearch.countObjectMatches( three, "badge", "Default", WINDOW ) );
      // Only the search window is scanned; without a zone name every zone is searched.
      assertNull( projectSearch.search( "badge", "Default", 0, new Rectangle( 0, 0, 160, 240 ), screen( 200, 150 ) ) );
      assertEquals( new Point( 100, 40 ), ( (ImageRegion) projectSearch.search( "badge", null, 0, WINDOW, screen( 100, 40 ) ) ).getLocation() );
      // An element captured at run time, as the Controller's capture command stores it, is found
      // in the "runtime" zone.
      TemplateImage captured = new TemplateImage();
      captured.setImage( ImageUtils.cloneImage( screen( 20, 30 ).getSubimage( 20, 30, 24, 24 ) ) );
      captured.setFilterType( AdvanceSimilarityMatcher.getInstance() );
      captured.setSimilarity( 98 );
      ImageObject element = new ImageObject( captured );
      element.rename( "captured", false, true );
      ZoneManager.sharedElements.add( element );
      ImageSearchService runtime = new ImageSearchService( ZoneManager.getInstance() );
      assertEquals( new Point( 60, 90 ), ( (ImageRegion) runtime.search( "captured", "runtime", 0, WINDOW, screen( 60, 90 ) ) ).getLocation() );
   }

   @Test
   public void contrastFindsASingleColorTemplate() {
      // A template of one color only has no non-key pixels for the anchors.
      TemplateImage plain = new TemplateImage();
      plain.setImage( ImageUtils.cloneImage( screen( 20, 30 ).getSubimage( 20, 30, 4, 4 ) ) );
      plain.setFilterType( ContrastMatcher.getInstance() );
      assertTrue( plain.matchesAt( screen( 200, 150 ), new Point( 200, 150 ) ) );
   }

   @Test
   public void colorGridFindsAColorTemplateOnTheSameColors() {
      // Red is darker than cyan, though its RGB value is the greater.
      BufferedImage scene = screen();
      Graphics2D g = scene.createGraphics();
      g.setColor( Color.RED );
      g.fillRect( 200, 150, 12, 24 );
      g.setColor( Color.CYAN );
      g.fillRect( 212, 150, 12, 24 );
      g.dispose();
      TemplateImage flag = new TemplateImage();
      flag.setImage( ImageUtils.cloneImage( scene.getSubimage( 200, 150, 24, 24 ) ) );
      flag.setFilterType( ColorGridMatcher.getInstance() );
      assertTrue( flag.matchesAt( scene, new Point( 200, 150 ) ) );
   }

   @Test
   public void findsATemplateWithSizeTolerance() throws Exception {
      // An image element with size tolerance is searched together with its scaled variants.
      ImageSearchService search = project( "scaled", " scanner='Size Tolerance' min='10' max='10' jump='10'" );
      assertEquals( new Point( 200, 150 ), ( (ImageRegion) search.search( "scaled", "Default", 0, WINDOW, screen( 200, 150 ) ) ).getLocation() );
   }
}
