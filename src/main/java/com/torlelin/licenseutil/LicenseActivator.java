/*
 * Drives license activation against a remote Sentinel EMS web service and the local Sentinel
 * runtime through Aladdin.Hasp. A login by product key stores the session id and registration
 * settings in instance fields. registerCustomer, activate and registerKeyByEmail then send that
 * session id as a JSESSIONID cookie, so a login must succeed first. createC2v reads C2V data from
 * a local key or a machine fingerprint. activate posts that data and extracts the activation
 * string from the reply, and applyLicenseUpdate writes the update to the key. All XML parsing goes
 * through a factory with external entities switched off.
 */
package com.torlelin.licenseutil;

import Aladdin.Hasp;

import com.torlelin.License.HaspErrorMessages;
import com.torlelin.config.ProductConfig;
import com.torlelin.logging.Log4jConfig;
import com.torlelin.utils.ReporterFacade;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LicenseActivator {

	/**
	 * Base address with an explicit port and no trailing slash. requestLogin and activate add the
	 * '/' themselves, while putCustomer needs it already on its base URL, so registerCustomer
	 * passes SERVER_URL + "/".
	 */
	public static final String SERVER_URL = "https://www.licactivation.com:443";
	/**
	 * Same value that registerCustomer compares putCustomer's status against as a literal; only
	 * this code counts as a successful registration.
	 */
	public static final int HTTP_CREATED = 201;
	/**
	 * Relative path with no leading slash; requestLogin joins it to the base URL with '/'.
	 */
	public static final String LOGIN_PATH = "ems/v21/ws/loginByProductKey.ws";

	/**
	 * Appended directly to the base URL in putCustomer, so that base must end in '/'.
	 */
	public static final String CUSTOMER_PATH = "ems/v21/ws/customer.ws";

	public static final String NOT_AVAILABLE_MESSAGE = "Sentinel EMS is not available for the specified URL";
	public static final String STATUS_ERROR_PREFIX = "Fails with status code ";
	public static final String TOO_MANY_KEYS_MESSAGE = "Too many keys connected.";
	public static final String NO_KEY_MESSAGE = "No key connected.";
	public static final String ERROR_CODE = "Error - code ";
	/**
	 * Start of the message activate throws when the response code is not 200, followed by the code
	 * and the response body.
	 */
	public static final String SERVER_ERROR_MESSAGE = "server returned error code";

	/**
	 * These are the values registrationMode is compared with. registrationMode stays 0 until a
	 * login supplies regRequired, and 0 matches none of them, so registerCustomer treats it as not
	 * needed.
	 */
	public static final int REG_NOT_REQUIRED = 1; // no registration is required
	public static final int REG_OPTIONAL = 2; // registration is optional
	public static final int REG_REQUIRED = 3; // registration is required

	/**
	 * Set by a login and sent as the JSESSIONID cookie on later requests.
	 */
	protected String sessionId = null;
	/**
	 * Parsed from the regRequired text of the login reply; 0 means no value was received.
	 */
	protected int registrationMode = 0;
	/**
	 * registerCustomer only goes ahead when this equals "true", ignoring case; the empty default
	 * makes it return early.
	 */
	protected String redirectToUserReg = "";

	private static final Logger _log = Log4jConfig.getLogger(LicenseActivator.class);

	/**
	 * Restricts HASP queries to the license manager on localhost. createC2v uses it when it has no
	 * logged-in scope and for the fingerprint fallback.
	 */
	protected static final String SCOPE_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
			+ "<haspscope>\n"
			+ "<license_manager hostname=\"localhost\" />\n"
			+ "</haspscope>\n";

	/**
	 * Media type sent as the Accept header on the login, customer and activation requests.
	 */
	private static final String VERSION = "application/vnd.ems.v12";

	/**
	 * Turns the login reply into a LoginResponse holding the text of the first sessionId,
	 * regRequired and redirectToUserReg elements; each is null when its element is absent. A reply
	 * containing "<html>" in any case is treated as a page rather than XML and yields null, which
	 * both login methods report as failure. Parse errors are rethrown through unchecked, so
	 * callers get the original SAXException or IOException without it being declared.
	 */
	protected static LoginResponse parseLoginResponse(String resp) {
		try {
			if (resp.toLowerCase().contains("<html>")) {
				return null;
			}

			// Bytes are produced in UTF-8, which is what the parser assumes when the document
			// carries no encoding declaration.
			ByteArrayInputStream zstream = new ByteArrayInputStream(resp.getBytes("UTF-8"));
			DocumentBuilderFactory dbFactory = newDocumentBuilderFactory();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(zstream);
			NodeList nList = doc.getElementsByTagName("sessionId");
			String sessionId = null;
			if (nList != null && nList.getLength() > 0) {
				for (int i = 0; i < nList.getLength(); i++) {
					Node n = nList.item(0);
					if (n.getNodeType() == Node.ELEMENT_NODE) {
						sessionId = nList.item(0).getTextContent();
					}
				}
			}

			nList = doc.getElementsByTagName("regRequired");
			String regRequired = null;
			if (nList != null && nList.getLength() > 0) {
				for (int i = 0; i < nList.getLength(); i++) {
					Node n = nList.item(0);
					if (n.getNodeType() == Node.ELEMENT_NODE) {
						regRequired = nList.item(0).getTextContent();
					}
				}
			}
			nList = doc.getElementsByTagName("redirectToUserReg");
			String redirectToUserReg = null;
			if (nList != null && nList.getLength() > 0) {
				for (int i = 0; i < nList.getLength(); i++) {
					Node n = nList.item(0);
					if (n.getNodeType() == Node.ELEMENT_NODE) {
						redirectToUserReg = nList.item(0).getTextContent();
					}
				}
			}
			return new LoginResponse(sessionId, regRequired, redirectToUserReg);
		} catch (Throwable e) {
			throw unchecked(e);
		}
	}

	/**
	 * 
	 * @param urlStr
	 * @return whether or not the URL uses https
	 */
	protected static boolean isSecureUrl(String urlStr) {
		return urlStr.toLowerCase().startsWith("https");
	}

	/**
	 * throws an exception with a message printed from the response body.
	 * 
	 * @param conn
	 *            - the HTTP conn instance
	 * @throws Exception
	 */
	private static void throwErrorResponse(HttpURLConnection conn, Exception originalError) throws Exception {
		/* get the error response */
		InputStream errorStream = conn.getErrorStream();
		if (errorStream == null) {
			// no error body; the caller re-throws the original exception
			return;
		}
		// The error body is read line by line in the platform default charset. Each line gets a
		// trailing '\n', so a body of lines "a" and "b" becomes the message "a\nb\n".
		BufferedReader errsr = new BufferedReader(new InputStreamReader(errorStream));
		StringBuilder responseBuilderErr = new StringBuilder();
		String line;
		while ((line = errsr.readLine()) != null) {
			responseBuilderErr.append(line);
			responseBuilderErr.append('\n');
		}
		String errResp = responseBuilderErr.toString();
		try {
			errsr.close();
		} catch (IOException ioe) {
		}
		// Whenever an error body exists, this method ends by throwing. The new exception carries
		// the body as its message and the caller's exception as its cause, so putCustomer and
		// activate only reach their own rethrow when there was no body.
		throw new Exception(errResp, originalError);
	}

	/**
	 * Returns the text of the first activationString element, or null when the reply has none;
	 * activate passes that null on to its caller unchanged.
	 */
	protected static String extractActivationString(String response) throws IOException, ParserConfigurationException, SAXException {
		ByteArrayInputStream zstream = new ByteArrayInputStream(response.getBytes("UTF-8"));
		DocumentBuilderFactory dbFactory = newDocumentBuilderFactory();
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(zstream);
		NodeList nList = doc.getElementsByTagName("activationString");
		String actString = null;
		if (nList != null && nList.getLength() > 0) {
			for (int i = 0; i < nList.getLength(); i++) {
				Node n = nList.item(0);
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					actString = nList.item(0).getTextContent();
					break;
				}
			}
		}
		return actString;
	}

	/**
	 * Wraps the C2V text, unescaped, in a CDATA section as the value of an activation attribute
	 * named C2V, producing the request body that activate posts.
	 */
	protected static String buildC2vActivationXml(String c2vString) {
		StringBuilder sb = new StringBuilder();

		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
		sb.append("<activation xsi:noNamespaceSchemaLocation=\"License.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n");
		sb.append("<activationInput>\n");
		sb.append("<activationAttribute>\n");
		sb.append("<attributeValue>\n");
		sb.append("<![CDATA[");

		sb.append(c2vString);

		sb.append("]]> \n");
		sb.append("</attributeValue>\n");
		sb.append("<attributeName>C2V</attributeName> \n");
		sb.append(" </activationAttribute>\n");
		sb.append("<comments></comments> \n");
		sb.append("</activationInput>\n");
		sb.append("</activation>\n");
		return sb.toString();

	}

	/**
	 * logs in to the server with the given product key and stores the session
	 * and registration data.
	 * 
	 * @param productKey
	 * @return whether the login succeeded
	 */
	public boolean login(String productKey) {
		_log.info("Logging in...");
		String serverUrlStr = SERVER_URL;
		// A null key throws NullPointerException here; whitespace-only keys trim to "" and are
		// rejected by the next check.
		String key = productKey.trim();
		if (key.equals("")) {
			_log.error("Product key cannot be empty.");
			return false;
		}
		// Non-2xx replies surface from requestLogin as a RegistrationCanceled exception rather
		// than a false result; only an HTML reply gives null here.
		LoginResponse loginResponse = requestLogin(serverUrlStr, key);
		if (loginResponse == null) {
			_log.error("Login failed. No login data returned from server.");
			return false;
		}
		// Assigned before the check, so a reply without a session id leaves sessionId null even if
		// an earlier login had set it.
		sessionId = loginResponse.sessionId;
		if (sessionId == null) {
			_log.error("Login failed. Session not created.");
			return false;
		}
		if (loginResponse.regRequired != null) {
			// Parsed without trimming, so " 3" or a non-numeric value throws NumberFormatException
			// out of login. When regRequired is absent, the previous registrationMode is kept;
			// loginWithProductKey trims and falls back to 0 instead.
			registrationMode = Integer.parseInt(loginResponse.regRequired);
		}
		if (loginResponse.redirectToUserReg != null) {
			redirectToUserReg = loginResponse.redirectToUserReg;
		}
		_log.info("Logged in successfully.");
		return true;
	}

	/**
	 * 
	 * @param url
	 *            - the URL to connect to
	 * @param https
	 *            - indicator where this is an HTTPS URL
	 * @return HttpURLConnection ready for a single call to set methods with
	 * @throws IOException
	 */
	protected HttpURLConnection openConnection(URL url, boolean https) throws IOException {
		// Plain HTTP connections come back unconfigured, so callers must set the method, headers
		// and output mode themselves.
		if (!https) {
			return (HttpURLConnection) url.openConnection();
		}

		// HTTPS connections are preset for an XML POST with the Accept header. putCustomer then
		// changes the method to PUT, while activate relies on these defaults.
		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Accept", VERSION);
		conn.setRequestProperty("Content-type", "application/xml");

		return conn;
	}

	/**
	 * updates the local key with the provided update string.
	 * 
	 * @param updateString
	 *            - the xml string
	 * @throws Exception
	 */
	@SneakyThrows
	public void applyLicenseUpdate(String updateString) {

		Hasp scope = new Hasp(0L);
		scope.update(updateString);
		int res = scope.getLastError();
		// Status 65 is only logged as a warning that the file was already applied, and the method
		// returns normally. 0 is success, and any other status fails unless the retry below
		// succeeds.
		if (res == 65) {
			ReporterFacade.logWarning("This license file was already applied on this machine.", "License");
		}else if(res != 0) {
			boolean failure = true;
			// For status 19, the update is retried once with the v2c_content elements removed. If
			// removeV2cContent returns null or the retry fails, failure stays true. The exception
			// below then carries 19 when no retry ran, or otherwise the retry's status.
			if (res == 19) {
			  	_log.warn(HaspErrorMessages.getErrorMessage(res) + ", will try workaround...");
			  	// remove all v2c_content nodes
			  	String workaroundMessage = removeV2cContent(updateString);
			  	
			  	if(workaroundMessage != null) {
			  		scope.update(workaroundMessage);
			  		res = scope.getLastError();
			  		if(res == 0) {
			  			_log.info("And it worked.");
			  			failure = false;
			  		}
			  	}
			}

			if(failure) {
				// @SneakyThrows lets this checked Exception leave the method even though it
				// declares none.
				throw new Exception(HaspErrorMessages.getErrorMessage(res));
			}
		}
	}
	
	/**
	 * Parses the update XML, removes v2c_content elements and serialises the rest. Any parse or
	 * serialisation error is logged and turned into null, which makes applyLicenseUpdate keep the
	 * original failure.
	 */
	private String removeV2cContent(String hexString) {
		try {
			Document doc = parseDocument(hexString);
			NodeList v2cContent = doc.getElementsByTagName("v2c_content");
			for(int i = 0; i < v2cContent.getLength(); i++) {
				Node node = v2cContent.item(i);
				node.getParentNode().removeChild(node);
			}
			return documentToString(doc);
		} catch (Exception e) {
			_log.warn("could not process V2C data.", e);
		} 
		return null;
	}
	
	private String documentToString(Document doc)
			throws IOException, TransformerException {
		DOMSource source = new DOMSource(doc);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OutputStreamWriter out = new OutputStreamWriter(baos, "UTF-8");
		StreamResult result = new StreamResult(out);
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(source, result);
		// Closing the writer flushes its buffered characters into baos; reading the bytes before
		// this could give a truncated result.
		out.close();
		return new String(baos.toByteArray());
	}

	/**
	 * Converts the string to bytes in the platform default charset, then parses them with
	 * validation off and external entities disabled by the shared factory.
	 */
	private Document parseDocument(String s) throws IOException, ParserConfigurationException,
			SAXException {
		DocumentBuilderFactory builderFactory = newDocumentBuilderFactory();
		builderFactory.setValidating(false);
		DocumentBuilder builder = builderFactory.newDocumentBuilder();
		Document doc = builder.parse(new ByteArrayInputStream(s.getBytes()));
		return doc;
	}

	// factory that does not resolve external entities
	private static DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Stops the parser from fetching an external DTD named in a DOCTYPE. The JDK's built-in
		// parser understands this Apache feature name; a parser that does not know a feature makes
		// setFeature throw ParserConfigurationException.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory;
	}


	/**
	 * perform a login by the provide product key.
	 * 
	 * @param serverUrlStr
	 * @param productKey
	 * @return
	 * @throws Exception
	 */
	@SneakyThrows
	public LoginResponse requestLogin(String serverUrlStr, String productKey){
			// Each call builds a new HttpClient. The 60000 ms setting limits only connection
			// setup, not the wait for the reply.
			HttpClient client = new DefaultHttpClient();
			client.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
			HttpPost post = new HttpPost(serverUrlStr + '/' + LOGIN_PATH);
			post.setHeader("Accept", VERSION);
			
			List<NameValuePair> nvps = new ArrayList<NameValuePair> (1);
			nvps.add(new BasicNameValuePair("productKey", productKey));
			// The product key goes in a form-encoded body as the single field productKey.
			post.setEntity(new UrlEncodedFormEntity(nvps));
			HttpResponse response = client.execute(post);
			_log.debug("Login with product key: " + response.getStatusLine());
			// Any status outside 200..299, such as 401 or 500, becomes RegistrationCanceled with
			// the reply body appended. If reading that body fails, it is simply left empty.
			if(response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() > 299) {
				String err = "";
				try{ err = IOUtils.toString(response.getEntity().getContent()); } catch(Exception e) {//ignore
				}
				throw new RegistrationCanceled("Could not login with product key.\n" + err);
			}
			String resp = EntityUtils.toString(response.getEntity());
			_log.debug("Got response: " + resp);
			// May return null for an HTML reply; both login methods treat that as a failed login.
			LoginResponse ret = parseLoginResponse(resp);
			return ret;
	}

	/**
	 * Logs in to the activation server with the product key and keeps the session and the
	 * registration settings it returns. False when no login data came back.
	 */
	public boolean loginWithProductKey(String productKey) {
		// Unlike login, the key is neither trimmed nor checked for emptiness, and non-2xx replies
		// still throw from requestLogin. State is left untouched when no session id comes back.
		LoginResponse resp = requestLogin(SERVER_URL, productKey);
		if (resp == null || resp.sessionId == null) {
			return false;
		}
		sessionId = resp.sessionId;
		try {
			// Trimmed and then parsed; a missing or non-numeric value gives 0. For example, " 2 "
			// becomes REG_OPTIONAL and "yes" becomes 0.
			registrationMode = resp.regRequired == null ? 0 : Integer.parseInt(resp.regRequired.trim());
		} catch (NumberFormatException e) {
			registrationMode = 0;
		}
		redirectToUserReg = resp.redirectToUserReg == null ? "" : resp.redirectToUserReg;
		return true;
	}

	/**
	 * 
	 * @param serverUrlStr
	 *            - Sentinel EMS URL
	 * @param sessionId
	 *            - the session of the logged in product key
	 * @param customerInfo
	 *            - the customer data to send
	 * @return - the response HTTP code
	 * @throws Exception
	 */
	@SneakyThrows
	public int putCustomer(String serverUrlStr, String sessionId, CustomerInfo customerInfo) {

		// The path is appended directly, so serverUrlStr must end with '/'. Its scheme decides
		// whether openConnection presets the HTTPS settings.
		URL url = new URL(serverUrlStr + CUSTOMER_PATH);

		OutputStream os = null;
		BufferedReader br = null;
		boolean https = isSecureUrl(serverUrlStr);
		HttpURLConnection conn = null;
		// Serialised before connecting, so a failing toXml throws without opening a connection.
		String payload = customerInfo.toXml();

		try {
			conn = openConnection(url, https);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// Overrides the POST that openConnection presets for HTTPS.
			conn.setRequestMethod("PUT");
			conn.setRequestProperty("Accept", VERSION);
			conn.setRequestProperty("Cookie", "JSESSIONID=" + sessionId);

			os = conn.getOutputStream();
			os.write(payload.getBytes());
			os.flush();

			// For status 400 and above, getInputStream throws IOException. That sends control to
			// the catch block, where the server's error body becomes the exception message.
			br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
			String line;
			// Only the first line of the reply is read, and only for debug logging.
			line = br.readLine();
			_log.debug(line);
			// Returned as is; registerCustomer accepts only 201.
			return conn.getResponseCode();
		} catch (Exception e) {
			if (conn != null) {
				throwErrorResponse(conn, e); // this will re-throw the exception
												// with a better message
			}
			// Reached when there was no connection or no error body, and the original exception is
			// rethrown.
			throw e;
		} finally {
			// Streams are closed and the connection dropped on every path, including after an
			// exception.
			if (os != null) {
				os.close();
			}
			if (br != null) {
				br.close();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * create C2V data from the single Sentinel EMS managed key.
	 * 
	 * @return C2V string
	 * @throws Exception
	 */
	@SneakyThrows
	public String createC2v(String vendorKey, Hasp scope) {
		_log.info("Creating C2V data.");
		String ret;
		int result;
		// A caller-supplied scope is already logged in, so its session info is read. Otherwise a
		// fresh Hasp queries the local license manager through SCOPE_XML with the vendor key.
		if(scope != null) {
			ret = scope.getSessionInfo("<haspformat format=\"updateinfo\"/>");
			result = scope.getLastError();
		} else {
			scope = new Hasp(0L);
			ret = scope.getInfo(SCOPE_XML, "<haspformat format=\"updateinfo\"/>", vendorKey);
			result = scope.getLastError();
		}
		// Status 50, logged as no key found, falls back to a host fingerprint from the same local
		// scope.
		if (result == 50) {
			_log.info("No Sentinel Key was found, trying to create machine fingerprint.");
			ret = scope.getInfo(SCOPE_XML, "<haspformat format=\"host_fingerprint\"/>", vendorKey);
			result = scope.getLastError();
		} else if(result == 37) {
			_log.info("More than one Sentinel Key was found, selecting single one.");
			scope = findSingleHasp(vendorKey);
			if(scope != null) {
				ret = scope.getSessionInfo("<haspformat format=\"updateinfo\"/>");
				result = scope.getLastError();
			}
		}

		// Any remaining non-zero status becomes an exception with the HaspErrorMessages text, for
		// example 37 after a failed selection or the fingerprint query's own status.
		if (result != 0) {
			throw new Exception(HaspErrorMessages.getErrorMessage(result));
		} else {
			_log.info("C2V data retrieved.");
		}
		return ret;
	}

	/**
	 * Lists, for the vendor id fixed in scopeXml, each feature id on the local license manager
	 * with the ids of the keys holding it. It picks a key with findSelectedHaspId and logs in to
	 * that key alone. Returns null on any non-zero status, when no feature matches, or on any
	 * exception, so createC2v then fails with its earlier status.
	 */
	private Hasp findSingleHasp(String vendorKey) {
		String scopeXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
						  "<haspscope>" +
						  "    <license_manager hostname=\"localhost\" />" +
						  "    <vendor id=\"105633\"/>" +
						  "</haspscope>";
		String format = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
						"<haspformat root=\"hasp_info\">" +
						"    <feature>" +
						"        <attribute name=\"id\" />" +
						"                <hasp>" +
						"          <attribute name=\"id\" />" +
						"        </hasp>" +
						"    </feature>" +
						"</haspformat>";
		
		// find something
		Hasp scope = new Hasp(0L);
		String res = scope.getInfo(scopeXml, format, vendorKey);
		if(scope.getLastError() != 0) {
			return null;
		}
		
		// find our feature and it's id
		try {
			String selectedId = findSelectedHaspId(res);
			if(selectedId == null) {
				return null;
			}
			
			// create scope for this key
			String selectedScope = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?> " + 
								   "<haspscope>" +
								   "    <hasp id=\"" + selectedId + "\" /> " + 
								   "</haspscope>";
			scope = new Hasp(0L);
			// The returned Hasp is logged in to the selected key, which createC2v then reads with
			// getSessionInfo.
			scope.loginScope(selectedScope, vendorKey);
			if(0 != scope.getLastError()) {
				return null;
			}
			
	        return scope;
		} catch (Exception e) {
			return null;
		} 
	}

	/**
	 * Chooses a key id from the hasp_info listing. The first feature matching the perpetual
	 * feature id returns its first key at once; otherwise the first key carrying the trial feature
	 * is kept, or null if neither appears. Both ids switch with ProductConfig.manualMode. Example:
	 * [trial on key A, perpetual on key B] gives B, and [trial on A, trial on C] gives A.
	 */
	private String findSelectedHaspId(String res) throws IOException, ParserConfigurationException, SAXException {
		DocumentBuilderFactory builderFactory = newDocumentBuilderFactory();
		builderFactory.setValidating(false);
		DocumentBuilder builder = builderFactory.newDocumentBuilder();
		Document doc = builder.parse(new ByteArrayInputStream(res.getBytes()));
		
		NodeList features = doc.getElementsByTagName("feature");
		long trialId = ProductConfig.manualMode ? SentinelLicenseMgr.MANUAL_TRIAL_FEATURE_ID : SentinelLicenseMgr.TRIAL_FEATURE_ID;
		long expeditePerpetualId = ProductConfig.manualMode ? SentinelLicenseMgr.MANUAL_FEATURE_ID : SentinelLicenseMgr.FALLBACK_FEATURE_ID;
		String trialKeyId = null;
		for(int i = 0; i < features.getLength(); i++) {
			Element feature = (Element) features.item(i);
			// A feature without an id attribute gives "", so parseInt throws
			// NumberFormatException; a matching feature without a hasp child throws
			// NullPointerException. findSingleHasp catches both and returns null.
			int featureId = Integer.parseInt(feature.getAttribute("id"));
			if(featureId == expeditePerpetualId) {
				Element hasp = (Element) feature.getElementsByTagName("hasp").item(0);
				return hasp.getAttribute("id");
			} else if(featureId == trialId && trialKeyId == null) {
				Element hasp = (Element) feature.getElementsByTagName("hasp").item(0);
				trialKeyId = hasp.getAttribute("id");
			}
		}
		return trialKeyId;
	}

	/**
	 * send XML format to server using secure HTTP and return the activation
	 * string or exception text.
	 * 
	 * @param c2vString
	 *            - the C2V data string
	 * @param productKey
	 *            - the product key to activate
	 * @return the activationString
	 * @throws Exception
	 */
	public String activate(String c2vString, String productKey) throws Exception {
		String body = buildC2vActivationXml(c2vString);
		// The product key is placed into the path without URL encoding, so it must consist of
		// characters valid in a URL path.
		URL url = new URL(SERVER_URL + "/ems/v21/ws/productKey/" + productKey + "/activation.ws");

		OutputStream os = null;
		BufferedReader br = null;
		boolean https = isSecureUrl(SERVER_URL);
		HttpURLConnection conn = null;
		try {
			conn = openConnection(url, https);
			// Uses the session id stored by the last login.
			conn.setRequestProperty("Cookie", "JSESSIONID=" + sessionId);
			os = conn.getOutputStream();

			os.write(body.getBytes());
			os.flush();
			int rc = 0;

			// The whole reply is read first. Status 400 and above throws here instead, so the
			// check below catches only other codes such as 201 or 3xx.
			br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
			StringBuilder sb = new StringBuilder();
			
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
				sb.append('\n');
			}
			if ((rc = conn.getResponseCode()) != 200) {
				// This exception also passes through the catch block; such codes have no error
				// stream, so it is rethrown unchanged.
				throw new Exception(SERVER_ERROR_MESSAGE + ' ' + rc + ", " + sb.toString());
			}
			// May return null when the reply lacks an activationString element.
			return extractActivationString(sb.toString());
		} catch (Exception e) {
			if (conn != null) {
				// this will re-throw the exception
				// with a better message
				throwErrorResponse(conn, e); 
			}
			throw e;
		} finally {
			if (os != null) {
				os.close();
			}
			if (br != null) {
				br.close();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Registers the customer information at the server when registration is
	 * required, or when it is optional and the information is complete.
	 */

	public void registerCustomer(CustomerInfo customerInfo) {
		// check if customer was already registered.
		if (!redirectToUserReg.equalsIgnoreCase("true")) {
			_log.info("Customer registration was already performed.");
			return;
		}

		// Requires email, first name and last name to be non-empty; a null from any of these
		// getters throws NullPointerException.
		boolean customerInfoAvailable = !customerInfo.getEmail().isEmpty() && !customerInfo.getFirstName().isEmpty()
				&& !customerInfo.getLastName().isEmpty();
		// When registration is required but the details are incomplete, the method throws before
		// any request is made.
		if(registrationMode == 3 && !customerInfoAvailable && redirectToUserReg.equalsIgnoreCase("true")) {
			throw new RuntimeException("Customer registration is required but no sufficient information was given.");
		}
		// Proceeds for REG_REQUIRED, or for REG_OPTIONAL with complete details; modes 0 and
		// REG_NOT_REQUIRED return here.
		if (!(registrationMode == REG_REQUIRED || (registrationMode == REG_OPTIONAL && customerInfoAvailable))) {
			_log.info("Customer registration is not needed.");
			return;
		}

		try {
			int rc = putCustomer(SERVER_URL + "/", sessionId, customerInfo);
			// Only 201 counts as success. Any other code, such as 200, throws and is caught just
			// below, ending as RegistrationCanceled.
			if (rc == 201) {
				_log.info("Customer registration performed successfully.");
			} else {
				throw new RuntimeException("Failed registering customer - server returned " + rc);
			}
		} catch (Exception e) {
			_log.error("Error : " + e.getMessage(), e);
			// The message comes from the server error body via throwErrorResponse. On a "Not
			// Unique Email:" reply the user is offered to attach the key to that email; when
			// ReporterFacade.matchesFilter returns true, registerKeyByEmail runs instead of
			// failing.
			if(e.getMessage() != null && e.getMessage().startsWith("Not Unique Email:")) {
                if(ReporterFacade.matchesFilter("The email you supplied is already registered for another key.\nWould you like to register this key under the same email?", "Non-unique email")) {
                	registerKeyByEmail(customerInfo);
                	return;
                }
            }
			// All other failures, including a declined prompt, are wrapped with the original
			// message.
			throw new RegistrationCanceled(e.getMessage(), e);
		}
	}

	/**
	 * Fetches the product key record with the session cookie and inserts a customerEmail element
	 * after each closing entitlementId tag. It then posts the edited record back to the same URL.
	 * A status above 299 on either request throws RuntimeException, and IOExceptions are logged
	 * and wrapped.
	 */
	private void registerKeyByEmail(CustomerInfo customerInfo) {
		String url = SERVER_URL + "/ems/v21/ws/productKey/" + customerInfo.getProductKey() + ".ws";
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url );
		get.addHeader("Cookie", "JSESSIONID=" + sessionId);
		try {
			HttpResponse resp = client.execute(get);
			resp.getStatusLine();
			if(resp.getStatusLine().getStatusCode() > 299) {
				throw new RuntimeException("could not get key data: " + resp.getStatusLine().getReasonPhrase());
			}
			String email = customerInfo.getEmail();
			if (email != null) {
				// Escapes &, < and > so the email stays well-formed element text; & is replaced
				// first so the entities added next are not escaped again.
				email = email.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			}
			String payload = IOUtils.toString(resp.getEntity().getContent());
            // String.replace changes every occurrence, so a record with two entitlementId elements
            // gets two customerEmail elements.
            payload = payload.replace("</entitlementId>", "</entitlementId><customerEmail>" + email + "</customerEmail>");
			HttpPost post = new HttpPost(url );
			post.setEntity(new StringEntity(payload));
			post.addHeader("Cookie", "JSESSIONID=" + sessionId);
			resp = client.execute(post);
			if(resp.getStatusLine().getStatusCode() > 299) {
				throw new RuntimeException("could not get key data: " + resp.getStatusLine().getReasonPhrase());
			}
		} catch (IOException e) {
			_log.error("Could not register license key by email", e);
			throw new RuntimeException("Could not register license key by email", e);
		}
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException unchecked(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site and the cast is erased at runtime, so
		// the original throwable is thrown unchanged, checked or not. The method never returns;
		// its return type only lets callers write "throw unchecked(e)".
		throw (T) thrown;
	}
}
