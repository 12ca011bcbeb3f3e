/*
 * Converts between DOM Documents and text, and rewrites search queries. serializeDocument uses the
 * document's own Load and Save serializer, while documentToString uses a JAXP Transformer that
 * indents and writes an XML declaration. The two parsers differ only in taking a stream or a file
 * path; both turn off external entities and wrap any failure in RuntimeException.
 * normalizeSearchQuery lowercases a query except for quoted values, which it lowercases only after
 * a name containing @serialnumber or @os.
 */
package com.torlelin.utils;

import com.torlelin.image.agent.InternalException;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/**
 * XML文件处理工具类
 */
abstract public class XMLUtils {
    /**
     * 将文档序列化为字符串
     *
     * @param doc 文档
     * @return 文档的字符串表示
     */
    public static String serializeDocument(Document doc) {
        if (doc == null) {
            throw new InternalException(null, "null document",
                    InternalException.INTERNAL_ERROR);
        }
        // The cast relies on the DOM implementation supporting Load and Save; if it does not, the
        // cast throws ClassCastException.
        DOMImplementationLS domImplLS = (DOMImplementationLS) doc
                .getImplementation();
        LSSerializer serializer = domImplLS.createLSSerializer();
        return serializer.writeToString(doc);
    }
    
    public static String documentToString(Document doc) {
        StringWriter sw = new StringWriter();
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = null;
        try {
            transformer = tf.newTransformer();
            // The declaration is kept and names UTF-8, although the output goes to a StringWriter
            // rather than to bytes.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

            transformer.transform(new DOMSource(doc), new StreamResult(sw));
        } catch (Exception ex) {
            throw new InternalException(ex, "Failed to convert document to text",
                    InternalException.INTERNAL_ERROR);
        }
        return sw.toString();
    }

    /**
     * Parses document using DOM parser
     *
     * @param stream     - stream to parse
     * @param isValidate - whether to validate document against DTD or not
     * @return - parsed document
     */
    public static Document parseDocumentStream(InputStream stream,
                                               boolean isValidate) {
        try {
            DocumentBuilderFactory doc = DocumentBuilderFactory.newInstance();
            doc.setValidating(isValidate);
            // do not resolve external entities
            doc.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // setFeature throws if the parser does not recognise a feature, so with such a parser
            // this method fails instead of parsing.
            doc.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = doc.newDocumentBuilder();
            return builder.parse(stream);
        } catch (Exception e) {
            // Checked parse and configuration errors surface unchecked, with the original
            // exception as the cause.
            throw new RuntimeException(e);
        }
    }

    public static Document parseDocumentFile(String filename, boolean isValidate) {
        try {
            DocumentBuilderFactory doc = DocumentBuilderFactory.newInstance();
            doc.setValidating(isValidate);
            // do not resolve external entities
            doc.setFeature("http://xml.org/sax/features/external-general-entities", false);
            doc.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = doc.newDocumentBuilder();
            return builder.parse(new File(filename));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String normalizeSearchQuery(String query) {
        // Zero while scanning outside quotes and one inside; it flips at each quote found.
        int indexOfQuote = 0;
        int startIndex = 0;
        int isLowerCase = 1;
        StringBuilder finalStr = new StringBuilder();
        // Each escaped quote becomes two, so it flips the inside/outside state twice and leaves
        // its parity unchanged; the return line undoes the doubling.
        String safeQuery = query.replace("\\'", "\\'\\'");
        int nextQuoteIndex = safeQuery.indexOf('\'');
        while (nextQuoteIndex != -1) {
            // After the first pass, each segment begins at the quote that ended the previous one,
            // so a quoted segment starts with its opening quote.
            String strPart = safeQuery.substring(startIndex, nextQuoteIndex);
            if (indexOfQuote != 0) {
                // inside a quoted value
                if (isLowerCase == 0) {
                    strPart = strPart.toLowerCase();
                    // Reset here, so only the one value that follows a matched name is lowercased.
                    isLowerCase = 1;
                }
            } else {
                // Any name containing "@os" matches, so the value in "@osVersion='N'" is
                // lowercased as well.
                if (strPart.toLowerCase().contains("@serialnumber")
                        || strPart.toLowerCase().contains("@os")) {
                    // Zero means the next quoted value is lowercased; one means it keeps its case.
                    isLowerCase = 0; //this is serialnumber or os
                }
                // Names, operators and any other text outside quotes are always lowercased.
                strPart = strPart.toLowerCase();
            }
            finalStr.append(strPart);
            startIndex = nextQuoteIndex;
            nextQuoteIndex = safeQuery.indexOf('\'', startIndex + 1);
            indexOfQuote =indexOfQuote == 0 ? 1 : 0;
        }
        // Text from the last quote onward, or the whole query when it has no quote, is lowercased.
        finalStr.append(safeQuery.substring(startIndex, safeQuery.length()).toLowerCase());
        return finalStr.toString().replace("\\'\\'", "\\'");
    }

    /**
     * Prints sample normalizations covering matched and unmatched names, mixed-case names and
     * several conditions in one query.
     */
    public static void main(String[] args) {
        System.out.println(normalizeSearchQuery("@serialnumber='ABC'"));
        System.out.println(normalizeSearchQuery("@serialnumber='abc'"));
        System.out.println(normalizeSearchQuery("@devicename='ABC'"));
        System.out.println(normalizeSearchQuery("@os='ABC'"));
        System.out.println(normalizeSearchQuery("@serialnumber='ABC' and @SERIALNUMBER='ABC' and @jmjty='ABC'"));
        System.out.println(normalizeSearchQuery("@serialnumber='ABC' and @SERIALNUMBER='ABC' and @os='ABC' and @OS='abc' and @osVersion='N' and audioLine='xYz'"));
    }
}
