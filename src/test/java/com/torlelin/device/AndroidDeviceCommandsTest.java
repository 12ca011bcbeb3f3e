package com.torlelin.device;

import static com.torlelin.device.LoopbackAdbServer.SERIAL;
import static com.torlelin.device.LoopbackAdbServer.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.torlelin.audio.AudioUtils;
import com.torlelin.image.agent.android.adb.screen.injector.InstrumentationBridge;
import com.torlelin.image.agent.appiphone.uinative.ElementNotFoundException;
import com.torlelin.image.agent.commands.CommandParams;
import com.torlelin.image.deviceactions.actions.DeviceAction;
import com.torlelin.image.deviceactions.actions.SimulateCaptureAction;
import com.torlelin.imagestudio.audio.AudioLineManager;
import com.torlelin.imagestudio.audio.PropertiesAudioDataAccess;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.monitor.DeviceMonitorManager;
import com.torlelin.utils.GeoLocation;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;

/**
 * The device commands of the Controller on an Android device that a loopback adb server reports,
 * called as the Controller calls them after setDevice's licence check. The adb server and the
 * shell-script adb program (bin/adb/adb under the working folder) record what reaches the device.
 * The UIAutomator jar that the touch, typing and screen commands start on the device is not in
 * the sources, so those stop at its push.
 */
public class AndroidDeviceCommandsTest {

   private static final String TITLE = "adb:" + SERIAL;
   private static final String NO_INSTRUMENTATION = "Instrumentation has failed. Failed to identify UI elements or the application is not launched.";
   private static ServerSocket adbServer;
   private static File adbLog;
   private static AbstractAndroidDevice device;

   @BeforeClass
   public static void findDevice() throws Exception {
      // The adb program of the installation (StudioConfiguration.getAdbPath): it logs its
      // arguments, lists the device (as the connectivity watchdog asks every 10 s) and one
      // package, and installs app.apk.
      File adb = new File( new File( new File( System.getProperty( "user.dir" ), "bin" ), "adb" ), "adb" );
      adb.getParentFile().mkdirs();
      adbLog = new File( adb.getParentFile(), "adb.log" );
      Files.write( adb.toPath(), ( "#!/bin/sh\necho \"$@\" >> \"$(dirname \"$0\")/adb.log\"\n"
            + "case \"$*\" in\n*version*) echo 'Android Debug Bridge version 1.0.41';;\n"
            + "devices) printf 'List of devices attached\\n" + SERIAL + "\\tdevice\\n';;\n"
            + "*'pm list packages'*) echo 'package:/data/app/base.apk=com.example.app';;\n"
            + "*'install '*app.apk) echo Success;;\nesac\n" ).getBytes() );
      adb.setExecutable( true );
      adbServer = LoopbackAdbServer.startBridge( adb );
      device = (AbstractAndroidDevice) DeviceManager.getInstance().findDeviceBySerial( TITLE );
   }

   @AfterClass
   public static void release() throws Exception {
      LoopbackAdbServer.stopBridge( adbServer );
   }

   @Before
   public void clear() throws Exception {
      requests.clear();
      Files.write( adbLog.toPath(), new byte[0] );
   }

   private static String adbRun() throws Exception {
      return new String( Files.readAllBytes( adbLog.toPath() ), StandardCharsets.UTF_8 );
   }

   /** The command reaches the device's UIAutomator start, which stops at pushing its jar. */
   private static void stopsAtUiAutomator( Runnable command ) {
      requests.clear();
      Throwable cause = assertThrows( "UIAutomator started without its jar", RuntimeException.class, command::run );
      while ( cause.getCause() != null && !String.valueOf( cause.getMessage() ).startsWith( "Failed to push uiautomator file" ) )
         cause = cause.getCause();
      assertEquals( "Failed to push uiautomator fileLocal path doesn't exist.", cause.getMessage() );
      assertTrue( requests.contains( "sync:" ) );
   }

   @Test
   public void touchActions() {
      // Tap, swipe, and touch down, move and up.
      stopsAtUiAutomator( () -> device.click( TITLE, -1, 10, 20, 1, false, 100 ) );
      stopsAtUiAutomator( () -> device.drag( 0, 10, 20, 10, 400, 500 ) );
      stopsAtUiAutomator( () -> device.touchDown( new Point( 10, 20 ) ) );
      assertTrue( device.isTouching() );
      stopsAtUiAutomator( () -> device.touchMove( 10, 400 ) );
      stopsAtUiAutomator( () -> device.touchUp() );
   }

