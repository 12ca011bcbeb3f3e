/*
 * Talks to an ALM REST server through Spring's RestTemplate. login signs in in two steps, first
 * collecting an LWSSO cookie and then a QCSession cookie, and later requests send both cookies in
 * a shared header set. Domain and project are only names stored locally and spliced into the run
 * URLs, so loginDomain and loginProject must come before getAvailableRuns, attachToRun and
 * updateField. Data requests go through exchangeWithRestServer, which signs in again and retries
 * once on a 401, and turns any non-2xx outcome into a QCRestClientException. connect sets the
 * connected flag that attach, fetch and updateField check.
 */
package com.torlelin.lcmt.qcrest;

import com.torlelin.lcmt.connect.AuthenticationException;
import com.torlelin.lcmt.connect.ConnectionParams;
import com.torlelin.lcmt.connect.SslSetup;
import com.torlelin.lcmt.testtool.EntityQuery;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Keeps host, port and credentials after login so that a 401 during any request can sign in again
 * with the same values.
 */
public class QCRestClient {
    /** Run fields the studio reads and updates, by their names in the server. */
    public enum Fields {
        /**
         * The constructor strings are the field names the server uses, and toString returns them,
         * so callers use these constants as keys into an Entity's field map.
         */
        STATUS_FIELD("status"), COMMENTS_FIELD("comments");

        private final String name;

