package org.dorvitor.layer0.util;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Stand-in for the kernel's rule checker: rules are pairs of an XPath and a message key. */
public class FastSchematron {

    /** The message key and XPath of each rule that selects any node. */
    public static PairList validate(Element aElement, PairList aRules) throws Exception {
        XPath xpath = XPathFactory.newInstance().newXPath();
        PairList result = new PairList(aRules.size());
        for (int i = 0; i < aRules.size(); i++) {
            String rule = (String)aRules.getValue1(i);
            NodeList nodes = (NodeList)xpath.evaluate(rule, aElement, XPathConstants.NODESET);
            if (nodes.getLength() > 0) {
                result.put(aRules.getValue2(i), rule);
            }
        }
        return result;
    }

    /** The text of each message key, one a line. */
    public static String formatValidationError(PairList aErrors, INKFRequestContext aContext) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < aErrors.size(); i++) {
            sb.append(aContext.formatMessage((String)aErrors.getValue1(i), null));
            sb.append('\n');
        }
        return sb.toString();
    }
}