   @Test
   public void deviceActionsAndClose() {
      // deviceAction presses a device key; a name that is none is unsupported.
      stopsAtUiAutomator( () -> device.isSupportedAction( "Home" ) );
      assertFalse( device.isSupportedAction( "NoSuchKey" ) );
      // closeDevice tears down the injector and resets the screen handler; the device stays listed.
      device.getScreenInjector().setConfigured( true );
      device.closeDevice();
      assertFalse( device.getScreenInjector().isConfigured() );
      assertTrue( device == DeviceManager.getInstance().findDeviceBySerial( TITLE ) );
   }

   @Test
   public void typing() {
      stopsAtUiAutomator( () -> device.sendKeys( "hello", TITLE, -1, true, 0, 0 ) );
   }

   @Test
   public void screenshot() {
      stopsAtUiAutomator( () -> device.getScreen( true ) );
      // The device is listed again (the bridge's start event): its UIAutomator never started, so
      // the device is not reset again.
      assertTrue( device.lockControl( device.getHostDevice(), false ) );
   }

   @Test
   public void applications() throws Exception {
      // A device on USB takes install, uninstall and the application list.
      assertTrue( device.isProcessing() );
      assertEquals( "[com.example.app]", String.valueOf( device.listAllFeatures() ) );
      assertTrue( device.uninstallApp( "com.example.app", true ) );
      File apk = new File( System.getProperty( "user.dir" ), "app.apk" );
      Files.write( apk.toPath(), new byte[] { 'P', 'K' } );
      // Install as LaunchAppCommand does it.
      device.installApplication( apk.getAbsolutePath(), false, false, false, 0, null );
      String run = adbRun();
      assertTrue( run, run.contains( "shell pm list packages -f" ) );
      assertTrue( run, run.contains( "shell pm uninstall 'com.example.app'" ) );
      assertTrue( run, run.contains( "install " + apk.getAbsolutePath() ) );
      // Start activity: the controller's package, activity and extras go to startActivity.
      device.installAndLaunch( "com.example.app", ".Main", null, null, null, null, null, null, false, 1000 );
      assertTrue( requests.toString(), requests.contains( "shell:am start  -n 'com.example.app/.Main'" ) );
      // Waiting for another package's fully qualified activity cuts that package off it.
      assertEquals( "wait for com.android.settings/.Settings failed after timeout", assertThrows( RuntimeException.class,
            () -> device.installAndLaunch( "com.example.app", ".Main", "com.android.settings", "com.android.settings.Settings", null, null, null, null, false, 0 ) ).getMessage() );
   }

   @Test
   public void deviceControls() throws Exception {
      device.setOption( "wifi", true );
      assertTrue( requests.contains( "shell:settings put global wifi_on 1" ) );
      assertTrue( device.isOptionEnabled( "wifi" ) );
      // The mock location service (bin/adb/MockLocationsProvider.apk) is not in the sources: the
      // device is asked to install it, and the location stops at its own message.
      assertEquals( "Failed to send a mock location ", assertThrows( RuntimeException.class, () -> device.setLocation( new GeoLocation( "32.1", "34.8" ) ) ).getMessage() );
      assertTrue( adbRun().contains( "install -d -r " + new File( adbLog.getParentFile(), "MockLocationsProvider.apk" ) ) );
      // A shell command as the Controller's "run" command gives it.
      device.runAdb( "adb", "shell echo hello", 1000 );
      assertTrue( adbRun().contains( SERIAL + " shell echo hello" ) );
      // Reboot without waiting; the device's reboot task first closes the device, then waits.
      device.waitForDevice( 0 );
      assertTrue( adbRun().contains( SERIAL + " reboot" ) );
      for ( int i = 0; i < 50 && !rebootTaskWaits(); i++ )
         Thread.sleep( 100 );
   }

   private static boolean rebootTaskWaits() {
      for ( Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet() )
         for ( StackTraceElement frame : thread.getValue() )
            if ( frame.getClassName().equals( DeviceRebootTask.class.getName() ) )
               return thread.getKey().getState() == Thread.State.TIMED_WAITING;
      return false;
   }

   @Test
   public void simulateCaptureOfUnsupportedFormat() throws Exception {
      // A file that is no image is refused before the device's log buffer is opened on it.
      File text = new File( System.getProperty( "user.dir" ), "capture.txt" );
      Files.write( text.toPath(), "text".getBytes() );
      assertThrows( IllegalArgumentException.class, () -> device.simulateCapture( text.getAbsolutePath() ) );
      assertFalse( requests.toString(), requests.contains( "sync:" ) );
   }