        Fields(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static final String TOOL_NAME = "HP Application Lifecycle Management";
    private static final Logger log = Logger.getLogger(QCRestClient.class);

    /**
     * Replaced on each login by a fresh template, built on an SSL-configured HttpClient when the
     * host names https; disconnect sets it to null until the next login.
     */
    private RestTemplate restTemplate = new RestTemplate();
    private String host;
    private int port;
    private String user;
    private String pass;

    private String currentDomainName;
    private String currentProjectName;

    private String lwssoCookie;
    private String qcsessionCookie;

    /**
     * Built once per login from both cookies and reused by the domain, project and run requests;
     * null until the first login.
     */
    private HttpHeaders headersWithSessionAndLWSSOCookies = null;

    private boolean connected = false;

    public String getToolName() {
       return TOOL_NAME;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPass() {
        return pass;
    }

    @SneakyThrows
    public void login(String host, int port, String user, String pass) {
        restTemplate = new RestTemplate();
        this.host = host;
        this.port = port;
        this.user = user;
        this.pass = pass;
        // This is a substring test on the lower-cased host, so the host is expected to carry its
        // scheme; the host is also the URL prefix below, joined with ':' and the port before each
        // path.
        if (host.toLowerCase().contains("https")) {
            try {
                final CloseableHttpClient httpClient = HttpClients.custom()
                        .setSSLSocketFactory(new SSLConnectionSocketFactory(SslSetup.createSslContext("SSL")))
                        .build();
                restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory(httpClient));
            } catch (Exception e) {
                // An SSL setup failure is only logged, and the plain RestTemplate created above is
                // used for the requests that follow.
                log.error("Error setting sslContext", e);
            }
        }

        //1. go to http://server:port/qcbin/authentication-point/authenticate
        ResponseEntity<byte[]> step1Response;
        HttpEntity<String> step1Request;
        try {
            // The first request carries only HTTP Basic credentials; any failure here, including
            // an error status that RestTemplate raises as an exception, becomes an
            // AuthenticationException.
            step1Request = new HttpEntity<>(null, createAuthorizationHeader(user, pass));
            step1Response = restTemplate.exchange(host + ':' + port + "/qcbin/authentication-point/authenticate", HttpMethod.GET, step1Request, byte[].class);
        } catch (Exception e) {
            throw new AuthenticationException("Authentication to qcbin/authentication-point failed", e);
        }
        // Keeps the whole "LWSSO_COOKIE_KEY=value" pair, which step two sends back as its only
        // cookie.
        lwssoCookie = extractCookieFromHeaders(step1Response.getHeaders(), "LWSSO_COOKIE_KEY");
        // 2. go to http://server:port/qcbin/rest/site-session
        ResponseEntity<byte[]> step2Response;
        HttpEntity<String> step2Request;
        try {
            step2Request = new HttpEntity<>(null, createCookiesHeader(new LinkedList<>(Arrays.asList(lwssoCookie))));
            step2Response = restTemplate.exchange(host + ':' + port + "/qcbin/rest/site-session", HttpMethod.POST, step2Request, byte[].class);
        } catch (Exception e) {
            throw new AuthenticationException("Authentication to qcbin/rest/site-session failed", e);
        }
        // The site-session request is sent with the cookie from step one, so the two requests must
        // run in this order; its response supplies the QCSession pair.
        qcsessionCookie = extractCookieFromHeaders(step2Response.getHeaders(), "QCSession");

        // Session and LWSSO cookies, used by all other REST operations
        headersWithSessionAndLWSSOCookies = createCookiesHeader();

    }

    //#################### Domains #######################

    public DomainsContainer getAvailableDomains() {
        // Needs only a completed login, not a selected domain or project.
        HttpEntity<String> httpRequest = new HttpEntity<>(null, headersWithSessionAndLWSSOCookies);
        return (DomainsContainer) exchangeWithRestServer(host + ':' + port + "/qcbin/rest/domains", HttpMethod.GET, httpRequest, DomainsContainer.class).getBody();
    }

    public void loginDomain(String domain) {
        // Only records the name; no request is made here, and the run URLs read it later.
        currentDomainName = domain;
    }

    public String getCurrentDomainName() {
        return currentDomainName;
    }

    public void logoutDomain() {
        currentDomainName = null;
    }

    //#################### Projects #######################

    public void loginProject(String project) {
        // As with domains, this is a local name used when building run URLs, with no server call.
        currentProjectName = project;
    }

    public ProjectsContainer getAvailableProjects(String domain) {
        HttpEntity<String> httpRequest = new HttpEntity<>(null, headersWithSessionAndLWSSOCookies);
        // The domain string goes into the path as given, without URL encoding.
        return (ProjectsContainer) exchangeWithRestServer(host + ':' + port + "/qcbin/rest/domains/" + domain + "/projects/", HttpMethod.GET, httpRequest, ProjectsContainer.class).getBody();
    }

    private ResponseEntity exchangeWithRestServer(String url, HttpMethod get, HttpEntity<?> httpRequest, Class responseType) {
        return exchangeWithRestServer(url, get, httpRequest, responseType, null);
    }

    /**
     * Makes one attempt, then at most one sign-in and retry. A 401 can arrive either as a returned
     * response or as an HttpClientErrorException, and both trigger the retry. Any other throwable
     * from the first attempt is wrapped at once. A client error other than 401 leaves response
     * null and is rethrown wrapped below. A response outside 200–299 is thrown with the response
     * attached, so callers only ever receive 2xx results.
     */
    @SneakyThrows
    private ResponseEntity exchangeWithRestServer(String url, HttpMethod get, HttpEntity<?> httpRequest, Class responseType, MediaType produces) {
        HttpClientErrorException httpException = null;
        ResponseEntity response = null;
        try {
            response = restTemplate.exchange(url, get, httpRequest, responseType);
        } catch ( final HttpClientErrorException ex){
            httpException = ex;
        } catch (final Throwable t){
            throw new QCRestClientException(t);
        }

        if ((response != null && response.getStatusCode().value() == HttpStatus.UNAUTHORIZED.value()) ||
                (httpException != null && httpException.getStatusCode().value() == HttpStatus.UNAUTHORIZED.value())) {

            // login replaces restTemplate and the shared cookie headers, so the retry uses the new
            // template and cookies; a failure in login or in the retry ends the call with a
            // QCRestClientException.
            try {
                // Login and retry
                login(getHost(), getPort(), getUser(), getPass());
                // The retry resends the original body and headers, with the Cookie header replaced
                // by the fresh session cookies.
                HttpHeaders retryHeaders = new HttpHeaders();
                retryHeaders.putAll(httpRequest.getHeaders());
                retryHeaders.put("Cookie", headersWithSessionAndLWSSOCookies.get("Cookie"));
                httpRequest = new HttpEntity<Object>(httpRequest.getBody(), retryHeaders);
                response = restTemplate.exchange(url, get, httpRequest, responseType);
            }catch (final Throwable ex){
                throw new QCRestClientException(ex);
            }
        }

        // Reached only when the first attempt threw a client error other than 401, so that
        // exception becomes the cause.
        if (response == null) {
            throw new QCRestClientException(httpException);
        }

        // For example, a 201 passes, while a 302 returned as a response is thrown here.
        if (response.getStatusCode().value() < 200 || response.getStatusCode().value() >= 300) {
            throw new QCRestClientException("REST Request has failed. The response is attached in this exception." , response);
        }
        return response;
    }

    public String getCurrentProjectName() {
        return currentProjectName;
    }

    public void logoutProject() {
        currentProjectName = null;
    }

    public List<Entity> getAvailableRuns() {
        // Uses the shared cookie headers; processRawEntities flattens the raw response into Entity
        // maps.
        HttpEntity<String> httpRequest = new HttpEntity<>(null, headersWithSessionAndLWSSOCookies);
        RawEntities runs = (RawEntities) exchangeWithRestServer(host +':'+ port + "/qcbin/rest/domains/" + currentDomainName + "/projects/" +
                currentProjectName + "/runs", HttpMethod.GET, httpRequest, RawEntities.class).getBody();

        return processRawEntities(runs);
    }

    /**
     * Sends the file's raw bytes as the request body to the run's attachments collection, with the
     * file name in a Slug header. Read errors are wrapped in QCRestClientException. Because
     * exchangeWithRestServer throws on any non-2xx status, a completed call returns true.
     */
    @SneakyThrows
    public boolean attachToRun(String runId, String attachmentFilePath) {
        // get attachment from file path
        Path attachmentPath = Paths.get(attachmentFilePath);
        // A new header set is built rather than the shared one, so adding Slug does not carry over
        // into other requests.
        HttpHeaders httpHeaders = createCookiesHeader();
        httpHeaders.add("Slug", attachmentPath.getFileName().toString());
        byte[] attachmentBytes = null;
        try{
            attachmentBytes = Files.readAllBytes(attachmentPath);
        }catch (final Exception e){
            throw new QCRestClientException(e);
        }

        HttpEntity<byte[]> httpRequest = new HttpEntity<>(attachmentBytes, httpHeaders);
        ResponseEntity response = exchangeWithRestServer(host +':'+ port + "/qcbin/rest/domains/" + currentDomainName + "/projects/" +
                 currentProjectName + "/runs/" + runId + "/attachments", HttpMethod.POST, httpRequest,  byte[].class);
        return response.getStatusCode().value() >= 200 && response.getStatusCode().value() < 300;
    }

////////////////////////// Private Utilities Area ///////////////////////////

    private HttpHeaders createAuthorizationHeader(String user, String pwd) {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Authorization", createAuthorizationHeaderValue(user, pwd) );
        return headers;
    }

    /**
     * Joins user and password with a colon, Base64-encodes the US-ASCII bytes and prefixes "Basic
     * ": for user "a" and password "b" the value is "Basic YTpi". Characters outside US-ASCII
     * become '?' before encoding.
     */
    private String createAuthorizationHeaderValue(String user, String pwd) {
        final String toEncode = user + ':' + pwd;
        final byte[] encoded = Base64.encodeBase64(toEncode.getBytes(Charset.forName("US-ASCII")));
        return "Basic " + new String(encoded);
    }

    private HttpHeaders createCookiesHeader() {
        // Cookie order is LWSSO first, then QCSession.
        return createCookiesHeader(new LinkedList<>(Arrays.asList(lwssoCookie, qcsessionCookie)));
    }

    /**
     * Joins the pairs with "; " into one Cookie header, so ["LWSSO_COOKIE_KEY=x", "QCSession=y"]
     * gives "LWSSO_COOKIE_KEY=x; QCSession=y". The result is an anonymous HttpHeaders subclass
     * that adds the header in its initializer.
     */
    private HttpHeaders createCookiesHeader(final List<String> cookies) {
        return new HttpHeaders(){{
           add("Cookie", String.join("; ", cookies));
        }};
    }

    /**
     * Returns the first name=value segment, across all Set-Cookie headers, that starts with the
     * given name, or null when none does. Splitting on semicolons and the spaces around them drops
     * the attributes: "QCSession=abc; Path=/; HttpOnly" yields "QCSession=abc". The match is a
     * prefix test, so a cookie whose name merely begins with the given name also matches.
     */
    private String extractCookieFromHeaders(MultiValueMap<String, String> httpResponseHeadersMap, String name) {
        List<String> setCookieHeadersList = httpResponseHeadersMap.get("Set-Cookie");
        for (String setCookie : setCookieHeadersList) {
            List<String> cookieNameValsAttrs = Arrays.asList(setCookie.split("\\s*;\\s*"));
            for (String cookie : cookieNameValsAttrs) {
                if (cookie.startsWith(name)) {
                    return cookie;
                }
            }
        }
        return null;
    }

    /**
     * Flattens each raw entity into an Entity keyed by field name. A field with several values
     * adds each one in order, and a field with no values adds nothing. Entities keep the server's
     * order.
     */
    private List<Entity> processRawEntities(RawEntities runEntities) {
        List<Entity> enitties = new LinkedList<>();
        for (RawEntity re : runEntities.getEntity()) {
            Entity processedEntity = new Entity();
            for (RawEntity.Fields.Field f : re.getFields().getField()) {
                for (RawEntity.Fields.Field.Value value : f.getValue())
                    processedEntity.addValue(f.getName(), value.getValue());
            }
            enitties.add(processedEntity);
        }
        return enitties;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Throws if already connected. A failed login propagates before the flag is set, so connect
     * can be tried again.
     */
    public void connect(ConnectionParams connectionParams) {
        if (connected) {
            throw new IllegalStateException("Already Connected");
        }

        login(connectionParams.getHost(), connectionParams.getPort(), connectionParams.getUserName(), connectionParams.getPassword());


        connected = true;
    }

    public void disconnect() {
        if (!connected) {
            throw new IllegalStateException("Not Connected");
        }
        // Clears the template and cookies; a later connect rebuilds all of them through login.
        restTemplate = null;
        lwssoCookie = null;
        qcsessionCookie = null;

        connected = false;
    }

    public boolean attach(Entity entity, File file) {
        if (!connected) {
            throw new IllegalStateException("Not Connected");
        }

        // The run id is the first value of the entity's "id" field.
        String runId = entity.getFields().get("id").get(0);

        return attachToRun(runId, file.getAbsolutePath());
    }

    public List<Entity> fetch(EntityQuery entityQuery) {
        if (!connected) {
            throw new IllegalStateException("Not Connected");
        }
        // returns all Runs
        return getAvailableRuns();
    }

    /**
     * Delegates with the entity's first "id" value; the connected check happens in the overload.
     */
    public void updateField(Entity entityId, String fieldName, String fieldValue) {
        String runId = entityId.getFields().get("id").get(0);
        updateField(runId, fieldName, fieldValue);
    }

    public void updateField(String runId, String fieldName, String fieldValue) {
        if (!connected) {
            throw new IllegalStateException("Not Connected");
        }

        // Builds an XML run entity holding only the one field, with name and value escaped so that
        // quotes or angle brackets cannot break the document; it is sent with PUT to the run's
        // URL.
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>" +   " \n" +
                "<Entity Type=\"run\">" +
                "\n<Fields>" +
                "\n<Field Name=\"" + escapeXml(fieldName) + "\">" +
                "\n<Value>" + escapeXml(fieldValue) +"</Value> " +
                "\n</Field>" +
                "\n</Fields>" +
                "\n</Entity>" + "\n";
        // Sets the XML content type on the shared header object, which is the one sent with this
        // request.
        headersWithSessionAndLWSSOCookies.setContentType(MediaType.APPLICATION_XML);
        HttpEntity<String> httpRequest = new HttpEntity<String>(body, headersWithSessionAndLWSSOCookies);
        exchangeWithRestServer(host + ':' + port + "/qcbin/rest/domains/" + currentDomainName + "/projects/" +
                currentProjectName + "/runs/" + runId, HttpMethod.PUT, httpRequest, String.class, MediaType.APPLICATION_XML);
    }

    // Escapes text for use in XML element content and attribute values
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        // Ampersands are replaced first so that those added by the later replacements are not
        // escaped again: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}
