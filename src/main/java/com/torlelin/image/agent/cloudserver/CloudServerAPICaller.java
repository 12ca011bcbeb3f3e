/*
 * Makes authenticated HTTP calls to the cloud server's REST API to instrument an application file,
 * upload a keystore, fetch an access key and check a license. Each call builds its URL from the
 * scheme, host and port, creates a fresh HttpClient, adds authorization headers and executes the
 * request. Any status other than 200 counts as a failure. Every failure is logged and rethrown as
 * an InternalException with INTERNAL_ERROR. JSON responses are read as a map whose "data" object
 * holds the returned value.
 */
package com.torlelin.image.agent.cloudserver;

import com.torlelin.image.agent.InternalException;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.TempFileManager;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;

public class CloudServerAPICaller {

	private static final Logger log = Logger.getLogger(CloudServerAPICaller.class);
	/**
	 * Chunk size for copying the instrumented file from the response body to disk.
	 */
	private static final int BUFFER_SIZE = 0x1000;                                     // 4KB.

	private boolean secure = false;
	private String serverHost = null;
	private String serverPort = null;

	private String username = null;
	private String auth = null;
	private String loginProjectId = null;
	/**
	 * When true, auth is sent as a Bearer token; otherwise auth is a password, possibly encrypted,
	 * that is used for Basic auth.
	 */
	private boolean tokenAuth = false;

	public CloudServerAPICaller(String serverHost, String serverPort, String username, String auth, boolean secure,
			String loginProjectId, boolean tokenAuth) {
		this.secure = secure;
		this.serverHost = serverHost;
		this.serverPort = serverPort;

		this.username = username;
		this.auth = auth;
		this.loginProjectId = loginProjectId;
		this.tokenAuth = tokenAuth;
	}

	public boolean isSecure() {
		return secure;
	}

	public String getServerHost() {
		return serverHost;
	}

	public String getServerPort() {
		return serverPort;
	}

	public String getUsername() {
		return username;
	}

	public String getAuth() {
		return auth;
	}

	public String getLoginProjectId() {
		return loginProjectId;
	}

	public boolean isTokenAuth() {
		return tokenAuth;
	}

	/**
	 * In token mode, the stored auth value is sent as "Bearer <auth>". Otherwise
	 * "username:password" is Base64-encoded and sent as "Basic <encoded>". The ProjectName header,
	 * prefixed with "id:", is added only in Basic mode and only when a login project id is
	 * non-empty.
	 */
	private void addAuthHeaders(HttpRequestBase request) {

		String auth = null;

		if (isTokenAuth()) {
			auth = getAuth();
		} else {
			auth = basicAuthHeader(getUsername(), getAuth());
		}

		request.addHeader(HttpHeaders.AUTHORIZATION, (isTokenAuth() ? "Bearer " : "Basic ") + auth);

		if (!isTokenAuth() && loginProjectId != null && !loginProjectId.isEmpty()) {
			// Add Project name header
			request.addHeader("ProjectName", "id:" + loginProjectId);
		}
	}

