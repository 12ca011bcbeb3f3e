package com.torlelin.image.agent.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import com.torlelin.Headless;
import com.torlelin.config.ProductConfig;
import com.torlelin.image.agent.XmlRpcAgentServer;
import com.torlelin.licenseutil.LicenseBase;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.Test;

/**
 * A client's test session over the automation API: start the test, add a passed and a failed step,
 * end the test; the agent writes the XML, HTML and PDF reports and the reports folder's summary.
 */
public class ReportSessionTest {

   @Test
   public void writesTheReportOfATestSession() throws Exception {
      File reports = Files.createTempDirectory( "reports" ).toFile();
      Map<?, ?>[] responses = runSession( true, "clientID:Debug:Client:23456", "xml,pdf", reports, new File( reports, "login" ).getAbsolutePath() );
      File testDir = new File( (String) responses[0].get( "text" ) );
      // The client is told where to fetch the report from.
      assertEquals( responses[1].toString(), Boolean.TRUE, responses[1].get( "download-file" ) );

      String xml = read( new File( testDir, "report.xml" ) ).replaceAll( "\\s+", "" );
      assertTrue( xml, xml.contains( "<test_status>Failed</test_status>" ) );
      assertTrue( xml, xml.contains( "<line>opentheapp</line><status>true</status>" ) );
      assertTrue( xml, xml.contains( "<line>login</line><status>false</status>" ) );
      String html = read( new File( testDir, "index.html" ) ).replaceAll( "\\s+", "" );
      assertTrue( html, html.contains( "<td>opentheapp</td><td>OK</td>" ) );
      assertTrue( html, html.contains( "<td>login</td><td>Failed</td>" ) );
      File pdf = new File( testDir, PdfReport.PDF_FILE_NAME );
      assertEquals( "%PDF", new String( Files.readAllBytes( pdf.toPath() ), 0, 4, StandardCharsets.ISO_8859_1 ) );
      try ( PDDocument doc = PDDocument.load( pdf ) ) {
         String text = new PDFTextStripper().getText( doc ).replaceAll( "\\s+", " " );
         assertTrue( text, text.contains( "open the app OK" ) );
         assertTrue( text, text.contains( "log in Failed" ) );
      }
      // The reports folder lists the test with its status.
      String summary = read( new File( reports, "index.html" ) );
      assertTrue( summary, summary.contains( testDir.getName() + "/index.html\">login</a></td><td>Failed</td>" ) );
   }

   /**
    * Outside grid mode a test named by a relative path is written below the reports folder, and
    * that folder's summary names the step that failed.
    */
   @Test
   public void namesTheFailedStepInTheReportsFolderSummary() throws Exception {
      File reports = Files.createTempDirectory( "reports" ).toFile();
      runSession( false, "clientID:Debug:Client:34567", "xml", reports, "suite" );

      String xml = read( new File( reports, "suite/test0/report.xml" ) ).replaceAll( "\\s+", "" );
      assertTrue( xml, xml.contains( "<test_status>Failed</test_status>" ) );
      String summary = read( new File( reports, "suite/index.html" ) ).replaceAll( "\\s+", "" );
      assertTrue( summary, summary.contains( "<td>Failed</td>" ) && summary.contains( "<td>3:login</td>" ) );
   }

   /** Runs one test session over XML-RPC; returns the responses to its start and to its end. */
   private static Map<?, ?>[] runSession( boolean gridMode, String session, String reporters, File reports, String testPath ) throws Exception {
      int port;
      try ( ServerSocket s = new ServerSocket( 0 ) ) {
         port = s.getLocalPort();
      }
      // The start order of Headless.main; the reports folder is set the way "-app key=value" sets it.
      ProductConfig.macGridMode = true;
      Headless.parseArgs( new String[] { "-port=" + port } );
      Headless.ensureAppProperties( new Object() );
      LicenseBase.getInstance();
      Headless.applyAppArgs( new String[] { "-app", "default.report.path=" + reports.getAbsolutePath() } );
      ProductConfig.macGridMode = gridMode;
      XmlRpcAgentServer server = new XmlRpcAgentServer();
      server.initialize( port );
      assertTrue( server.runServer() );
      try {
         XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
         config.setServerURL( new URL( "http://127.0.0.1:" + port + "/" ) );
         XmlRpcClient client = new XmlRpcClient();
         client.setConfig( config );

         Map<?, ?> start = (Map<?, ?>) client.execute( "agent.setReporter", new Object[] { session, reporters, testPath, "login" } );
         assertEquals( start.toString(), Boolean.TRUE, start.get( "status" ) );
         client.execute( "agent.report", new Object[] { session, "open the app", true } );
         client.execute( "agent.report", new Object[] { session, "log in", false } );
         Map<?, ?> end = (Map<?, ?>) client.execute( "agent.generateReport", new Object[] { session, false } );
         return new Map<?, ?>[] { start, end };
      } finally {
         server.shutDownWebServer();
         ProductConfig.macGridMode = true;
      }
   }

   private static String read( File file ) throws Exception {
      return new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
   }
}
