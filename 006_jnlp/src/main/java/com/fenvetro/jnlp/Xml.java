/*
 * A SAX handler that records three things from a JNLP-style file. It keeps the default attribute
 * of index as version, the main-class of application-desc, and every jar href in document order.
 * parseXml returns an empty instance when the file is missing or parsing fails, so callers get
 * null fields and an empty list instead of an exception.
 */
package com.fenvetro.jnlp;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

class Xml extends DefaultHandler {
  public String version;
  public String mainClassName;
  public List<String> jarNames = new ArrayList<String>();

  Xml() {
  }

  @Override
  public void startElement(String uri,
          String localName, String qName, Attributes attributes) throws SAXException {
    if ("index".equals(qName)) {
      // If index appears more than once, the last one wins; a missing attribute gives null.
      version = attributes.getValue("default");
    }

    if ("application-desc".equals(qName)) {
      mainClassName = attributes.getValue("main-class");
    }

    if ("jar".equals(qName)) {
      // A jar element without href adds null to the list.
      jarNames.add(attributes.getValue("href"));
    }
  }

  static Xml parseXml(String fileName) {
    Xml xml = new Xml();
    // A path that is missing or is a directory skips parsing and returns the empty instance.
    if (new File(fileName).isFile()) {
      try {
        SAXParserFactory f = SAXParserFactory.newInstance();
        // do not resolve external entities or load external DTDs
        f.setFeature("http://xml.org/sax/features/external-general-entities", false);
        f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        SAXParser parser = f.newSAXParser();
        XMLReader reader = parser.getXMLReader();
        reader.setContentHandler(xml);
        try (FileInputStream in = new FileInputStream(fileName)) {
          InputSource input = new InputSource(in);
          reader.parse(input);
        }
      } catch (Exception e) {
        e.printStackTrace();
        // Replaces the handler so that values collected before the failure are dropped and the
        // result is never partly filled.
        xml = new Xml();
      }
    }
    return xml;
  }
}
