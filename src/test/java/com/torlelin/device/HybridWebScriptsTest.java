package com.torlelin.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torlelin.device.adb.chrome.SocketChannelFactoryImpl;
import com.torlelin.device.chrome.ChromeTabController;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpElement;
import com.torlelin.javascript.HeadlessJavaScriptUtils;
import com.torlelin.utils.JSResult;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Test;

/**
 * The web jobs in a real browser: headless Chromium (Debian's chromium-headless-shell or chromium)
 * with a page served on 127.0.0.1, reached through the program's devtools client with the scripts
 * HybridWebElement composes, wrapped as DeviceApplication.sendCommand wraps them for Chrome. The
 * Android device that gives the scripts their header is the one a loopback adb server reports.
 * Skipped when no browser is installed.
 */
public class HybridWebScriptsTest {

   private static final String PAGE = "<html><body><form id='f' onsubmit='return false;'>"
         + "<input id='q' name='q' placeholder='Search'>"
         + "<select id='pick'><option value='1'>One</option><option value='2'>Two</option></select>"
         + "<button id='go' type='button' onclick=\"document.getElementById('out').textContent='clicked'\">Go</button></form>"
         + "<ul id='list'><li>Alpha</li><li>Beta</li><li>Gamma</li></ul><a id='more' href='#more'>More</a><div id='out'></div>"
         + "</body></html>";

   private Device device;
   private ChromeTabController chrome;

   private static String browser() {
      for ( String path : new String[] { "/usr/bin/chromium-headless-shell", "/usr/lib/chromium/headless_shell",
            "/usr/lib/chromium/chromium-headless-shell", "/usr/bin/chromium" } )
         if ( new File( path ).canExecute() )
            return path;
      return null;
   }

   /** What DeviceApplication.sendCommand does with a script for a page in Chrome, syntax check included. */
   private String run( String script ) {
      String prepared = HybridWebElement.initAndCompressWithJsonResult( HybridWebElement.addTimeStamp( script ), true, device.getOsVersion() );
      assertNull( HeadlessJavaScriptUtils.INSTANCE.getSyntexException( prepared ) );
      return chrome.executeJavaScript( prepared, 10000L );
   }

   private JSResult job( String method, String action, String value, int index, String params ) {
      return JSResult.createJSResult( run( HybridWebElement.initScript( device, "*", method, action, value, index, params, true ).toString() ) );
   }

   private static void flatten( WebDumpElement element, List<WebDumpElement> all ) {
      for ( WebDumpElement child : element.getChildren() ) {
         all.add( child );
         flatten( child, all );
      }
   }

   @Test
   public void webJobsOnAPageInChromium() throws Exception {
      String browser = browser();
      Assume.assumeTrue( "no chromium-headless-shell or chromium installed", browser != null );

      HttpServer http = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
      http.createContext( "/", exchange -> {
         byte[] body = PAGE.getBytes( StandardCharsets.UTF_8 );
         exchange.getResponseHeaders().set( "Content-Type", "text/html; charset=utf-8" );
         exchange.sendResponseHeaders( 200, body.length );
         exchange.getResponseBody().write( body );
         exchange.close();
      } );
      http.start();
      int port;
      try ( ServerSocket s = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() ) ) {
         port = s.getLocalPort();
      }
      // The browser profile and its log stay in the working folder (target/).
      File profile = Files.createTempDirectory( new File( "" ).getAbsoluteFile().toPath(), "chromium" ).toFile();
      Process browserProcess = new ProcessBuilder( browser, "--headless", "--no-sandbox", "--disable-gpu",
            "--remote-debugging-address=127.0.0.1", "--remote-debugging-port=" + port, "--user-data-dir=" + profile, "about:blank" )
            .redirectErrorStream( true ).redirectOutput( new File( profile.getParentFile(), "chromium-" + port + ".log" ) ).start();

