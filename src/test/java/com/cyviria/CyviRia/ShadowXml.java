package com.cyviria.CyviRia;

import android.util.Xml;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Stands in for the device's native XML parser (Expat), which Robolectric's host lacks: parses
 * with the JDK's SAX parser into the same content handler.
 */
@Implements(Xml.class)
public class ShadowXml {

	@Implementation
	public static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace-aware so the handler gets local names and URIs; without it the JDK parser
		// passes empty local names.
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(contentHandler);
		InputSource source = new InputSource(in);
		// Xml.Encoding.UTF_8 becomes "UTF-8" and ISO_8859_1 becomes "ISO-8859-1", the charset
		// names the parser accepts.
		source.setEncoding(encoding.name().replace('_', '-'));
		reader.parse(source);
	}
}
