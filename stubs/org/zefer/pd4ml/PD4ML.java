/*
 * Stand-in for org.zefer.pd4ml.PD4ML (PD4ML HTML-to-PDF library, not served by Maven Central):
 * renders an HTML page to PDF by handing on to openhtmltopdf (PDFBox), after jsoup has made the
 * HTML well-formed. The page is laid out htmlWidth CSS pixels wide, so the page format is scaled
 * to that width (its proportions kept), with the insets as page margins.
 */
package org.zefer.pd4ml;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class PD4ML {
   private static final Logger LOG = Logger.getLogger( PD4ML.class.getName() );

   private Dimension pageSize = PD4Constants.A4;
   private Insets pageInsets = new Insets( 0, 0, 0, 0 );
   private int htmlWidth = 0;
   private boolean debug;
   private boolean outlines;
   private final Map<String, String> dynamicParams = new HashMap<String, String>();
   private String fontsDir;

   public void setPageSize( Dimension pageSize ) {
      this.pageSize = pageSize;
   }

   public void setPageInsets( Insets pageInsets ) {
      this.pageInsets = pageInsets;
   }

   public void setHtmlWidth( int htmlWidth ) {
      this.htmlWidth = htmlWidth;
   }

   public void enableDebugInfo() {
      this.debug = true;
   }

   /** Makes PDF bookmarks from the headings (h1 to h6) of the page. */
   public void generateOutlines( boolean outlines ) {
      this.outlines = outlines;
   }

   public void setDynamicParams( Map<String, String> params ) {
      dynamicParams.putAll( params );
   }

   /** Fonts (.ttf, .otf) to embed are taken from this directory; "java:fonts" means none. */
   public void useTTF( String fontsDir, boolean embed ) {
      this.fontsDir = fontsDir;
   }

   public void render( Reader in, OutputStream out, URL base ) throws IOException {
      StringWriter html = new StringWriter();
      in.transferTo( html );
      Document doc = Jsoup.parse( html.toString(), base == null ? "" : base.toString() );

      // the page, in CSS pixels when an HTML width is given, else in points
      double scale = htmlWidth > 0 ? (double) htmlWidth / pageSize.width : 1D;
      String unit = htmlWidth > 0 ? "px" : "pt";
      doc.head().appendElement( "style" ).text( "@page { size: " + Math.round( pageSize.width * scale ) + unit + " "
            + Math.round( pageSize.height * scale ) + unit + "; margin: " + Math.round( pageInsets.top * scale ) + unit + " "
            + Math.round( pageInsets.right * scale ) + unit + " " + Math.round( pageInsets.bottom * scale ) + unit + " "
            + Math.round( pageInsets.left * scale ) + unit + "; }" );
      if( outlines ) {
         addBookmarks( doc );
      }

      PdfRendererBuilder builder = new PdfRendererBuilder();
      builder.withW3cDocument( new W3CDom().fromJsoup( doc ), base == null ? null : base.toString() );
      builder.toStream( out );
      if( fontsDir != null && !fontsDir.startsWith( "java:" ) ) {
         File[] fonts = new File( fontsDir ).listFiles( ( d, n ) -> n.toLowerCase().endsWith( ".ttf" ) || n.toLowerCase().endsWith( ".otf" ) );
         if( fonts != null ) {
            for( File font : fonts ) {
               builder.useFont( font, font.getName().replaceFirst( "\\.[^.]+$", "" ) );
            }
         }
      }
      if( debug ) {
         builder.withDiagnosticConsumer( d -> LOG.log( Level.FINE, d.getFormattedMessage() ) );
      }
      builder.run();
   }

   /** Adds the "bookmarks" head element that the renderer turns into the PDF outline. */
   private static void addBookmarks( Document doc ) {
      Element bookmarks = doc.head().appendElement( "bookmarks" );
      Deque<Element> parents = new ArrayDeque<Element>();
      Deque<Integer> levels = new ArrayDeque<Integer>();
      int n = 0;
      for( Element h : doc.body().select( "h1, h2, h3, h4, h5, h6" ) ) {
         int level = h.tagName().charAt( 1 ) - '0';
         if( h.id().isEmpty() ) {
            h.attr( "id", "pd4-outline-" + ( ++n ) );
         }
         while( !levels.isEmpty() && levels.peek() >= level ) {
            levels.pop();
            parents.pop();
         }
         Element parent = parents.isEmpty() ? bookmarks : parents.peek();
         Element mark = parent.appendElement( "bookmark" ).attr( "name", h.text() ).attr( "href", "#" + h.id() );
         parents.push( mark );
         levels.push( level );
      }
   }
}