   @Test
   public void savedSimulateCaptureRunsOnItsDevice() throws Exception {
      // A saved simulate capture, read back without its transient device, runs on the device of
      // its serial: it reaches the foreground-app query, which starts UIAutomator.
      File image = new File( System.getProperty( "user.dir" ), "capture.png" );
      ImageIO.write( new BufferedImage( 1, 1, BufferedImage.TYPE_INT_RGB ), "png", image );
      ByteArrayOutputStream saved = new ByteArrayOutputStream();
      try ( ObjectOutputStream out = new ObjectOutputStream( saved ) ) {
         out.writeObject( new SimulateCaptureAction( device, image.getAbsolutePath() ) );
      }
      ( (DeviceAction) new ObjectInputStream( new ByteArrayInputStream( saved.toByteArray() ) ).readObject() ).execute();
      assertTrue( requests.toString(), requests.contains( "sync:" ) );
   }

   @Test
   public void counters() {
      String reading = device.getCounterApp( "battery" );
      assertTrue( requests.contains( "shell:dumpsys battery " ) );
      assertEquals( "87", device.getCounterValue( "battery", reading ) );
      device.setMonitorPollingInterval( 2000 );
      assertEquals( 2000, DeviceMonitorManager.getInstance().getMonitor( SERIAL ).getPollInterval() );
      // A table's row count asks the instrumented application, which was not launched.
      assertEquals( NO_INSTRUMENTATION, assertThrows( RuntimeException.class, () -> device.getElementCount( "list", 0, true ) ).getMessage() );
   }

   @Test
   public void windowAndScreen() {
      // winActivate's window bounds and the full-quality screen of OCR.
      stopsAtUiAutomator( () -> device.getBoundsOf( TITLE, 0 ) );
      stopsAtUiAutomator( () -> device.getDisplayInfo() );
   }

   @Test
   public void launchAndForegroundApp() {
      // The launch command without instrumentation, then the application in front.
      device.registerCommandHandler( "com.example.app/.Main", CommandParams.empty().put( "instrumented", false ).put( "relaunch", false ) );
      assertTrue( requests.toString(), requests.contains( "shell:am start -a android.intent.action.MAIN -n com.example.app/.Main" ) );
      stopsAtUiAutomator( () -> device.getDefaultDeviceInfo() );
   }

   @Test
   public void elementsAndProperties() {
      // A native lookup with a non-XPath locator, then the position it found.
      assertEquals( NO_INSTRUMENTATION, assertThrows( RuntimeException.class, () -> device.findElementInArea( null, "text=OK", 0, 0, null, false, null ) ).getMessage() );
      assertNull( device.getLastFoundElement( true ) );
      // getText of a web zone, and web element counts, look in the web view.
      stopsAtUiAutomator( () -> device.findElementByIndex( null, 0, null ) );
      stopsAtUiAutomator( () -> device.countElements( null, 0, "text", "OK" ) );
      // The WEB zone lookup by id= and hybridSelect by id, then a native element's property.
      stopsAtUiAutomator( () -> device.findElementWithOptions( null, 0, "id", "login", 0, false, null, false, true ) );
      stopsAtUiAutomator( () -> device.selectOption( null, 0, "id", "fruit", "Apple", 1000 ) );
      assertEquals( NO_INSTRUMENTATION, assertThrows( RuntimeException.class, () -> device.getDeviceProperty( "text", null ) ).getMessage() );
      assertEquals( NO_INSTRUMENTATION, assertThrows( RuntimeException.class, () -> device.selectListItem( "", "text=Item", 0 ) ).getMessage() );
      assertEquals( NO_INSTRUMENTATION, assertThrows( RuntimeException.class, () -> device.setPropertyValue( "checked", "true" ) ).getMessage() );
      stopsAtUiAutomator( () -> device.flick( 10, 400, 10, 20, 5 ) );
   }

   @Test
   public void viewLookupWithoutElementIsNotFound() {
      // The instrumentation is up but finds no View: the lookup is not found, not a null success.
      InstrumentationBridge old = device.agent;
      device.agent = (InstrumentationBridge) Proxy.newProxyInstance( getClass().getClassLoader(), new Class<?>[] { InstrumentationBridge.class },
            ( proxy, method, args ) -> method.getName().equals( "isInstrumentationMode" ) ? Boolean.TRUE
                  : method.getName().equals( "identifyElements" ) ? new ArrayList<Object>() : null );
      try {
         assertThrows( ElementNotFoundException.class, () -> device.findWebElement( "class", "VIEW", 0, 0L, null, false, null ) );
      } finally {
         device.agent = old;
      }
   }

