package com.torlelin.image.agent.appium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptEngine;

import com.google.gson.Gson;
import com.torlelin.Headless;
import com.torlelin.config.ProductConfig;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.AgentManager;
import com.torlelin.image.agent.AppiumServer;
import com.torlelin.image.agent.DeviceFinder;
import com.torlelin.image.agent.appium.backend.commands.browser.ExecuteScript;
import com.torlelin.image.agent.appium.backend.session.SessionState;
import com.torlelin.licenseutil.LicenseBase;

import org.junit.Test;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * The WebDriver route: the server AgentManager makes when a product flag sets onlyMode answers the
 * status request, and a session request for a device that is not attached gets the JSON wire
 * error.
 */
public class AppiumServerTest {

   private static final String NO_DEVICE = "no-such-device-1";

   private int port;

   @Test
   public void answersStatusAndRefusesASessionWithoutADevice() throws Exception {
      try ( ServerSocket s = new ServerSocket( 0 ) ) {
         port = s.getLocalPort();
      }
      // The start order of Headless.main, up to the agent server that AgentManager.init makes and
      // the cloud server cache that runStartup sets up next.
      ProductConfig.macGridMode = true;
      Headless.parseArgs( new String[] { "-port=" + port, "-appium_studio_enterprise", "-deviceId=" + NO_DEVICE } );
      Headless.ensureAppProperties( new Object() );
      LicenseBase.getInstance();
      Headless.initCloudServer();
      assertTrue( ProductConfig.onlyMode );
      assertEquals( port, AgentManager.getInstance().getAgentPort() );
      AppiumServer server = new AppiumServer();
      server.initialize( port );
      assertTrue( server.runServer() );
      try {
         Map<?, ?> status = (Map<?, ?>) call( "GET", "/wd/hub/status", null, 200 );
         assertEquals( System.getProperty( "os.name" ), ( (Map<?, ?>) status.get( "os" ) ).get( "os.name" ) );

         Map<?, ?> refused = (Map<?, ?>) call( "POST", "/wd/hub/session",
               "{\"desiredCapabilities\":{\"platformName\":\"Android\"}}", 500 );
         assertEquals( 33.0, refused.get( "status" ) );
         Map<?, ?> value = (Map<?, ?>) refused.get( "value" );
         assertEquals( "session not created", value.get( "error" ) );
         assertTrue( value.get( "message" ).toString().startsWith( DeviceFinder.NO_DEVICE_FOUND_PREFIX ) );
         assertTrue( value.get( "message" ).toString().contains( NO_DEVICE ) );
         assertEquals( Collections.emptyList(), call( "GET", "/wd/hub/sessions", null, 200 ) );
      } finally {
         server.shutDownWebServer();
         ProductConfig.onlyMode = false;
      }
   }

   @Test
   public void executeScriptPassesEachArgumentInItsPlace() throws Exception {
      // The device runs the script it is given in a function, as a page does.
      ScriptEngine js = new NashornScriptEngineFactory().getScriptEngine();
      ExecuteScript command = new ExecuteScript();
      command.setController( (ControllerInterface) Proxy.newProxyInstance( getClass().getClassLoader(), new Class<?>[] { ControllerInterface.class },
            ( proxy, method, args ) -> Collections.singletonMap( "text", js.eval( "(function(){" + args[2] + "})()" ) ) ) );
      command.setSession( new SessionState( new HashMap<>() ) );
      // The parameters as the handler reads them from the request's JSON body.
      command.setParams( new Gson().fromJson( "{\"script\":\"return arguments[0] + arguments[1]\",\"args\":[\"a\",2]}", Map.class ) );
      assertEquals( "a2", command.execute().value );
   }

   /** Sends the request and returns its JSON answer, after checking the HTTP status. */
   private Object call( String method, String path, String body, int expectedCode ) throws Exception {
      HttpURLConnection c = (HttpURLConnection) new URL( "http://127.0.0.1:" + port + path ).openConnection();
      c.setRequestMethod( method );
      c.setReadTimeout( 30000 );
      if ( body != null ) {
         c.setDoOutput( true );
         c.setRequestProperty( "Content-Type", "application/json; charset=utf-8" );
         try ( OutputStream out = c.getOutputStream() ) {
            out.write( body.getBytes( StandardCharsets.UTF_8 ) );
         }
      }
      assertEquals( expectedCode, c.getResponseCode() );
      assertTrue( c.getContentType().startsWith( "application/json" ) );
      try ( InputStream in = expectedCode < 400 ? c.getInputStream() : c.getErrorStream() ) {
         return new Gson().fromJson( new String( in.readAllBytes(), StandardCharsets.UTF_8 ), Object.class );
      }
   }
}
