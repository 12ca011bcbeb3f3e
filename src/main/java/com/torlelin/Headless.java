/*
 * Boots the headless server process. main turns command-line flags into static ProductConfig
 * switches and AgentsConfig properties, prepares app.properties and applies per-key configuration
 * overrides. It then sets up logging, the trust store, the JVM architecture check, the shutdown
 * hook and a delegating proxy selector before handing off to runStartup. runStartup checks for
 * conflicting processes, logs JVM details and validates the license, then starts device, agent,
 * cloud server, OCR and remote node services as the mode flags allow, reporting progress to a
 * StartupListener. Nearly all state lives in static singletons and ProductConfig fields, so the
 * order of these calls matters.
 */
package com.torlelin;

import com.torlelin.cloudagent.api.GlobalTrustConf;
import com.torlelin.config.ProductConfig;
import com.torlelin.config.ProcessChecker;
import com.torlelin.device.DeviceManager;
import com.torlelin.dumpsupport.DumpAttributesHolder;
import com.torlelin.dumpsupport.DumpFlags;
import com.torlelin.image.agent.AgentManager;
import com.torlelin.image.agent.cloudserver.simcard.CloudServerCache;
import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.cloudserver.CloudServerMonitor;
import com.torlelin.image.ocr.OcrHelper;
import com.torlelin.imagestudio.AgentsConfig;
import com.torlelin.imagestudio.AgentConfig;
import com.torlelin.imagestudio.AgentLauncher;
import com.torlelin.imagestudio.ProxySettings;
import com.torlelin.imagestudio.model.TempFileCleaner;
import com.torlelin.imagestudio.model.ServiceStatus;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.imagestudio.model.WindowsServiceUtil;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.licenseutil.LicenseBase;
import com.torlelin.licenseutil.LicenseUtils;
import com.torlelin.licenseutil.LicenseCheckResult;
import com.torlelin.logging.Log4jConfig;
import com.torlelin.proxy.DelegatingProxySelector;
import com.torlelin.node.server.ExecNodeServer;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.InputUtils;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.ReporterFacade;
import com.torlelin.utils.NativeLibraryPaths;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class Headless {
   /**
    * Shared logger used by ShutdownThread, ResourceRemoverThread and UncaughtHandler; it is null
    * until main assigns it, and runStartup reassigns it for the class it is given.
    */
   public static Logger _log;
   /**
    * Set by parseArgs from -load or -agents-properties-file=, and the later of those arguments
    * wins; while it stays null, main applies no agent configuration.
    */
   public static AgentsConfig agentsConfig = null;

   public static void main( String[] args ) {
      // Both flags are set before parseArgs so the mode checks inside it see them; with
      // macGridMode true, parseArgs always takes the branch that writes agent properties or sets
      // the default product name.
      ProductConfig.macGridMode = true;
      ProductConfig.defaultEnabled = false;
      parseArgs( args );
      // Must run after parseArgs, because the target folder is named after the product name that
      // parseArgs chooses.
      ensureAppProperties( new Object() );

      LicenseBase.getInstance();

      if ( agentsConfig != null )
         agentsConfig.apply();

      // Overrides from -app pairs are installed before anything below reads StudioConfiguration.
      applyAppArgs( args );

      // In manual mode remote debugging defaults to "true", but only when no value is configured
      // yet, so an -app override or a saved setting wins.
      if ( ProductConfig.manualMode && StudioConfiguration.getInstance().getStringProperty( ProjectProperty.ENABLE_ANDROID_REMOTE_DEBUG ) == null )
         StudioConfiguration.getInstance().setProperty( ProjectProperty.ENABLE_ANDROID_REMOTE_DEBUG, "true" );

      // _log is assigned here because setupTrustStore and checkJvmArch both log through it.
      _log = Log4jConfig.getLogger( Headless.class );
      setupTrustStore();
      checkJvmArch();

      // Registered after checkJvmArch, so an exit there runs no ShutdownThread; later System.exit
      // calls, such as those in checkConflicts, do trigger it.
      registerShutdownHook();

      // Applies saved proxy settings as system properties, then wraps the JVM's current default
      // ProxySelector in the delegating singleton and installs that wrapper as the new default.
      new ProxySettings().loadFromPreferences().applySystemProperties();
      final DelegatingProxySelector selector = DelegatingProxySelector.getInstance();
      selector.setDelegate( ProxySelector.getDefault() );
      ProxySelector.setDefault( selector );

      System.setProperty( "java.net.preferIPv4Stack" , "true" );

      // The start time captured here is what runStartup's elapsed-second log lines and
      // TempFileCleaner measure from.
      runStartup( Headless.class, new LoggingStartupListener( _log ), System.currentTimeMillis() );

      // -auto sets sandboxMode; the agent launches only after the whole startup sequence has
      // returned.
      if ( ProductConfig.sandboxMode )
         AgentLauncher.startAgent();
   }


   public static void registerShutdownHook() {
      Runtime.getRuntime().addShutdownHook( new ShutdownThread() );
   }

   /**
    * Called from runStartup regardless of the mode flags; the cache receives its controller before
    * the monitor starts.
    */
   public static void initCloudServer() {
      CloudServerCache.CACHE.injectCloudServerCacheService( CloudServerController.CONTROLLER );
      CloudServerMonitor.MONITOR.start();
   }

   public static void checkJvmArch() {
      // Exits with status 1 when isNotOsx() is true and the JVM reports a 64-bit data model; if
      // the property is missing or reads 32, startup continues.
      if ( OperatingSystemUtil.isNotOsx() && "64".equals( System.getProperty( "sun.arch.data.model" ) ) ) {
         String errMsg = "A 64 bit JRE was detected when a 32 bit JRE is needed. Please install a 32 bit JRE.";
         _log.fatal( errMsg );
         ReporterFacade.getInstance().reportError( errMsg, "Fatal 64 bit JRE detected (will exit)" );
         System.exit( 1 );
      }
   }


   /**
    * Each argument is tested against every flag independently, so flags may come in any order, and
    * repeated or conflicting product flags leave the values set by the last one. Values such as
    * -port= are kept in locals and written to AgentsConfig only after the loop.
    */
   public static void parseArgs( String[] args ) {
      String port = null;
      String cloudServer = null;
      String deviceId = null;
      String managerUrl = null;
      String logsServerAddress = null;
      boolean appSelected = false;
      // A null array skips the loop and leaves only the post-loop defaults.
      if ( args != null ) {
         for ( String arg : args ) {
            if ( "-hide".equals( arg ) ) {
               ProductConfig.debugMode = true;
            }

            if ( "-uft_addon".equals( arg ) ) {
               ProductConfig.debugMode = true;
               DumpFlags.devNaming = true;
               ProductConfig.automationOnly = true;
               ProductConfig.pname = "Mobile Add-On For UFT";
               StudioConfiguration.setProductName( "Mobile Add-On For UFT" );
               appSelected = true;
            }

            if ( "-appium_studio".equals( arg ) ) {
               ProductConfig.onlyMode = true;
               ProductConfig.quietMode = true;
               ProductConfig.pname = "Appium Studio";
               StudioConfiguration.setProductName( "AppiumStudio" );
               appSelected = true;
            }

            if ( "-appium_studio_enterprise".equals( arg ) ) {
               ProductConfig.onlyMode = true;
               ProductConfig.quietMode = false;
               ProductConfig.pname = "Appium Studio Enterprise";
               StudioConfiguration.setProductName( "AppiumStudioEnterprise" );
               appSelected = true;
            }

            if ( "-gray".equals( arg ) ) {
               ProductConfig.verboseMode = true;
            }
            if ( "-silk".equals( arg ) ) {
               ProductConfig.pname = "Silk Mobile";
               StudioConfiguration.setProductName( "silkmobile" );
               appSelected = true;
               ProductConfig.silk = true;
            }

            if ( "-manual".equals( arg ) ) {
               ProductConfig.manualMode = true;

               ProductConfig.gridMode = true;
               StudioConfiguration.setProductName( "seetestmanual" );

               appSelected = true;
            }

            if ( "-force_spy".equals( arg ) ) {
               ProductConfig.recordMode = true;
            }

            if ( "-skip-features-choose".equals( arg ) ) {
               ProductConfig.cloudMode = true;
            }

            if ( "-secureLog".equals( arg ) ) {
               ProductConfig.offlineMode = true;
            }

            if ( "-load".equals( arg ) ) {
               ProductConfig.loadMode = true;

               ProductConfig.pname = "Load Studio";
               StudioConfiguration.setProductName( "loadstudio" );

               appSelected = true;
               ProductConfig.cloudMode = true;

               // Builds a single agent entry with port -1, index 0 and the ANDROID license; a
               // later -agents-properties-file= argument replaces this whole config.
               agentsConfig = new AgentsConfig();
               final AgentConfig androidConfig = new AgentConfig();
               androidConfig.port = -1;
               androidConfig.index = 0;
               androidConfig.license = "ANDROID";
               agentsConfig.agents.add( androidConfig );

            }

            if ( "-auto".equals( arg ) ) {
               ProductConfig.sandboxMode = true;
            }

            // Everything after the prefix is the path, e.g. -agents-properties-file=a.props loads
            // a.props. Any load failure is fatal: a missing file gets an extra message, then the
            // stack trace is printed and the process exits with status 1.
            if ( arg != null && arg.startsWith( "-agents-properties-file=" ) ) {
               final String val = arg.substring( "-agents-properties-file=".length() );
               try {
                  agentsConfig = AgentsConfig.load( val );
                  ProductConfig.cloudMode = true;
               } catch ( Exception e ) {
                  if ( !new File( val ).exists() )
                     System.out.println( "Could not load agents properties.\nThe file \"" + val + "\" does not exist." );
                  System.err.println( "Failed to init agents properties" );
                  e.printStackTrace();
                  System.exit( 1 );
               }

            }
            // The value is everything after the first '=', e.g. -port=8889 gives "8889"; no
            // numeric check is done here.
            if ( arg.startsWith( "-port=" ) ) {
               int i = arg.indexOf( '=' );
               if ( i != -1 ) {
                  port = arg.substring( i + 1, arg.length() );
               }
            }

            if ( arg.startsWith( "-cloudserver=" ) ) {
               int i = arg.indexOf( '=' );
               if ( i != -1 ) {
                  cloudServer = arg.substring( i + 1, arg.length() );
               }
            }

            if ( arg.startsWith( "-deviceId=" ) ) {
               int i = arg.indexOf( '=' );
               if ( i != -1 ) {
                  deviceId = arg.substring( i + 1, arg.length() );
               }
            }

            // A failure while extracting the logs server address is reported on stdout and leaves
            // the address unset instead of aborting the scan.
            try {
               if ( arg.startsWith( "-logsServerAddress=" ) ) {
                  int i = arg.indexOf( '=' );
                  if ( i != -1 ) {
                     logsServerAddress = arg.substring( i + 1, arg.length() );
                  }
               }
            } catch ( Exception e ) {
               logsServerAddress = null;
               System.out.println( "Could not parse logsServerAddress parameter: " + arg );
               e.printStackTrace();
            }

            if ( arg.startsWith( "-manager.url=" ) ) {
               int i = arg.indexOf( '=' );
               if ( i != -1 ) {
                  managerUrl = arg.substring( i + 1, arg.length() );
               }
            }

            // -remote=5000 stores 5000 as buildNumber and turns on traceMode; a non-numeric value
            // is swallowed and leaves both unchanged. buildNumber later becomes remote.port and
            // the ExecNodeServer port.
            if ( arg.startsWith( "-remote=" ) ) {
               int i = arg.indexOf( '=' );
               if ( i != -1 ) {
                  try {
                     ProductConfig.buildNumber = Integer.parseInt( arg.substring( i + 1, arg.length() ) );
                     ProductConfig.traceMode = true;
                  } catch ( Exception ex ) {
                  }
               }
            }

            // The text after '=' is stored in versionOverride unchanged.
            if ( arg.startsWith( "-chromeDriverServicePath=" ) ) {
               int i = arg.indexOf( '=' );
               if ( i != -1 ) {
                  try {
                     ProductConfig.versionOverride = arg.substring( i + 1, arg.length() );
                  } catch ( Exception ex ) {
                  }
               }
            }

         }
      }
      // Runs when macGridMode is set or no product flag was seen. With a port, the product name
      // becomes the prefix plus the port (port 8889 gives a name ending in _8889), and onlyMode
      // chooses which agent port key receives it. The other collected values are written only when
      // they were supplied; without a port the default product name is used.
      if ( ProductConfig.macGridMode || !appSelected ) {
         if ( ProductConfig.macGridMode && port != null ) {
            StudioConfiguration.setProductName( "seetest_" + port );
            if ( ProductConfig.onlyMode )
               AgentsConfig.setProperty( "jsonwp.agent.port", port );
            else
               AgentsConfig.setProperty( "agent.port", port );
            if ( cloudServer != null )
               AgentsConfig.setProperty( "cloudserver.list", cloudServer );
            if ( deviceId != null )
               AgentsConfig.setProperty( "headless.device", deviceId );
            if ( managerUrl != null )
               AgentsConfig.setProperty( "manager.url", managerUrl );
            if ( logsServerAddress != null )
               AgentsConfig.setProperty( "logs.server.address", logsServerAddress );
         } else {
            StudioConfiguration.setProductName( "seetest" );
         }
         // buildNumber comes from -remote= and is published as remote.port whenever this outer
         // branch runs, even without a port.
         if ( ProductConfig.buildNumber != null ) {
            AgentsConfig.setProperty( "remote.port", ProductConfig.buildNumber.toString() );
         }
      }
   }

   /**
    * Copies app.template.properties from the working directory to app.properties inside a folder
    * named after the product under APPDATA, creating parent folders first. An existing
    * app.properties is never overwritten, and without a template nothing happens. Every exception
    * is swallowed, so a failed copy does not stop startup.
    */
   public static void ensureAppProperties( final Object obj ) {
      try {
         Log4jConfig.getLogger( obj ).info( "template check" );
         File templateFile = new File( "app.template.properties" );
         if ( templateFile.exists() ) {
            Log4jConfig.getLogger( obj ).info( "template file was found" );
            File appPropertiesFile = new File( new File( System.getenv( "APPDATA" ), StudioConfiguration.getProductName() ), "app.properties" );
            if ( !appPropertiesFile.exists() ) {
               appPropertiesFile.getParentFile().mkdirs();
               FileUtils.copyFile( templateFile, appPropertiesFile );
               Log4jConfig.getLogger( obj ).info( "using template file as app.properties" );
            } else {
               Log4jConfig.getLogger( obj ).info( "app.properties was found" );
            }
         }
      } catch ( Exception ignore ) {
      }
   }

   /**
    * Each "-app" (any case) consumes the next argument as an override: "k=v" puts k with value v,
    * splitting at the first '=' so "a=b=c" gives key a and value b=c. A value without '=' is put
    * with a null value, and a trailing "-app" with nothing after it is ignored.
    */
   public static void applyAppArgs( final String[] args ) {
      if ( args == null )
         return;

      for ( int i = 0; i < args.length; ++i ) {
         if ( args[i] == null )
            continue;
         if ( args[i].equalsIgnoreCase( "-app" ) && args.length > i + 1 ) {
            String s = args[i + 1];
            int index = s.indexOf( '=' );

            if ( index >= 0 ) {
               String key = s.substring( 0, index );
               String value = s.substring( index + 1 );

               StudioConfiguration.getInstance().putOverride( key, value );
            } else {
               StudioConfiguration.getInstance().putOverride( s, null );
            }
            // Skips the consumed value so it is not scanned as a flag itself.
            ++i;
         }
      }
   }

   /**
    * Exits with status 1 on the first conflict found. The service query is skipped whenever
    * macGridMode is set, and main sets it.
    */
   private static void checkConflicts() {
      if ( !ProductConfig.macGridMode && ( WindowsServiceUtil.queryStatus( "ecaservice" ) == ServiceStatus.SERVICE_STATUS_RUNNING ) ) {
         ReporterFacade.reportError( "Cloud Agent service 'ecaservice' is running.\nPlease stop Cloud Agent service before running " + ProductConfig.pname + ".", "Conflict found" );
         System.exit( 1 );
      }

      ArrayList<String> taskNames = new ArrayList<String>();

      // Which process names are checked depends on onlyMode and the OS; on OS X the .app bundle
      // names are used.
      if ( ProductConfig.onlyMode ) {
         if ( OperatingSystemUtil.isOsx() )
            taskNames.add( "SeeTestAutomation.app" );
         else {
            taskNames.add( ProductConfig.studioExe );
            taskNames.add( ProductConfig.studioAdminExe );
         }
      } else {
         taskNames.add( OperatingSystemUtil.isOsx() ? "AppiumStudio.app" : "AppiumStudio" );
         if ( OperatingSystemUtil.isOsx() )
            taskNames.add( "AppiumStudioEnterprise.app" );
      }

      // If the process check itself throws IOException, the error is only logged and startup
      // continues.
      try {
         for ( String taskName : taskNames ) {
            if ( ProcessChecker.isProcessRunning( taskName, true ) ) {
               ReporterFacade.reportError( taskName + " is running.\n Please close it before running " + ProductConfig.pname + ".", "Conflict found" );
               System.exit( 1 );
            }
         }
      } catch ( IOException ex ) {
         _log.error( "Other process may be running. Failed process running check", ex );
      }
   }

   /**
    * Startup sequence; _log is assigned first, since checkConflicts logs through it.
    */
   static public void runStartup( Class<?> clazz, StartupListener listener, final long st ) {
      _log = Log4jConfig.getLogger( clazz );
      checkConflicts();

      ProjectModel.getInstance();

      NativeLibraryPaths.check();

      // Writes the JVM input arguments and every system property to the log for diagnostics.
      RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
      List<String> arguments = runtimeMxBean.getInputArguments();
      _log.info( "====================================================================" );
      _log.info( "JVM arguments:" );
      for ( String arg : arguments )
         _log.info( arg + ", " );
      _log.info( "====================================================================" );
      _log.info( "====================================================================" );
      Map<String, String> systemProperties = runtimeMxBean.getSystemProperties();
      _log.info( "JVM system properties:" );
      for ( Map.Entry<String, String> pair : systemProperties.entrySet() )
         _log.info( pair.getKey() + "=" + pair.getValue() + ", " );
      _log.info( "====================================================================" );

      // Elapsed time uses integer division, so 2500 ms since st logs as 2.
      _log.info( ( System.currentTimeMillis() - st ) / 1000 + " start" );
      // From here on, exceptions escaping any thread are logged by UncaughtHandler instead of
      // going only to stderr.
      Thread.setDefaultUncaughtExceptionHandler( new UncaughtHandler() );
      _log.info( ( System.currentTimeMillis() - st ) / 1000 + " exception handler set" );
      listener.onStart();

      listener.logStatus( "Validating License..." );

      // A failed license check first notifies the listener, then asks the holder to create a
      // license; startup continues either way.
      if ( LicenseBase.getInstance().checkLicense( false ) != LicenseCheckResult.OK ) {
         listener.onLicenseError( LicenseUtils.getLicenseHolder() );
         LicenseUtils.getLicenseHolder().createLicense( true );
      }
      InputUtils.isKeyPressed( null );
      DeviceManager.getInstance();
      if ( ProductConfig.automationOnly ) {
         listener.onAddOnStart();
      }
      _log.info( ( System.currentTimeMillis() - st ) / 1000 + " valid license" );

      // Execution agents are skipped in manual and load modes.
      if ( !ProductConfig.manualMode && !ProductConfig.loadMode ) {
         listener.logStatus( "Starting Execution Agents..." );
         AgentManager.getInstance().init();
      }

      initCloudServer();

      // OCR is initialised only when none of quiet, manual or load mode is set.
      if ( !ProductConfig.quietMode && !ProductConfig.manualMode && !ProductConfig.loadMode ) {
         OcrHelper.getInstance();
      }

      // A remote server failure is logged at info level and does not stop startup.
      try {
         startRemoteServer();
      } catch ( Exception e ) {
         _log.info( "Fail to init remote server port", e );

      }

      new TempFileCleaner( st ).start();

      new DumpAttributesHolder().registerDump();
   }

   private static void startRemoteServer() {
      // Starts only when -remote= supplied a numeric port.
      if ( ProductConfig.buildNumber != null ) {
         ExecNodeServer.start( ProductConfig.buildNumber );
      }
   }

   /**
    * A configured TRUSTSTORE_PATH brings its own password; without one, trust_store.jks in the
    * configuration directory is tried with a null password. The store is registered only if the
    * file exists, but readTrustStore runs either way, and any failure is logged as a warning.
    */
   public static void setupTrustStore() {
      File trustStoreFile = null;
      String trustStorePassword = null;
      String trustStorePath = StudioConfiguration.getInstance().getStringProperty( ProjectProperty.TRUSTSTORE_PATH );
      if ( trustStorePath != null ) {
         trustStorePassword = StudioConfiguration.getInstance().getStringProperty( ProjectProperty.TRUSTSTORE_PASSWORD );
         try {
            // If decrypt throws, the password keeps its configured text.
            trustStorePassword = EncryptUtils.decrypt( trustStorePassword, "TRUSTSTORE_KEY_PLACEHOLDER" );
            trustStorePassword = trustStorePassword.trim();
         } catch ( Exception ignored ) {}

         trustStoreFile = new File( trustStorePath );
      }
      if ( trustStoreFile == null ) {
         File storeDirectory = StudioConfiguration.getConfigurationFile();
         trustStoreFile = new File( storeDirectory, "trust_store.jks" );
      }

      if ( trustStoreFile.exists() ) {
         GlobalTrustConf.instance().setTrustStore( trustStoreFile.getAbsolutePath(), trustStorePassword );
      }
      try {
         GlobalTrustConf.instance().readTrustStore();
      } catch ( Exception e ) {
         _log.warn( "Could not setup trust store", e );
      }
   }
}