	/**
	 * Posts the file as multipart data together with the device serial and the instrument flag. It
	 * streams the response body into a temp file with an .ipa suffix and returns that file.
	 */
	public File instrumentApplication(File inputFile, String deviceSerialNumber, boolean needToInstrument) {

		InputStream is = null;
		FileOutputStream fos = null;

		try {

			String urlStr = buildUrl("/api/v1/applications/instrument");
			CloseableHttpClient httpClient = createHttpClient();
			HttpPost httpPost = new HttpPost(urlStr.toString());

			// Create multipart entity builder
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();

			// A text part named after the file itself, with the value "yes", is sent alongside the
			// binary part named "file".
			builder.addTextBody(inputFile.getName(), "yes", ContentType.TEXT_PLAIN);
			builder.addTextBody("deviceSerialNumber", deviceSerialNumber);
			builder.addTextBody("needToInstrument", String.valueOf(needToInstrument));
			builder.addBinaryBody("file", new FileInputStream(inputFile), ContentType.APPLICATION_OCTET_STREAM,
					inputFile.getName());

			httpPost.setEntity(builder.build());
			addAuthHeaders(httpPost);

			log.info("Sending 'POST' request to URL : " + urlStr + " file: " + inputFile.getAbsolutePath()
					+ " Device serial number: " + deviceSerialNumber);
			CloseableHttpResponse response = httpClient.execute(httpPost);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				String reason = "Response: " + response.getStatusLine();
				log.error(reason);
				throw new InternalException(null, reason, InternalException.INTERNAL_ERROR);
			}

			is = response.getEntity().getContent();
			File outputFile = TempFileManager.getInstance().findOrCreateTempFile("app_", ".ipa", "", true);
			fos = new FileOutputStream(outputFile.getAbsolutePath());

			int bytesRead = -1;
			byte[] buffer = new byte[BUFFER_SIZE];
			// Copies until read returns -1 at end of stream; a read can fill less than the buffer,
			// so only bytesRead bytes are written each time.
			while ((bytesRead = is.read(buffer)) != -1) {
				fos.write(buffer, 0, bytesRead);
			}

			return outputFile;

		} catch (Exception e) {
			String reason = "Cannot instrument iOS application on cloud server.";
			log.error(reason, e);
			// The InternalException thrown for a non-200 status above is also caught here and
			// wrapped a second time with this message.
			throw new InternalException(e, reason, InternalException.INTERNAL_ERROR);
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
			}

			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Posts the keystore file with its passwords and alias as multipart data, and returns the
	 * "path" string from the response's "data" object.
	 */
	public String uploadCustomKeystore(String keystoreFile, String keystorePassword, String keyAlias,
			String keyPassword) {

		InputStream is = null;
		FileOutputStream fos = null;

		try {

			String urlStr = buildUrl("/api/v1/applications/uploadCustomKeystore");
			CloseableHttpClient httpClient = createHttpClient();
			HttpPost httpPost = new HttpPost(urlStr.toString());

			// Create multipart entity builder
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			File file = new File(keystoreFile);

			builder.addTextBody("keyPassword", keyPassword);
			builder.addTextBody("keystorePassword", keystorePassword);
			builder.addTextBody("alias", keyAlias);
			builder.addBinaryBody("file", new FileInputStream(file), ContentType.APPLICATION_OCTET_STREAM,
					file.getName());

			httpPost.setEntity(builder.build());
			addAuthHeaders(httpPost);

			log.info("Sending 'POST' request to URL : " + urlStr + " file: " + file.getAbsolutePath());
			CloseableHttpResponse response = httpClient.execute(httpPost);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				String reason = "Response: " + response.getStatusLine();
				log.error(reason);
				throw new InternalException(null, reason, InternalException.INTERNAL_ERROR);
			}

			String jsonStr = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
			// Gson maps the JSON object to a LinkedTreeMap, and nested objects also come back as
			// LinkedTreeMap, which the cast on "data" relies on. A response without "data" makes
			// data null, so the next line throws and control reaches the catch below.
			LinkedTreeMap<String, Object> result = new Gson().fromJson(jsonStr, new LinkedTreeMap<String, Object>().getClass());
			LinkedTreeMap<String, Object> data = (LinkedTreeMap<String, Object>) result.get("data");
			return (String)data.get("path");

		} catch (Exception e) {
			String reason = "Cannot upload custom keystore";
			log.error(reason, e);
			throw new InternalException(e, reason, InternalException.INTERNAL_ERROR);
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
			}

			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Sends a GET for the grid access key and returns the "key" string from the response's "data"
	 * object.
	 */
	public String getAccessKey() {
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			String urlStr = buildUrl("/api/v1/grid/get-access-key");
			CloseableHttpClient httpClient = createHttpClient();
			HttpGet httpGet = new HttpGet(urlStr.toString());

			addAuthHeaders(httpGet);
			CloseableHttpResponse response = httpClient.execute(httpGet);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				String reason = "Response: " + response.getStatusLine();
				log.error(reason);
				throw new InternalException(null, reason, InternalException.INTERNAL_ERROR);
			}

