/*
 * Configures log4j once, when the class is loaded, from a properties file whose path comes from
 * the studio setting log4j.properties or defaults to the application configuration directory. A
 * file whose version entry matches the build number is kept; otherwise defaults are written over
 * it. The socket appender, a missing cloud-authentication logger entry or a message-length limit
 * also cause the file to be rewritten. Log4j then watches the file, AbstractLambdaLogger is
 * pointed at Log4jLoggerFactory, and the ThresholdLogger updater starts. setProperty and
 * getProperty read or change single entries of the same file under the class lock.
 */
package com.torlelin.logging;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.config.ProductConfig;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.utils.OperatingSystemUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;

public class Log4jConfig {
    static {
    	File logsFile = null;
    	String file = StudioConfiguration.getInstance2().getProperty("log4j.properties");
    	if(file == null){
    		logsFile = new File(AppConfiguration.getConfigurationFile(), "log4j.properties");
    	}else{
    		logsFile = new File(file);
    	}
        
        Properties properties = new Properties();
        
        boolean fileExist = false;
        boolean configChanged = false;
        boolean enableSocketAppender = false;
        String buildVersion = getBuildVersion();
        
        // A file that cannot be read, or whose version differs from getBuildVersion (including 0.0
        // when no build.number is found), is treated as absent. Keys already loaded stay in
        // properties, and only the keys the defaults name are overwritten.
        if (logsFile != null && logsFile.exists()) {
            try {
                properties.load(new FileInputStream(logsFile));
                String version = properties.getProperty("version");
                if (version != null && version.equals(buildVersion)) {
                    fileExist = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
                
        String address = StudioConfiguration.getInstance2().getProperty("logs.server.address");
      
        // Remote logging needs grid mode and an address containing a colon, expected as host:port.
        if(ProductConfig.macGridMode && address != null && address.contains(":") ){ 
        	enableSocketAppender = true;
        } 
        
        if (!fileExist || properties.isEmpty()) {
        	properties.setProperty("version", buildVersion);
        	configChanged = true;
        		
        	// Root at error, with com.torlelin and imagestudio lowered to debug, keeps
        	// third-party libraries quiet.
        	properties.setProperty("log4j.rootLogger", "error, stdout, R");
            
            properties.setProperty("log4j.logger.com.torlelin", "debug");
            properties.setProperty("log4j.logger.imagestudio", "debug");
            properties.setProperty("log4j.logger.com.torlelin.image.agent.appiphone.uinative.SingleSocketClientConnectionManager", "warn");
            properties.setProperty("log4j.logger.com.torlelin.cloudserver.api.CloudAuthenticationSimpleHttpInvokerRequestExecutor","info");
            
            //Console
            properties.setProperty("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
            // Outside grid mode the console shows only errors, while the file appender below takes
            // debug and above.
            properties.setProperty("log4j.appender.stdout.Threshold", ProductConfig.macGridMode ? "debug" : "error");
            properties.setProperty("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
            properties.setProperty("log4j.appender.stdout.layout.ConversionPattern", "%d [%t] (%c{3}) %-5p\t%m%n");
            
            //File
            properties.setProperty("log4j.appender.R", "com.torlelin.utils.STRollingFileAppender");
            properties.setProperty("log4j.logger.org.apache.http.wire", "error");
            
            // On systems other than macOS the log goes to the configuration directory. On macOS it
            // goes under a folder named after the lowercased product name: relative to the working
            // directory in grid mode, otherwise under ${user.home}, which log4j expands from the
            // system property when it reads the file.
            if(OperatingSystemUtil.isNotOsx()){
            	properties.setProperty("log4j.appender.R.File", AppConfiguration.getConfigurationFile() + "/" + ProductConfig.pname + ".log");
            }else{
            	properties.setProperty("log4j.appender.R.File",(ProductConfig.macGridMode ? "":"${user.home}/")+ StudioConfiguration.getProductName().toLowerCase()+ "/" + ProductConfig.pname + ".log");
            }
            properties.setProperty("log4j.appender.R.MaxFileSize", "10MB");
            properties.setProperty("log4j.appender.R.MaxBackupIndex", "10");
            properties.setProperty("log4j.appender.R.layout", "org.apache.log4j.PatternLayout");
            properties.setProperty("log4j.appender.R.layout.ConversionPattern", "%d [%t] (%c{3}) %-5p\t%m%n");
            properties.setProperty("log4j.appender.R.Threshold", "debug");
            
            if(enableSocketAppender){
            	addSocketAppender(properties,address);
            }
            
        } else {
        	// With a current file, the socket appender is re-added on every start because its
        	// settings come from the live address. The cloud-authentication logger is set to info
        	// only when that key is missing or empty.
        	if(enableSocketAppender){
        		configChanged = true;
        		addSocketAppender(properties,address);
        	}
        	String cloudAuthnticationLogger = properties.getProperty("log4j.logger.com.torlelin.cloudserver.api.CloudAuthenticationSimpleHttpInvokerRequestExecutor");
        	if (cloudAuthnticationLogger == null || cloudAuthnticationLogger.isEmpty()){
        		configChanged = true;
        		properties.setProperty("log4j.logger.com.torlelin.cloudserver.api.CloudAuthenticationSimpleHttpInvokerRequestExecutor","info");
        	}
        }
        
        // The optional log4j.message.length setting caps message length in both layouts through
        // %.Nm, raised to at least 100: 50 gives %.100m and 5000 gives %.5000m. Log4j 1.x
        // PatternLayout trims the excess from the start of the message. A non-numeric value prints
        // a stack trace and leaves the patterns unchanged; a valid one rewrites the file on every
        // start.
        String maxMessageLength = StudioConfiguration.getInstance2().getProperty("log4j.message.length");
        if (maxMessageLength != null) {
            try {
                int newMaxMessageLength = Integer.parseInt(maxMessageLength);
                int defaultMaxMessageLength = 10 * 1000 * 1000;
                newMaxMessageLength = Math.max(100, newMaxMessageLength);
                properties.setProperty("log4j.appender.stdout.layout.ConversionPattern","%d [%t] (%c{3}) %-5p\t%." + newMaxMessageLength + "m%n");
                properties.setProperty("log4j.appender.R.layout.ConversionPattern","%d [%t] (%c{3}) %-5p\t%." + newMaxMessageLength + "m%n");
                configChanged = true;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        
        // configureAndWatch also starts a log4j watchdog that rereads the file every 6000 ms, so
        // later edits, including those from setProperty, take effect without a restart. If writing
        // fails, log4j is configured from the in-memory properties and the file is not watched.
        if (configChanged) {
            try {
                FileOutputStream out = new FileOutputStream(logsFile);
                properties.store(out, null);
                PropertyConfigurator.configureAndWatch(logsFile.getAbsolutePath(), 6000);
            } catch (IOException e) {
                PropertyConfigurator.configure(properties);
                Logger.getRootLogger().error("Error configuring log4j", e);
            }
        }else{
        	PropertyConfigurator.configureAndWatch(logsFile.getAbsolutePath(), 6000);
        }
        
        // Runs after log4j is configured; setDefaultFactory forces this factory even if one was
        // detected earlier.
        AbstractLambdaLogger.setDefaultFactory(Log4jLoggerFactory.class);
        ThresholdLogger.startUpdater(() -> StudioConfiguration.getInstance().getStringProperty(ProjectProperty.STLOGGER_ENABLEMENT));
        
    }
    
    /**
     * Adds a SocketAppender named server to the root logger, replacing the root setting from the
     * file, and puts the JVM runtime name under the MDC key source for the calling thread. The
     * address is split on colons: "host:4560" gives RemoteHost host and Port 4560.
     */
    private static void addSocketAppender(Properties properties, String address) {
        try{
    		MDC.put("source", ManagementFactory.getRuntimeMXBean().getName());
            properties.setProperty("log4j.rootLogger", "error, stdout, R, server");
            properties.setProperty("log4j.appender.server", "org.apache.log4j.net.SocketAppender");
            properties.setProperty("log4j.appender.server.Port", address.split(":")[1]);
            properties.setProperty("log4j.appender.server.RemoteHost", address.split(":")[0]);
            properties.setProperty("log4j.appender.server.ReconnectionDelay", "10000");
    	} catch (Exception e) {
    		
    	}
		
    }
    
    /**
     * Reads the version entry of build.number from the classpath, returning 0.0 when the resource,
     * the entry or its value is missing or reading fails.
     */
    public static String getBuildVersion() {
        String buildVersion = "0.0";
        try {
            InputStream is = Log4jConfig.class.getClassLoader().getResourceAsStream("build.number");
            if (is == null) {
                return buildVersion;
            }
            Properties properties = new Properties();
            properties.load(is);
            String version = properties.getProperty("version");
            if (version != null && !version.isEmpty()) {
                buildVersion = version;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buildVersion;
    }
    
    public static Logger getLogger(Class<?> cls) {
        return Logger.getLogger(cls.getName());
    }
    
    public static Logger getLogger(Object obj) {
        return Logger.getLogger(obj.getClass().getName());
    }
    
    public static Logger getLogger(String name) {
        return Logger.getLogger(name);
    }
    
    /**
     * Ignores null arguments. The class lock keeps this read-modify-write of the file from
     * interleaving with getProperty or another setProperty in this JVM. The change is written back
     * and applied to log4j at once; if reading or writing fails, log4j is configured from whatever
     * was loaded.
     */
    public static void setProperty(String property, String value) {
        if (property == null || value == null) {
            return;
        }
        
        synchronized (Log4jConfig.class) {
        	File logsFile = null;
        	String file = StudioConfiguration.getInstance2().getProperty("log4j.properties");
        	if(file == null){
        		logsFile = new File(AppConfiguration.getConfigurationFile(), "log4j.properties");
        	}else{
        		logsFile = new File(file);
        	}
        	
            Properties properties = new Properties();
            try {
            	
                properties.load(new FileInputStream(logsFile));
                properties.setProperty(property, value);
                properties.store(new FileOutputStream(logsFile), null);
                PropertyConfigurator.configure(properties);
            } catch (IOException e) {
                PropertyConfigurator.configure(properties);
                Logger.getRootLogger().error("Error configuring log4j", e);
            }
        }
    }
    
    /**
     * Returns null for a null name, an unreadable file or a missing key; read failures are logged
     * to the root logger.
     */
    public static String getProperty(String property) {
        String value = null;
        if (property == null) {
            return value;
        }
        
        synchronized (Log4jConfig.class) {
        	File logsFile = null;
        	String file = StudioConfiguration.getInstance2().getProperty("log4j.properties");
        	if(file == null){
        		logsFile = new File(AppConfiguration.getConfigurationFile(), "log4j.properties");
        	}else{
        		logsFile = new File(file);
        	}
        	
            Properties properties = new Properties();
            try {
                properties.load(new FileInputStream(logsFile));
            } catch (IOException e) {
                Logger.getRootLogger().error("Error configuring log4j", e);
            }
            value = properties.getProperty(property);
        }
        return value;
    }
    
}
