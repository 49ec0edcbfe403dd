/*
 * Parses a server XML reply into a SecuredMessageStatus with a DOM parser and two XPath lookups
 * through the SDK environment's XPath helper. A reply that is not well-formed is logged and yields
 * null, while parser setup and XPath expression errors become unchecked exceptions.
 */
package app.sdk.lib.core.webservice.xml;

import app.core.SdkCore;
import app.sdk.lib.core.webservice.SecuredMessageStatus;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SecuredMessageParser {

	public SdkCore app = SdkCore.instance;

	public SecuredMessageStatus parseSecuredMessageStatus(String xmlData) throws IOException {
		try {
			SecuredMessageStatus result = new SecuredMessageStatus();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The features are set in turn, so once one is rejected the ones after it are not
			// applied.
			try {
				// keep external entities out of the server response
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException ignored) {
				// feature not supported by this parser implementation
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(xmlData)));

			// Each lookup reads the text of the value child of the field with the given id under
			// /data/resource; this id ends in an uppercase DB.
			result.securedMsgInDb = this.app.environment.xpath.evaluateInt("/data/resource/field[@id='securedMsgInDB']/value/text()", doc);

			result.expectedMsgIdInQueue = this.app.environment.xpath.evaluateInt("/data/resource/field[@id='expectedMsgIdInQueue']/value/text()", doc);

			return result;

		}

		catch (SAXException e) {
			// Malformed XML logs only the exception text and returns null, so callers must check
			// the result.
			this.app.logManager.defaultTarget.log(e.toString());
			return null;
		}

		catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}

		catch (XPathExpressionException e) {
			throw new RuntimeException(e);
		}
	}

}