   @Test
   public void settings() {
      // setDevice's step reads the Android version, which native non-instrumented mode needs.
      stopsAtUiAutomator( () -> device.resetDevice() );
      assertTrue( device.supportsNativeNonInstrumented() );
      // Screen quality and window size go to the screen injector, which UIAutomator did not start.
      assertEquals( "Unable to set screen quality", assertThrows( RuntimeException.class, () -> device.setScreenQuality( 50 ) ).getMessage() );
      // The quality capture reads to restore it.
      assertEquals( 50, device.getScreenQualityToRestore() );
      assertEquals( "Unable to set screen quality", assertThrows( RuntimeException.class, () -> device.setWindowSize( 2 ) ).getMessage() );
      // The refresh rate is kept until the injector starts.
      device.setScreenRefresh( 5 );
   }

   @Test
   public void openDevice() {
      // Open device: the agent's (grid mode) screen handler has no window to open, so the device
      // opens without one and is not left in Error.
      device.openDevice();
      assertNotEquals( DeviceStatus.Error, device.getState() );
   }

   /**
    * Audio on the device's lines from the audio settings (SERIAL.audio.out and .audio.in): play,
    * wait, stop, record and stop recording as the Controller calls them. This host has no such
    * lines, so playing and recording stop at the host's mixer lookup.
    */
   @Test
   public void audio() throws Exception {
      StudioConfiguration.getInstance2().getProperties().setProperty( SERIAL + ".audio.out", "Device out" );
      StudioConfiguration.getInstance2().getProperties().setProperty( SERIAL + ".audio.in", "Device in" );
      AudioLineManager.INSTANCE.setAudioDataAccess( new PropertiesAudioDataAccess() );
      File tone = new File( System.getProperty( "user.dir" ), "tone.wav" );
      AudioSystem.write( new AudioInputStream( new ByteArrayInputStream( new byte[4410] ), AudioUtils.getDefaultFormat(), 4410 ),
            AudioFileFormat.Type.WAVE, tone );
      String played = assertThrows( "played on a line the host does not have", Exception.class, () -> device.startAudioPlay( tone.getAbsolutePath() ) ).getMessage();
      assertTrue( played, played.startsWith( "Mixer Device out was not found. Available: " ) );
      assertFalse( device.isPlayingAudio() );
      device.stopAudioPlay();
      String recorded = assertThrows( "recorded from a line the host does not have", Exception.class,
            () -> device.startAudioRecording( new File( System.getProperty( "user.dir" ), "recording.wav" ).getAbsolutePath() ) ).getMessage();
      assertTrue( recorded, recorded.startsWith( "Mixer Device in was not found. Available: " ) );
      // Stop recording as the Controller's stopAudioRecording does: no file was recorded.
      assertNull( device.getAudioFile() );
      assertFalse( device.isRecordingAudio() );
   }

   /**
    * A device named lab whose alias gives a remote agent: the device asks the cloud agent (Spring
    * HTTP invoker calls under /remoting/) for its version and for the port of its device events,
    * which this agent does not serve. The agent listens on 127.0.0.1, written 127.1 so that the
    * program counts it as another host.
    */
   @Test
   public void remoteDeviceReachesItsCloudAgent() throws Exception {
      List<String> calls = new CopyOnWriteArrayList<>();
      HttpServer agent = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 5 );
      agent.createContext( "/remoting/", exchange -> {
         Object value = null;
         try ( ObjectInputStream in = new ObjectInputStream( exchange.getRequestBody() ) ) {
            RemoteInvocation invocation = (RemoteInvocation) in.readObject();
            calls.add( exchange.getRequestURI().getPath() + "." + invocation.getMethodName() );
            if ( invocation.getMethodName().equals( "getVersion" ) )
               value = "11.0";
         } catch ( ClassNotFoundException e ) {
            throw new IOException( e );
         }
         exchange.sendResponseHeaders( 200, 0 );
         try ( ObjectOutputStream out = new ObjectOutputStream( exchange.getResponseBody() ) ) {
            out.writeObject( new RemoteInvocationResult( value ) );
         }
      } );
      agent.start();
      try {
         StudioConfiguration.getInstance2().putOverride( "alias.lab.sn", "REMOTE01" );
         StudioConfiguration.getInstance2().putOverride( "alias.lab.remoteagent", "127.1:" + agent.getAddress().getPort() );
         assertEquals( "Failed to initiate Remote device connection", assertThrows( RuntimeException.class, () -> DeviceManager.getInstance().findDeviceBySerial( "adb:lab" ) ).getMessage() );
         assertEquals( "/remoting/AgentManagementService.getVersion", calls.get( 0 ) );
         assertTrue( calls.toString(), calls.contains( "/remoting/AndroidDevicesService.getAndroidConnectionServingPort" ) );
         assertFalse( "11.0 is before 8.0", AgentRegistry.getInstance().findAgent( "127.1:" + agent.getAddress().getPort() ).isVersionBefore8_0() );
      } finally {
         agent.stop( 0 );
      }
   }
}
