package org.dorvitor.layer0.representation.impl;

import javax.xml.parsers.DocumentBuilderFactory;

import org.dorvitor.layer0.representation.IHDSNode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Stand-in for the kernel's converter between tree nodes and DOM documents. */
public class HDSFactory {

    /** The node becomes the document element, its children child elements, a value their text. */
    public static Document toDOM(IHDSNode aNode) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.appendChild(toElement((HDSNode)aNode, doc));
        return doc;
    }

    private static Element toElement(HDSNode aNode, Document aDoc) {
        Element element = aDoc.createElement(aNode.mName);
        if (aNode.mValue != null) {
            element.setTextContent(aNode.mValue.toString());
        }
        for (HDSNode child : aNode.mChildren) {
            element.appendChild(toElement(child, aDoc));
        }
        return element;
    }

    /** A nameless root whose one child is the document element. */
    public static IHDSNode parseDOM(Document aDoc) {
        HDSNode root = new HDSNode(null, null);
        root.mChildren.add(toNode(aDoc.getDocumentElement()));
        return root;
    }

    // An element without child elements becomes a node whose value is its text.
    private static HDSNode toNode(Element aElement) {
        HDSNode node = new HDSNode(aElement.getTagName(), null);
        for (Node child = aElement.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                node.mChildren.add(toNode((Element)child));
            }
        }
        return node.mChildren.isEmpty() ? new HDSNode(node.mName, aElement.getTextContent()) : node;
    }
}