      ServerSocket adbServer = LoopbackAdbServer.startBridge( LoopbackAdbServer.adbProgram() );
      try {
         device = DeviceManager.getInstance().findDeviceBySerial( "adb:" + LoopbackAdbServer.SERIAL );
         AbstractAndroidDevice android = (AbstractAndroidDevice) device;
         // The devtools client as AbstractAndroidDevice builds it, on the browser's port; the
         // browser needs a moment to open it.
         for ( int i = 0; chrome == null; i++ ) {
            try {
               chrome = new ChromeTabController( "127.0.0.1", port, new SocketChannelFactoryImpl(), 10000L, android.getAdbDevice(), null, false,
                     android.getAdbShell() );
            } catch ( RuntimeException e ) {
               if ( i == 50 )
                  throw e;
               Thread.sleep( 200 );
            }
         }
         chrome.navigate( "http://127.0.0.1:" + http.getAddress().getPort() + "/" );
         assertTrue( chrome.waitForPageToLoad( 10000L ) );
         assertEquals( "complete", JSResult.extractResult( run( HybridWebElement.getReadyState() ) ) );

         // The web dump, fetched as the program fetches it, read as WebDumpFetcher reads it.
         WebDumpElement root = WebDumpElement.deserialize( HybridWebElement.fetchWebDumpLow( device, ( d, script ) -> run( script ), true, null ) );
         assertTrue( root.w > 0 && root.h > 0 );
         List<WebDumpElement> all = new ArrayList<WebDumpElement>();
         flatten( root, all );
         List<String> seen = new ArrayList<String>();
         for ( WebDumpElement e : all )
            if ( e.text != null || e.name != null )
               seen.add( e.nN + ":" + ( e.name != null ? e.name + "/" + e.placeholder + "/" + e.elementType : e.text + ( e.anchor != null ? "@" + e.anchor : "" ) ) );
         // The options of a closed select have no size, so they are left out.
         assertEquals( "[INPUT:q/Search/text, BUTTON:Go, LI:Alpha, LI:Beta, LI:Gamma, A:More@#more]", seen.toString() );

         // Finding by XPath, by CSS and by text, counting, and reading a property.
         assertEquals( "Search", job( "xpath", "getProperty", "//input[@name='q']", 0, "placeholder" ).getResult() );
         assertEquals( "Beta", job( "css", "getProperty", "#list li", 1, "text" ).getResult() );
         assertEquals( "LI", job( "text", "getProperty", "Gamma", 0, "nodeName" ).getResult() );
         String[] position = job( "css", "getPosition", "#go", 0, "false" ).getResult().split( "," );
         assertEquals( 10, position.length );
         assertEquals( "true", position[9] );
         assertEquals( "3", job( "xpath", "countElements", "//li", 0, null ).getResult() );

         // Setting text, clicking and selecting change the page.
         assertTrue( job( "name", "sendText", "q", 0, "hello" ).isSucceed() );
         assertEquals( "hello", job( "id", "getProperty", "q", 0, "value" ).getResult() );
         assertTrue( job( "text", "clickEvent", "Go", 0, null ).isSucceed() );
         assertEquals( "clicked", job( "id", "getProperty", "out", 0, "text" ).getResult() );
         assertEquals( "Two", job( "id", "select", "pick", 0, "Two" ).getResult() );
         assertEquals( "2", job( "id", "getProperty", "pick", 0, "value" ).getResult() );

         // A mistaken XPath gives the script's own error, not an exception of the browser.
         JSResult wrong = job( "xpath", "getProperty", "//li[", 0, "text" );
         assertFalse( wrong.isSucceed() );
         assertEquals( "Invalid XPath expression: //li[", wrong.getMessage() );
      } finally {
         if ( chrome != null )
            chrome.close();
         // The Debian launcher is a shell script that runs the browser as its child.
         browserProcess.descendants().forEach( ProcessHandle::destroy );
         browserProcess.destroy();
         browserProcess.waitFor( 10, TimeUnit.SECONDS );
         http.stop( 0 );
         LoopbackAdbServer.stopBridge( adbServer );
      }
   }
}
