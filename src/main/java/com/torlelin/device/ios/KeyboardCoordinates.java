/*
 * Looks up on-screen key positions in a keyboard XML document that a lazily created singleton
 * loads once. init prefers keyboardCoordinate.xml in the current project's base directory and
 * otherwise parses the copy bundled on the classpath. findKeyPoint builds an XPath query from the
 * keyboard name, screen size, OS and key, then reads the first matching key's portrait or
 * landscape coordinate pair.
 */
package com.torlelin.device.ios;

import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.imagestudio.model.ProjectModel;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class KeyboardCoordinates {
    private static Logger _log = Logger.getLogger(KeyboardCoordinates.class);
    private static KeyboardCoordinates instance = null;

    /**
     * The first call creates the instance and runs init; if init throws, the instance stays
     * assigned with no document, and later findKeyPoint calls return null.
     */
    public static KeyboardCoordinates getInstance() {
        if(instance == null) {
            instance = new KeyboardCoordinates();
            instance.init();
        }
        return instance;
    }

    private KeyboardCoordinates() {

    }

    Document doc = null;

    public void init() {
        try {
            File userFile =
                    new File(ProjectModel.getInstance().getProject().getBaseDirectory(), "keyboardCoordinate.xml");
            if (userFile.exists()) {
                _log.info("Will use user keyboard file");
                FileInputStream fin = new FileInputStream(userFile);
                this.doc = FileUtils.parseXmlStream(fin,false);
                fin.close();
            } else
                this.doc = FileUtils.parseXmlStream(KeyboardCoordinates.class.getClassLoader()
                        .getResourceAsStream("com/torlelin/device/ios/keyboardCoordinate.xml"),false);
        } catch (Throwable th) {
            // propagate rethrows checked exceptions such as IOException without wrapping them.
            throw propagate(th);
        }
    }

    public Point findKeyPoint(String name, Dimension screenSize, String os, char key, boolean isPortrait ) {
        if(doc == null)
            return null;
        boolean isFirst = true;
        XPath xpath = XPathFactory.newInstance().newXPath();
        NodeList nodeList = null;

        StringBuffer exp = new StringBuffer();
        // Example: name alpha, 768x1024 portrait, no OS and key a give //keyboard[@name='alpha'
        // and @screenSize='768x1024']/key[@key='a'].
        exp.append("//keyboard[");

        if(name != null) {
            exp.append("@name=");
            exp.append(xpathLiteral(name));
            isFirst = false;
        }

        if(screenSize != null) {
            if(!isFirst)
                exp.append(" and ");
            exp.append("@screenSize='");
            // Portrait writes width x height and landscape swaps them, so Dimension(768, 1024)
            // becomes '768x1024' in portrait and '1024x768' in landscape.
            exp.append(Integer.toString(isPortrait?screenSize.width:screenSize.height));
            exp.append("x");
            exp.append(Integer.toString(isPortrait?screenSize.height:screenSize.width));
            exp.append("'");
            isFirst = false;
        }

        if(os != null) {
            if(!isFirst)
                exp.append(" and ");
            exp.append("@os=");
            exp.append(xpathLiteral(os));
            isFirst = false;
        }

        exp.append("]/key[@key=");
        exp.append(xpathLiteral(String.valueOf(key)));
        exp.append("]");

        String expression = exp.toString();

	      try {
		      nodeList = (NodeList) xpath.compile(expression).evaluate(doc, XPathConstants.NODESET);
	      } catch (XPathExpressionException e) {
		      throw new RuntimeException("Exception while compiling xpath '"+expression+"'", e);
	      }
	      if (nodeList != null && nodeList.getLength() > 0) {
            // Only the first match in document order is used; the chosen attribute must hold
            // 'x,y', e.g. '34,560' becomes Point(34, 560).
            Element e = (Element) nodeList.item(0);
            if(isPortrait)
                return new Point(Integer.parseInt(e.getAttribute("portrait").split(",")[0]), Integer.parseInt(e.getAttribute("portrait").split(",")[1]));
            else
                return new Point(Integer.parseInt(e.getAttribute("landscape").split(",")[0]), Integer.parseInt(e.getAttribute("landscape").split(",")[1]));
        } else {
            return null;
        }
    }

    // XPath 1.0 literals cannot escape quotes, so values holding both kinds are joined with concat()
    private static String xpathLiteral(String value) {
        if (value.indexOf('\'') < 0) {
            return "'" + value + "'";
        }
        if (value.indexOf('"') < 0) {
            return "\"" + value + "\"";
        }
        // Example: a'b"c splits into a and b"c, giving concat('a', "'", 'b"c'); the -1 limit keeps
        // empty pieces, so a trailing quote still yields a final ''.
        StringBuilder literal = new StringBuilder("concat(");
        String[] parts = value.split("'", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0)
                literal.append(", \"'\", ");
            literal.append('\'').append(parts[i]).append('\'');
        }
        return literal.append(')').toString();
    }

    public static void main(String... args) {
        // Manual check that prints the point for key a on a portrait 768x1024 alpha keyboard, or
        // null when none matches.
        System.out.println(getInstance().findKeyPoint("alpha",new Dimension(768, 1024), null, 'a', true));
    }

    // rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException propagate(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
