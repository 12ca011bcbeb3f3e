/*
 * Captures a node as XPath and runs XPath over a dump. The shared instance builds
 * UniqueXPathGenerator objects, with an ElementClassifier as attribute source when requested, and
 * getNodeText runs one and reports a failed generation. evaluateXPath normalizes the expression,
 * marks nodes on screen and renders startRoot to a DOM document. It then evaluates the expression
 * with cmd:matches resolved through MatchesFunctionResolver to a MatchesFunction.
 */
package com.torlelin.image.xpath;

import com.torlelin.device.IosDumpNode;
import com.torlelin.device.NodeCapture;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.deviceactions.analyzer.ElementClassifier;
import com.torlelin.utils.ReporterFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class XPathService implements NodeCapture {

	private static Logger _log = Logger.getLogger(XPathService.class);

	private static XPathService instance = new XPathService();

	public static XPathService getInstance() {
		return instance;
	}

	private XPathService() {
	}

	@Override
	public UniqueXPathGenerator captureNode(final UiNode node) {
		// A limit of -1 makes the generator fall back to the configured no-progress limit.
		return newGenerator(node, -1);
	}

	public UniqueXPathGenerator newGenerator(final UiNode node,
			int noProgressLimit) {
		return new UniqueXPathGenerator(node, noProgressLimit);
	}

	@Override
	public UniqueXPathGenerator captureNodeScaled(final UiNode node,
			int noProgressLimit, boolean componentTypeSupport) {

		// With component type support, an ElementClassifier supplies the attributes; otherwise
		// null selects the default attribute source.
		if (componentTypeSupport) {
			ElementClassifier classifier = new ElementClassifier(true);
			return new UniqueXPathGenerator(node, true, noProgressLimit,
					classifier);
		} else {
			return new UniqueXPathGenerator(node, true, noProgressLimit, null);
		}

	}

	@Override
	public String getNodeText(final UiNode node, boolean componentTypeSupport,
			boolean userAlerts) {
		UniqueXPathGenerator generator = captureNodeScaled(node, -1,
				componentTypeSupport);
		_log.warn(generator.getError());
		// An error alone does not alert the user: the expression is run again under the node's
		// first child, and the error is reported only when that does not return exactly this node.
		// An evaluation failure counts as no result.
		if (generator.getError() != null) {

			UiNode[] matches = null;

			try {
				UiNode dumRoot = node.getFirstChild();
				matches = evaluateXPath(generator.getXPath(), dumRoot, false,
						false);
			} catch (Exception e) {
			}

			if (matches == null || matches.length != 1 || matches[0] != node) {
				// A best count still at Integer.MAX_VALUE shows as 0 matches, and the duration is
				// printed in whole seconds, so 2500 ms shows as 2.
				int matchCount = generator.getMatchCount() == Integer.MAX_VALUE ? 0
						: generator.getMatchCount();
				String message = "An error occured during xpath generation process:\n"
						+ generator.getError().getLocalizedMessage()
						+ "\nGeneration process took "
						+ generator.getDuration()
						/ 1000
						+ " sec. and "
						+ generator.getIterations()
						+ " iterations.\n"
						+ matchCount
						+ " elements match the found xpath";
				_log.info(message);
				if (userAlerts) {
					ReporterFacade.reportError(message, "XPath Error");
				}

			}
		}
		// The generated xpath is returned even when the check above failed.
		return generator.getXPath();
	}

	public UiNode[] evaluateXPath(String xpath, UiNode startRoot,
			OptionsBuilder optionsBuilder) {
		// allow \n!!!
		xpath = xpath.replace("\\n", "\n");
		// Backslash-n in the text becomes a newline, and a leading xpath= or xpath:= in any letter
		// case is dropped.
		xpath = xpath.replaceFirst("(?i)^xpath[:]?=", "");

		XPathFactory xpFactory = XPathFactory.newInstance();
		XPath xpath1 = xpFactory.newXPath();

		QName matchQName = new QName("cmd", "matches");
		MatchesFunctionResolver functionResolver = new MatchesFunctionResolver(this,
				matchQName);
		SimpleNamespaceContext namespaceContext = new SimpleNamespaceContext(
				"cmd", matchQName.getNamespaceURI());
		xpath1.setNamespaceContext(namespaceContext);
		xpath1.setXPathFunctionResolver(functionResolver);
		Document document = null;
		try {
			// Unlike ElementFinder, the document is built from startRoot itself, after marking
			// nodes with the option bounds.
			IosDumpNode.markOnScreen(startRoot, optionsBuilder.getBounds());
			document = startRoot.toXml(optionsBuilder.isIncludeChildren());
		} catch (Exception e) {
			String errorMessage = "Fail to create document";
			_log.error(errorMessage, e);
			throw new InternalException(e, errorMessage,
					InternalException.INTERNAL_ERROR);
		}

		NodeList nodeList = null;
		try {
			XPathExpression compiledExp = xpath1.compile(xpath);
			nodeList = (NodeList) compiledExp.evaluate(document,
					XPathConstants.NODESET);
		} catch (XPathExpressionException e) {

			_log.error("Exception while compiling xpath '" + xpath + "'", e);
			throw new InternalException(e,
					"Exception while compiling xpath '" + xpath + "': "
							+ e.getCause().getMessage(),
					InternalException.USER_INPUT_ERROR);
		}
		List<UiNode> alwaysOnScreenElements = new ArrayList<UiNode>();
		for (int i = 0; i < nodeList.getLength(); i++) {
			// Results map back to UiNode through the DOM user data; unlike ElementFinder, nodes
			// flagged as ignored are kept.
			UiNode el = (UiNode) nodeList.item(i).getUserData("experitest");
			alwaysOnScreenElements.add(el);
		}

		UiNode[] elementsArray = alwaysOnScreenElements.toArray(new UiNode[0]);

		// With skipHidden set, results are sorted with ElementComparator: nodes without visible
		// bounds first, then by top edge, left edge and area.
		if (optionsBuilder.isSkipHidden()) {
			// Sort - process elements in order
			Arrays.sort(elementsArray, new ElementComparator(this));
		}
		return elementsArray;
	}

	public UiNode[] evaluateXPath(String xpath, UiNode root,
			boolean includeChild, boolean skipHidden) {
		return evaluateXPath(xpath, root, OptionsFactory.withVisible(
				includeChild).setSkipHidden(skipHidden));
	}

}
