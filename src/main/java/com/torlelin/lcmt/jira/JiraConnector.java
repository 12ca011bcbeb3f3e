/*
 * Connects the tool framework to a JIRA server through the REST client, creates issues from flat
 * property maps and caches fetched resources. doConnect builds the client, loads the create-issue
 * metadata under a session key of URL and user name, and starts IconCacheThread to preload icons.
 * updateOrCreateEntity turns field.* properties into issue fields, submits them through
 * IssueCreator and reads the outcome that IssueCreateCallback writes into a shared results array.
 * One map, guarded by the connector's monitor, holds images keyed by URI and metadata keyed by the
 * session key.
 */
package com.torlelin.lcmt.jira;

import com.atlassian.jira.rest.client.GetCreateIssueMetadataOptions;
import com.atlassian.jira.rest.client.GetCreateIssueMetadataOptionsBuilder;
import com.atlassian.jira.rest.client.NullProgressMonitor;
import com.atlassian.jira.rest.client.auth.BasicHttpAuthenticationHandler;
import com.atlassian.jira.rest.client.domain.CimProject;
import com.atlassian.jira.rest.client.domain.IssueFieldId;
import com.torlelin.image.agent.InternalException;
import com.torlelin.imagecache.SvgImageLoader;
import com.torlelin.lcmt.connect.ConnectionParams;
import com.torlelin.lcmt.connect.ConnectionState;
import com.torlelin.lcmt.connect.SslSetup;
import com.torlelin.lcmt.connect.ui.LoginController;
import com.torlelin.lcmt.tools.ToolBase;
import com.torlelin.lcmt.ui.dialogs.LoginRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.File;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.ws.rs.core.MediaType;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class JiraConnector extends ToolBase {

  /**
   * Null before connecting, after a failed connect and after doDisconnect; getConnectionState
   * relies on that.
   */
  JerseyJiraRestClient client;
  static final Logger log = Logger.getLogger(JiraConnector.class);

  /**
   * Accessed only inside synchronized(this) blocks, since IconCacheThread fills it while other
   * callers read it.
   */
  private final Map<Object, Object> resourceCache = new HashMap<>();
  private IssueCreator issueHelper;
  /**
   * Built as URL + ":" + user name, e.g. URL U and user admin give "U:admin"; loadResource treats
   * this exact string as the metadata key.
   */
  private String sessionKey;

  @Override
  public String getToolName() {
    return "JIRA";
  }

  @Override
  public String getVendorName() {
    return "Atlassian";
  }

  @Override
  public LoginController getSecondaryLoginController(LoginRequest lr) {
    return null;
  }

  @SneakyThrows
  @Override
  public void doConnect(ConnectionParams params) {

    try {
      // This is a substring test, so any URL containing "https" installs the SSL defaults before
      // the client is built.
      if (params.getUrl().contains("https")) {
        SslSetup.installDefaults();
      }
      client = new JerseyJiraRestClient(new URI(params.getUrl()), new BasicHttpAuthenticationHandler(params.getUserName(), params.getPassword()));
      GetCreateIssueMetadataOptions options = new GetCreateIssueMetadataOptionsBuilder().withExpandedIssueTypesFields().build();

      this.sessionKey = params.getUrl() + ":" + params.getUserName();
      log.debug("JIRA: Current session is: " + sessionKey);
      // The metadata is fetched synchronously through loadResource's session-key branch, so server
      // or login errors surface here; only the icon preloading runs in the background.
      final Iterable<CimProject> projects = getCachedResource(sessionKey);
      new IconCacheThread(this, projects).start();
    } catch (Exception e) {
      // Drops any metadata cached for this session and clears client, so the connector reports
      // IDLE before the exception is rethrown.
      synchronized (this) {
        resourceCache.remove(sessionKey);
      }
      log.error("JIRA: Connection error ", e);
      client = null;
      throw e;
    }
    createIssueHelper();
  }

  @Override
  public void doDisconnect() {
    synchronized (this) {
      // Only the session's metadata is evicted; cached images stay under their URIs.
      resourceCache.remove(sessionKey);
    }
    client = null;
  }

  @SneakyThrows
  @Override
  public String updateOrCreateEntity(Map<String, String> properties, String reportDir) {
    String operation = properties.get("operation");
    if (operation == null) {
      throw new Exception("operation property must be specified.");
    }
    if (!operation.equals("create_issue")) {
      log.error(getToolName() + ": Currently only 'create_issue' operation is supported for this tool.");
      throw new Exception("Currently only 'create_issue' operation is supported for this tool.");
    }
    log.info(getToolName() + ": Creating issue...");
    final String[] results = new String[2];
    final IssueCreator creator = new IssueCreator(client.getIssueClient());
    // Each key starting with "field." becomes an issue field without the prefix, e.g.
    // field.summary=Crash sets summary to "Crash".
    for (Object entry : properties.entrySet()) {
      if (((Map.Entry) entry).getKey().toString().startsWith("field.")) {
        String field = ((Map.Entry) entry).getKey().toString().substring("field.".length());
        String value = ((Map.Entry) entry).getValue().toString();
        creator.setFieldValue(field, value);
        log.info(getToolName() + ": Set " + field + ": \"" + value + "\"");
      }
    }

    File pdfReport = new File(reportDir, "index.pdf");
    // The report is required unless include.report is exactly "false"; the added report.path entry
    // tells IssueCreateCallback to attach it, so properties must be mutable.
    if (!"false".equals(properties.get("include.report"))) {
      if (!pdfReport.isFile()) {
        String error;
        log.error(getToolName() + ": " + (error = "Could not find index.pdf file. You must use PDF reporter to attach it to external tool."));
        throw new Exception(error);
      }
      properties.put("report.path", pdfReport.getAbsolutePath());
    }

    final String project, issueType;
    // Project and issue type come from keys named by the IssueFieldId ids, without the field.
    // prefix, and both must be non-empty.
    if (StringUtils.isEmpty(project = properties.get(IssueFieldId.PROJECT_FIELD.id)) ||
            StringUtils.isEmpty(issueType = properties.get(IssueFieldId.ISSUE_TYPE_FIELD.id))) {
      throw new IllegalArgumentException(IssueFieldId.PROJECT_FIELD.id + " or " + IssueFieldId.ISSUE_TYPE_FIELD.id + " properties are missing.");
    }
    log.info(getToolName() + ": Submitting issue of type " + issueType + " to project " + project + "...");

    creator.createIssueByKey(project, issueType,
            new IssueCreateCallback(this, properties, pdfReport, results));
    // The callback sets results[0] only on full success; otherwise results[1] carries the message,
    // which stays null if nothing wrote it.
    if (results[0] != null) {
      return results[0];
    } else {
      throw new InternalException(null, results[1], InternalException.OPERATION_FAILURE);
    }
  }

  @Override
  public ConnectionState getConnectionState() {
    return client != null ? ConnectionState.CONNECTED : ConnectionState.IDLE;
  }

  public JerseyJiraRestClient getJiraClient() {
    return client;
  }

  public IssueCreator getIssueHelper() {
    return issueHelper;
  }

  public void createIssueHelper() {
    this.issueHelper = new IssueCreator(client.getIssueClient());
  }

  /**
   * Returns the cached resource for the given key, loading and caching it first if it is not cached yet.
   */
  @SuppressWarnings("unchecked")
  public <T> T getCachedResource(Object uri) {
    // The lookup holds the lock but the load does not, so two threads missing the same key may
    // both load it and the later put wins. A null result is not cached and is retried on the next
    // call.
    Object ret;
    synchronized (this) {
      ret = resourceCache.get(uri);
    }
    if (ret == null) {
      ret = loadResource(uri);
      log.debug("Resource: " + uri + " successfully cached");
    }
    return (T) ret;
  }


  @SneakyThrows
  private Object loadResource(Object uri) {
    Object ret = null;

    if (uri instanceof URI) {
      URI url = (URI) uri;

      WebResource resource = getJiraClient().getClient().resource(url);

      ClientResponse response = resource.get(ClientResponse.class);
      // The response is closed whatever its type, so its connection goes back to the pool.
      try {
        MediaType mediaType = response.getType();
        // Only image types produce a value: SVG goes through SvgImageLoader and the listed raster
        // subtypes through ImageIO. For example, image/jpeg matches neither and yields null.
        switch(mediaType.getType()) {
          case "image":
            if (mediaType.getSubtype().contains("svg")) {
              StringWriter writer = new StringWriter();
              IOUtils.copy(response.getEntityInputStream(), writer, Charset.defaultCharset());
              ret = SvgImageLoader.loadSvgString(writer.toString(), null);
            } else if (mediaType.getSubtype().matches("png|x-png|vnd.wap.wbmp|gif|bmp")) {
              ret = ImageIO.read(response.getEntityInputStream());
            }
            break;
        }
      } finally {
        response.close();
      }
    } else if (sessionKey.equals(uri)) {
      GetCreateIssueMetadataOptions options = new GetCreateIssueMetadataOptionsBuilder().withExpandedIssueTypesFields().build();
      ret = client.getIssueClient().getCreateIssueMetadata(options, new NullProgressMonitor());
    }

    if (ret != null) {
      synchronized (this) {
        resourceCache.put(uri, ret);
      }
    }
    return ret;
  }


  public String getSessionKey() {
    return sessionKey;

  }
}
