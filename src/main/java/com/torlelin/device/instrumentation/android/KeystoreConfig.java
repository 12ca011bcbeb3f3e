/*
 * Holds the current signing credentials in a lazily created singleton. At creation it reads
 * keystore, storepass, keypass and alias from the application properties and decrypts the two
 * passwords. If any of the four is missing, it falls back to the debug keystore at
 * DEFAULT_KEYSTORE_PATH. setKeystore checks new credentials through ApkSigner and stores them,
 * while useDebugKeystore clears the stored passwords. The getters all read from the current
 * SigningCredentials.
 */
package com.torlelin.device.instrumentation.android;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.utils.EncryptUtils;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * handles the keystore configuration
 */
public class KeystoreConfig {

	private static Logger _log = Logger.getLogger(KeystoreConfig.class);

	/**
	 * Computed once, when the class loads, from the alternate APK directory.
	 */
	public static final String DEFAULT_KEYSTORE_PATH =
		InstrumentationUtils.getAltApkDir().getAbsolutePath() + File.separator + "local.keystore";

	private static KeystoreConfig instance = null;
	
	private static final String defaultStorePassword = "android";
	private static final String defaultKeyAlias = "androiddebugkey";
	private static final String defaultKeyPassword = "android";
	
	/**
	 * The constructor sets this on every path that returns, so the getters have credentials once
	 * getInstance returns.
	 */
	SigningCredentials credentials = null;

	KeystoreConfig(){
		boolean configured = loadFromProperties(false);
		if (!configured) {
		    //default config
		    useDebugKeystore();
		}
	}
	
	/**
	 * All four properties must be present; the first null returns false and leaves credentials
	 * unchanged. With validate true, an invalid keystore throws from ApkSigner before credentials
	 * is replaced.
	 */
	public boolean loadFromProperties(boolean validate){
		String keystorePath = AppConfiguration.getInstance2().getStoredProperty("keystore");		
		if(keystorePath == null){
			return false;
		}
		String keystorePassword = AppConfiguration.getInstance2().getStoredProperty("storepass");
		if(keystorePassword == null){
			return false;
		}
		String keyPassword = AppConfiguration.getInstance2().getStoredProperty("keypass");
		if(keyPassword == null){
			return false;
		}
		String keyAlias = AppConfiguration.getInstance2().getStoredProperty("alias");
		if(keyAlias == null){
			return false;
		}
		// A password that cannot be decrypted, or that decrypts to an empty string, is used
		// exactly as stored.
		try {
			String p = EncryptUtils.decrypt(keystorePassword, "texprhyxy");
			if (!p.isEmpty()) {
				keystorePassword = p;
			}
		} catch (Exception e) {
			_log.debug("Unable to decrypt keystore password " + e.getMessage());
		}
		try {
			String p = EncryptUtils.decrypt(keyPassword, "texprhyxy");
			if (!p.isEmpty()) {
				keyPassword = p;
			}
		} catch (Exception e) {
			_log.debug("Unable to decrypt key password: " + e.getMessage());
		}
		
		//validate the configuration
		if(validate){
			ApkSigner.validateKeystore(keystorePath, keystorePassword, keyAlias, keyPassword);
		}
		credentials = new SigningCredentials(keystorePath, keystorePassword, keyAlias, keyPassword);		
		return true;
	}
	
	private void saveToAppProperties(){
		AppConfiguration.getInstance2().setProperty("keystore", getKeystoreFile());		
		AppConfiguration.getInstance2().setProperty("alias", getKeyAlias());
		String storedKeystorePassword = getKeystorePassword();
		try {
			storedKeystorePassword = EncryptUtils.encrypt(getKeystorePassword(), "texprhyxy");
		} catch (Exception e) {
			_log.warn("Encrypting error", e);

		}
		AppConfiguration.getInstance2().setProperty("storepass", storedKeystorePassword);
		String storedKeyPassword = getKeyPassword();
		try {
			storedKeyPassword = EncryptUtils.encrypt(getKeyPassword(), "texprhyxy");
		} catch (Exception e) {
			_log.warn("Encrypting error", e);
		}
		AppConfiguration.getInstance2().setProperty("keypass", storedKeyPassword);
	}
	
	/**
	 * Only the passwords are cleared; the keystore and alias properties remain, and
	 * loadFromProperties then returns false for lack of storepass.
	 */
	private void clearPasswords(){
		AppConfiguration.getInstance2().setProperty("storepass", null);
		AppConfiguration.getInstance2().setProperty("keypass", null);
	}
	
	/**
	 * Created on first use, and the constructor reads the properties at that moment.
	 */
	public static KeystoreConfig getInstance(){
		if(instance == null){
			instance = new KeystoreConfig();
		}
		return instance;
	}
	
	public void useDebugKeystore(){
		credentials = new SigningCredentials(DEFAULT_KEYSTORE_PATH, "android", "androiddebugkey", "android");
		clearPasswords();
	}
	
	/**
	 * Validation runs before anything changes, so a rejected keystore leaves both the credentials
	 * and the stored properties as they were.
	 */
	public void setKeystore(String keystore, String keystorePass, String alias, String aliasPass){
		_log.info("Configuring a customized keystore : " + keystore);
		ApkSigner.validateKeystore(keystore, keystorePass, alias, aliasPass);
		credentials = new SigningCredentials(keystore, keystorePass, alias, aliasPass);
		saveToAppProperties();		
	}
	
	public String getKeystoreFile() {
		return credentials.getKeystorePath();
	}	
	
	public String getKeystorePassword() {		
		return credentials.getKeystorePassword();
	}

	public String getKeyAlias() {		
		return credentials.getKeyAlias();
	}
	
	public String getKeyPassword() {	
		return credentials.getKeyPassword();
	}
}
