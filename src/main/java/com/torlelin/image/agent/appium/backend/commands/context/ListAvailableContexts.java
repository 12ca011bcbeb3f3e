/*
 * Works out the available contexts by requesting three visual dumps in turn: non-instrumented,
 * native and web. A context is added for each dump that succeeds and passes its check, and any
 * exception from a dump just leaves that context out. The native dump counts only if it differs
 * from the non-instrumented one, and the web dump only if it parses as XML containing an html
 * element. The resulting Appium names are then extended with "CHROMIUM" or "SAFARI" when the
 * session's browser flags request a browser.
 */
package com.torlelin.image.agent.appium.backend.commands.context;

import com.torlelin.image.agent.appium.backend.session2.BrowserFlags;
import com.torlelin.image.agent.appium.backend.session2.CapabilityReader;
import com.torlelin.image.agent.appium.backend.context.AppType;
import com.torlelin.image.agent.appium.backend.commands.AbstractCommand;

import java.io.StringReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ListAvailableContexts extends AbstractCommand {

  @Override
  protected void doExecute() {
    // A set, so no type is listed twice; its iteration order, and with it the order of the result,
    // is not fixed.
    Set<AppType> contexts = new HashSet<>();
    String ninDump = null;
    try {
      ninDump = controller.getVisualDump("Non-Instrumented").get("text").toString();
      if (ninDump != null) {
        contexts.add(AppType.NATIVE_NON_INSTRUMENTED);
      }
    } catch (Exception ignored) {
    }

    try {
      String nativeDump = controller.getVisualDump("Native").get("text").toString();
      // If the non-instrumented dump failed, ninDump stays null and any native dump is accepted;
      // when both dumps are identical, only the non-instrumented context is listed.
      if (nativeDump != null && !nativeDump.equals(ninDump)) {
        contexts.add(AppType.NATIVE_INSTRUMENTED);
      }
    } catch (Exception ignored) {
    }

    try {
      String webDump = (String) controller.getVisualDump("Web").get("text");
      if (isHtmlDocument(webDump)) {
        // Page contained HTML. It is probably really a web page
        contexts.add(AppType.WEB);
      }
    } catch (Exception ignored) {
    }

    List<String> availableContexts = contexts.stream().map(c -> c.appiumName).collect(Collectors.toList());

    // Check the browser flags to see if a web browser was requested, and add it to the array
    BrowserFlags browserFlags = session.transform(CapabilityReader::getBrowserFlags);
    if (browserFlags.isChromeBrowser) {
      availableContexts.add("CHROMIUM");
    }
    else if (browserFlags.isSafariBrowser) {
      availableContexts.add("SAFARI");
    }

    setResult(availableContexts);
  }

  /**
   * Parses the string as XML rather than lenient HTML, so markup that is not well formed fails, is
   * logged and yields false; the XPath match is case-sensitive, so only elements named exactly
   * html count.
   */
  private static boolean isHtmlDocument(String s) {
    try {
      if (s == null) {
        return false;
      }
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities or DTDs referenced by the dump
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setExpandEntityReferences(false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      InputSource is = new InputSource();
      is.setCharacterStream(new StringReader(s));

      Document doc = builder.parse(is);
      NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().compile("//html").evaluate(doc, XPathConstants.NODESET);
      return nodes.getLength() > 0;
    }
    catch (Exception e) {
      _log.error(e + "", e);
      return false;
    }
  }
}
