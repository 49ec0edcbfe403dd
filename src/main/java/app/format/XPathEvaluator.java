/*
 * Evaluates an XPath expression against a DOM node and returns the string result parsed as an
 * Integer. Each thread's XPath object is kept between calls.
 */
package app.format;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

public class XPathEvaluator {
    // one XPath per thread; the shared factory is used under a lock
    public final ThreadLocal<XPath> pathHolder;

    public static final XPathFactory XPATH_FACTORY = XPathFactory.newInstance();

    public XPathEvaluator() {
        pathHolder = new ThreadLocal<XPath>();
    }

    public Integer evaluateInt(String xpath, Node document) throws XPathExpressionException {
        XPath instance = pathHolder.get();

        if (instance == null) {
            synchronized (XPATH_FACTORY) {
                instance = XPATH_FACTORY.newXPath();
            }

            pathHolder.set(instance);
        }

        String nodeContent = (String) instance.evaluate(xpath, document, XPathConstants.STRING);

        // An empty result, such as for a missing node, yields null; non-numeric text throws
        // NumberFormatException.
        if (nodeContent.length() == 0) return null;

        return Integer.parseInt(nodeContent);
    }
}