			String jsonStr = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
			LinkedTreeMap<String, Object> result = new Gson().fromJson(jsonStr, new LinkedTreeMap<String, Object>().getClass());
			LinkedTreeMap<String, Object> data = (LinkedTreeMap<String, Object>) result.get("data");
			return (String)data.get("key");

		} catch (Exception e) {
			String reason = "Cannot get Access Key";
			log.error(reason, e);
			throw new InternalException(e, reason, InternalException.INTERNAL_ERROR);
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
			}

			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Sends this machine's IP address, MAC address and the product name as query parameters.
	 * Success means only a 200 status; the body is not read. If no MAC address is found, the
	 * method fails before any request is sent.
	 */
	public void checkLicense() {

		try {
			Map<String, String> deviceDetails = new HashMap<>();
			// When an address is found, getMacAddress fills deviceDetails with the "MAC_Address"
			// and "IP_Address" entries that the query parameters below read.
			String macAddress = MacAddressResolver.getMacAddress(deviceDetails);
			if (macAddress == null) {
				throw new InternalException(null, "Could not get MAC address", InternalException.INTERNAL_ERROR);
			}
			String urlStr = buildUrl("/api/v1/license/get-license");
			//create query params
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("ipAddress", deviceDetails.get("IP_Address")));
			params.add(new BasicNameValuePair("macAddress", deviceDetails.get("MAC_Address")));
			params.add(new BasicNameValuePair("productName", ProjectModel.getInstance().getProductName()));

			// Produces name=value pairs joined by "&" with form encoding; for example, a space in
			// the product name becomes "+".
			String paramString = URLEncodedUtils.format(params, "utf-8");


			urlStr += "?" + paramString;
			CloseableHttpClient httpClient = createHttpClient();
			HttpGet httpGet = new HttpGet(urlStr);


			addAuthHeaders(httpGet);
			CloseableHttpResponse response = httpClient.execute(httpGet);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				String reason = "Response: " + response.getStatusLine();
				log.error(reason);
				throw new InternalException(null, reason, InternalException.INTERNAL_ERROR);
			}

		} catch (Exception e) {
			String reason = "Could not obtain cloud license";
			log.error(reason, e);
			throw new InternalException(e, reason, InternalException.INTERNAL_ERROR);
		}
	}

	public static void main (String[] args)
	{
	}

	/**
	 * The paths passed in already start with "/", so nothing is inserted between the port and the
	 * path.
	 */
	private String buildUrl(String relativeUrlPath) {
		String protocol = this.isSecure() ? "https" : "http";
		return protocol + "://" + this.getServerHost() + ":" + this.getServerPort() + relativeUrlPath;
	}

	/**
	 * Tries to decrypt the stored password first and falls back to the raw value if decryption
	 * throws. It then Base64-encodes "username:password" using the platform default charset.
	 */
	private static String basicAuthHeader(String username, String password) {
		String decrypted = null;
		try {
			decrypted = EncryptUtils.decrypt(password, "CONFIG_DECRYPTION_KEY");
		} catch (Exception e) {
			decrypted = password;
		}
		String valueToEncode = username + ":" + decrypted;
		return Base64.getEncoder().encodeToString(valueToEncode.getBytes());
	}

	/**
	 * SneakyThrows lets the checked exception from SSLContext.getDefault escape undeclared; each
	 * caller's catch block wraps it as an InternalException.
	 */
	@SneakyThrows
	private CloseableHttpClient createHttpClient() {

		CloseableHttpClient httpClient = null;

		// In secure mode, the client uses the JVM default SSL context and whatever default
		// hostname verifier HttpsURLConnection holds at build time. TruststoreConfigurer.configure
		// sets that verifier to an ExpectedHostVerifier.
		if (this.isSecure()) {

			httpClient = HttpClients
					.custom()
					.setSSLContext(SSLContext.getDefault())
					.setSSLHostnameVerifier(
							HttpsURLConnection.getDefaultHostnameVerifier())
					.build();

		} else {

			httpClient = HttpClients.createDefault();
		}

		return httpClient;
	}
}
