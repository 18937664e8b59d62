/*
 * Parses XML streams into DOM trees, writes trees back out, and finds elements in them.
 * loadDocument builds a Document with external entities turned off and, by default, without
 * fetching the external DTD. storeDocument writes a node through an identity transform and carries
 * the DOCTYPE across. The search helpers skip text, comment and other non-element nodes. Parse
 * failures and store failures both reach callers as TransformerException.
 */
package com.fenvetro.jnlp.utils;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers for the XML files of the suit (index.xml, Info.plist)
 */
public final class XMLUtils {

    private XMLUtils() {
    }

    /**
     * Same as loadDocument(input, true), so the external DTD named by the DOCTYPE is not fetched.
     */
    public static Node loadDocument(InputStream input) throws TransformerException {
        return loadDocument(input, true);
    }

    /**
     * @param skipExternalDtd do not load the external DTD that the DOCTYPE names (e.g. of a plist)
     */
    public static Node loadDocument(InputStream input, boolean skipExternalDtd) throws TransformerException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // External general and parameter entities are not resolved, so no outside content is
            // pulled into the tree.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // When skipExternalDtd is true this feature is set to false, so a DOCTYPE such as a
            // plist's is not fetched even though the parser does not validate.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", !skipExternalDtd);
            return factory.newDocumentBuilder().parse(input);
        } catch (Exception e) {
            // Any failure is wrapped so callers handle one checked type. This includes a parser
            // that rejects one of the features above, an I/O error or malformed XML.
            throw new TransformerException(e);
        }
    }

    public static void storeDocument(Node node, OutputStream output) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        DocumentType doctype = node instanceof Document ? ((Document) node).getDoctype() : null;
        // The identity transform does not write a DOM source's DOCTYPE by itself. Copying its
        // public and system ids into the output properties keeps it. Only a Document has a
        // doctype.
        if (doctype != null) {
            if (doctype.getPublicId() != null) {
                transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId());
            }
            if (doctype.getSystemId() != null) {
                transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId());
            }
        }
        transformer.transform(new DOMSource(node), new StreamResult(output));
    }

    /**
     * @return the first element named {@code name} under {@code root} whose text is {@code value}
     */
    public static Node getElementByValue(Node root, String name, String value) {
        // Searches depth-first in document order, testing each child before its subtree, so the
        // first match in reading order wins. Returns null when nothing matches.
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // getTextContent joins the text of all descendants, so surrounding whitespace or
            // nested elements make the match fail. value must not be null.
            if (isElement(name, child) && value.equals(child.getTextContent())) {
                return child;
            }
            Node found = getElementByValue(child, name, value);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static boolean isElement(String name, Node node) {
        return node != null && node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName());
    }

    /**
     * Skips indentation text and comments and returns the first element child, or null when there
     * is none.
     */
    public static Node findFirstChildElement(Node node) {
        Node child = node.getFirstChild();
        while (child != null && child.getNodeType() != Node.ELEMENT_NODE) {
            child = child.getNextSibling();
        }
        return child;
    }

    /**
     * Steps through the following siblings of node the same way and returns null after the last
     * element.
     */
    public static Node findNextElement(Node node) {
        Node next = node.getNextSibling();
        while (next != null && next.getNodeType() != Node.ELEMENT_NODE) {
            next = next.getNextSibling();
        }
        return next;
    }
}
