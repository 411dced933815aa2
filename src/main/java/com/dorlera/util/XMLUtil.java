/*
 * Parses XML from files, streams and strings into DOM documents, writes nodes back out to files or
 * strings, and searches a node's direct element children. Four shared DocumentBuilder instances
 * and one Transformer are built once in the static initializer and reused by later calls. Every
 * method that touches them is synchronized on the class, and each first calls checkInitialized so
 * that a recorded initialization failure surfaces as an AssertionError. The schema-based
 * fileToDocument instead builds a fresh builder for each call.
 */
package com.dorlera.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.serialize.BaseMarkupSerializer;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * static class with useful XML utility functions.
 */

public class XMLUtil {
    
	/**
	 * Returned by getValidName for a null argument, so that method never returns null.
	 */
	private static final String NULL_STRING = "null";

	/**
	 * Throwing here also stops instantiation through reflection.
	 */
	private XMLUtil() { // hide constructor
		throw new AssertionError();
	}

	/**
	 * initializationException is non-null only when the static initializer caught a failure; it
	 * becomes the cause of the AssertionError.
	 */
	private static void checkInitialized() {
		if (XMLUtil.initializationException != null) {
			throw ((AssertionError) new AssertionError("Class static initializations failed.").initCause(
					XMLUtil.initializationException));
		}
	}

	/**
	 * Delegates to nodeToFile, so the same synchronization, null checks and exceptions apply.
	 */
	public static void documentToFile(final Document document, final File file) throws TransformerException {
		XMLUtil.nodeToFile(document, file);
	}

	public static String documentToString(final Document document) throws TransformerException {
		return XMLUtil.nodeToString(document);

	}

	/**
	 * Uses the Xerces serializer with indentation and an 80-character line width rather than the
	 * shared Transformer, so it needs neither synchronization nor checkInitialized; the stream is
	 * closed by try-with-resources and IOExceptions are rethrown unchecked.
	 */
	public static void DOMToXML(File outputFile, Element nativeDOMElement) {
		if (outputFile == null)
			throw new IllegalArgumentException("No target file.");
		if (nativeDOMElement == null)
			throw new IllegalArgumentException("No element.");
		try (OutputStream os = new FileOutputStream(outputFile)) {
			OutputFormat format = new OutputFormat();
			format.setLineWidth(80);
			format.setIndenting(true);
			BaseMarkupSerializer ser = new XMLSerializer(os, format);
			ser.serialize(nativeDOMElement);
		} catch (IOException ex) {
			throw new RuntimeException(ex.toString(), ex);
		}
	}

	/**
	 * Yields null when no attribute of that name exists; atts itself must not be null.
	 */
	public static String extractAttribute(final NamedNodeMap atts, final String name) {
		final Node attribute = atts.getNamedItem(name);
		return ((attribute == null) ? null : attribute.getNodeValue());
	}

	/**
	 * The two flags pick one of four prebuilt builders, e.g. enableValidation=true and
	 * allowXInclude=false selects BUILDER_DTD. The validating ones carry ExceptionThrower, so even
	 * a warning aborts the parse. SAX failures are wrapped in IllegalStateException, while
	 * IOExceptions propagate unchanged.
	 */
	public static synchronized Document fileToDocument(final File xmlFile, final boolean enableValidation, final boolean allowXInclude)
			throws IOException {
		XMLUtil.checkInitialized();
		if (xmlFile == null)
			throw new IllegalArgumentException("No input file.");
		try (InputStream in = new FileInputStream(xmlFile)) {
			final InputSource source = new InputSource(in);
			final DocumentBuilder builder = enableValidation ? (allowXInclude ? XMLUtil.BUILDER_DTD_XI : XMLUtil.BUILDER_DTD)
					: (allowXInclude ? XMLUtil.BUILDER_XI : XMLUtil.BUILDER);
			return builder.parse(source);
		} catch (final SAXException ex) {
			throw new IllegalStateException("Parsing XML failed.", ex);
		}
	}

	/**
	 * Builds a new validating, namespace-aware XML Schema builder on every call and shares no
	 * builder, which is why it is not synchronized.
	 */
	public static Document fileToDocument(final File xmlFile, final Object[] schemas, final boolean allowXInclude)
			throws IOException {
		XMLUtil.checkInitialized();
		if (xmlFile == null)
			throw new IllegalArgumentException("No input file.");
		try {
			final DocumentBuilder parser = XMLUtil.makeDocumentBuilder(true, true, allowXInclude, schemas);
			return parser.parse(xmlFile);
		} catch (final ParserConfigurationException ex) {
			throw new IllegalStateException("Failed to configure parser.", ex);
		} catch (final SAXParseException ex) {
			// SAXParseException is caught before its superclass SAXException so the message can
			// report the failing line and column.
			throw new IllegalStateException(String.format("Parse of \"%s\" failed at line %d column %d.", xmlFile, Integer
					.valueOf(ex.getLineNumber()), Integer.valueOf(ex.getColumnNumber())), ex);
		} catch (final SAXException ex) {
			throw new IllegalStateException("Parsing XML failed.", ex);
		}
	}
	
	/**
	 * Returns the first direct element child whose name matches ignoring case, or null if there is
	 * none; a null childName never matches.
	 */
	public static Element getChildElement(Node parent, String childName)
    {
      if (parent == null)
        throw new IllegalArgumentException("No parent node.");
      NodeList children = parent.getChildNodes();

      for (int i = 0, limit = children.getLength(); i < limit; i++)
      {
        Node child = children.item(i);
        if (child.getNodeType() == Node.ELEMENT_NODE)
        {
          // getNodeName includes any namespace prefix, so "ns:item" does not match "item".
          if (child.getNodeName().equalsIgnoreCase(childName)) {
            return (Element)child;
          }
        }
      }
      return null;
    }

    /**
     * Collects every direct element child in document order, skipping text and comment nodes; with
     * none, the result is an empty array.
     */
    public static Element[] getChildElements(Node parent)
    {
      if (parent == null) {
        throw new IllegalArgumentException("No parent node.");
      }
      NodeList children = parent.getChildNodes();
      List<Element> lst = new ArrayList<Element>(children.getLength());
      for (int i = 0, limit = children.getLength(); i < limit; i++)
      {
        Node child = children.item(i);
        if (child.getNodeType() == Node.ELEMENT_NODE)
        {
          lst.add((Element)child);
        }
      }
      return lst.toArray(new Element[lst.size()]);
    }

    /**
     * Matching ignores case here, unlike getChildren, which compares names exactly.
     */
    public static Element[] getChildElements(Node parent, String childName)
    {
      if (parent == null) {
        throw new IllegalArgumentException("No parent node.");
      }
      NodeList children = parent.getChildNodes();
      List<Element> lst = new ArrayList<Element>(10);
      for (int i = 0, limit = children.getLength(); i < limit; i++)
      {
        Node child = children.item(i);
        if (child.getNodeType() == Node.ELEMENT_NODE) {
          if (child.getNodeName().equalsIgnoreCase(childName)) {
            lst.add((Element)child);
          }
        }
      }
      return lst.toArray(new Element[lst.size()]);
    }


    /**
     * A child must match the name ignoring case and carry the key attribute with a value equal to
     * value ignoring case; a null value never matches.
     */
    public static Element getChildElementWithAttributeValue(Node parent, String childName, String key, String value)
    {
      if (null == parent) {
        throw new IllegalArgumentException("No parent node.");
      }
      if (null == key) {
        throw new IllegalArgumentException("No key.");
      }
      NodeList children = parent.getChildNodes();
      for (int i = 0, limit = children.getLength(); i < limit; i++)
      {
        Node child = children.item(i);
        if (child.getNodeType() == Node.ELEMENT_NODE) {
          if (child.getNodeName().equalsIgnoreCase(childName))
          {
            Element ce = (Element)child;
            // The hasAttribute check keeps an absent attribute from ever being compared.
            if (ce.hasAttribute(key)) {
              if (ce.getAttribute(key).equalsIgnoreCase(value)) {
                return ce;
              }
            }
          }
        }
      }
      return null;
    }
    
    /**
     * Names are compared case-sensitively, and a null childName accepts every element child; the
     * returned list is a new ArrayList the caller may change.
     */
    public static List<Node> getChildren(Node parent, String childName)
    {
      if (parent == null) {
        throw new IllegalArgumentException("No parent node.");
      }
      NodeList children = parent.getChildNodes();
      List<Node> lst = new ArrayList<Node>(children.getLength());
      for (int i = 0, limit = children.getLength(); i < limit; i++)
      {
        Node child = children.item(i);
        if (child.getNodeType() == Node.ELEMENT_NODE) {
          if ((childName == null) || (childName.equals(child.getNodeName()))) {
            lst.add(child);
          }
        }
      }
      return lst;
    }

	/**
	 * getElementsByTagName searches the whole document, not just direct children. Exactly one
	 * match is required; zero or several matches throw. The result is the text of that element and
	 * all its descendants joined together.
	 */
	public static String getElementTextContent(Document doc, String name)
    {
      if (null == doc) {
        throw new IllegalArgumentException("No document.");
      }
      if (null == name) {
        throw new IllegalArgumentException("No name.");
      }
      NodeList nodeList = doc.getElementsByTagName(name);
      if (nodeList.getLength() != 1) {
        throw new IllegalStateException("Ambiguous or unknown name: " + name);
      }
      Node node = nodeList.item(0);
      return node.getTextContent();
    }



	/** @return the argument name with dots, $ signs and '[' replaced by '_' and spaces and '/' replaced by '-', or "null" for null */
	public static String getValidName(final String name) {
		// Example: "a.b c$d[0]/e" becomes "a_b-c_d_0]-e"; a closing ']' is left as it is.
		return name == null ? XMLUtil.NULL_STRING
				
				: name.replace('.', '_').replace(' ', '-').replace('$', '_').replace('[', '_').replace('/', '-');
	}

	/**
	 * Only the non-XInclude builders are used here. The stream is not closed, so the caller keeps
	 * ownership of it, and SAXException propagates unwrapped.
	 */
	public static synchronized Document inputStreamToDocument(final InputStream stream, final boolean validate)
			throws IOException, SAXException {
		XMLUtil.checkInitialized();
		if (stream == null)
			throw new IllegalArgumentException("No stream.");
		return (validate ? XMLUtil.BUILDER_DTD : XMLUtil.BUILDER).parse(stream);
	}

	/**
	 * Namespace awareness is always on and external general and parameter entities are turned off.
	 * The schema language is set only when useXmlSchema is true, and schema sources only when a
	 * non-empty array is given.
	 */
	private static DocumentBuilder makeDocumentBuilder(final boolean validate, final boolean useXmlSchema,
			final boolean xIncludeAware, final Object[] schemas) throws ParserConfigurationException {
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(validate);
		factory.setXIncludeAware(xIncludeAware);
		factory.setNamespaceAware(true);
		factory.setFeature(XMLUtil.EXTERNAL_GENERAL_ENTITIES_FEATURE, false);
		factory.setFeature(XMLUtil.EXTERNAL_PARAMETER_ENTITIES_FEATURE, false);
		if (useXmlSchema) {
			factory.setAttribute(XMLUtil.SCHEMA_LANGUAGE_FEATURE, XMLConstants.W3C_XML_SCHEMA_NS_URI);
			if ((schemas != null) && (schemas.length > 0))
				factory.setAttribute(XMLUtil.SCHEMA_SOURCE_FEATURE, schemas);
		}
		final DocumentBuilder builder = factory.newDocumentBuilder();
		// Every builder made here shares the one resolver instance.
		builder.setEntityResolver(XMLUtil.DEFAULT_RESOLVER);
		// Non-validating builders keep the parser's default error handling.
		if (validate)
			builder.setErrorHandler(XMLUtil.DEFAULT_ERROR_HANDLER);
		return builder;
	}

	/**
	 * Synchronized because BUILDER is shared with the parsing methods.
	 */
	public static synchronized Document newDocument() {
		XMLUtil.checkInitialized();
		return XMLUtil.BUILDER.newDocument();
	}

	/**
	 * A file that cannot be opened is reported as a TransformerException naming its absolute path.
	 */
	public static synchronized void nodeToFile(final Node node, final File file) throws TransformerException {
		XMLUtil.checkInitialized();
		if (null == node)
			throw new IllegalArgumentException("No node.");
		if (null == file)
			throw new IllegalArgumentException("No file.");
		OutputStream os;
		try {
			os = new BufferedOutputStream(new FileOutputStream(file));
		} catch (final FileNotFoundException ex) {
			throw new TransformerException(String.format("Output path not valid: %s", file.getAbsolutePath()), ex);
		}
		// Holds a close failure so it can be thrown after the finally block has run.
		TransformerException tex = null;
		try {
			XMLUtil.TRANSFORMER.transform(new DOMSource(node), new StreamResult(os));
		} finally {
			try {
				os.flush();
				os.close();
			} catch (final IOException ex) {
				tex = new TransformerException(String.format("Failed to close node output file: %s", file.getAbsolutePath()),
						ex);
			}
		}
		// Reached only if transform returned normally; if transform threw, its exception
		// propagates and a close failure is dropped.
		if (tex != null)
			throw tex;
	}

	/**
	 * The shared Transformer omits the XML declaration and indents its output.
	 */
	public static synchronized String nodeToString(final Node node) throws TransformerException {
		XMLUtil.checkInitialized();
		if (node == null)
			throw new IllegalArgumentException("No node.");
		final Writer sw = new StringWriter();
		XMLUtil.TRANSFORMER.transform(new DOMSource(node), new StreamResult(sw));
		return sw.toString();
	}

	/**
	 * A null or empty string is rejected before parsing; XInclude is never enabled on this path.
	 */
	public static synchronized Document stringToDocument(final String s, final boolean validate) throws IOException,
			SAXException {
		XMLUtil.checkInitialized();
		if (s == null)
			throw new IllegalArgumentException("No input.");
		if (s.length() == 0)
			throw new IllegalArgumentException("Empty input string.");
		return (validate ? XMLUtil.BUILDER_DTD : XMLUtil.BUILDER).parse(new InputSource(new StringReader(s)));
	}

	/**
	 * Turns warnings, errors and fatal errors alike into thrown exceptions, so a validating parse
	 * stops at its first problem of any severity.
	 */
	private static class ExceptionThrower implements ErrorHandler {
		@Override
		public void error(final SAXParseException exception) throws SAXException {
			throw exception;
		}

		@Override
		public void fatalError(final SAXParseException exception) throws SAXException {
			throw exception;
		}

		@Override
		public void warning(final SAXParseException exception) throws SAXException {
			throw exception;
		}
	}

	/**
	 * JAXP property names passed to factory.setAttribute in makeDocumentBuilder.
	 */
	private static final String SCHEMA_LANGUAGE_FEATURE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
	private static final String SCHEMA_SOURCE_FEATURE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
	/**
	 * SAX feature names that makeDocumentBuilder switches off.
	 */
	private static final String EXTERNAL_GENERAL_ENTITIES_FEATURE = "http://xml.org/sax/features/external-general-entities";
	private static final String EXTERNAL_PARAMETER_ENTITIES_FEATURE = "http://xml.org/sax/features/external-parameter-entities";

	private static final ErrorHandler DEFAULT_ERROR_HANDLER = new ExceptionThrower();

	private static final EntityResolver DEFAULT_RESOLVER = new HTTPToClassPathResolver();

	private static final Transformer TRANSFORMER;

	/**
	 * Indexed by two choices, DTD validation and XInclude; being shared, they are used only inside
	 * synchronized methods.
	 */
	private static final DocumentBuilder BUILDER, BUILDER_XI, BUILDER_DTD, BUILDER_DTD_XI;
	private static final RuntimeException initializationException;
	static {
		RuntimeException rex = null;
		try {
			BUILDER = XMLUtil.makeDocumentBuilder(false, false, false, null);
			BUILDER_XI = XMLUtil.makeDocumentBuilder(false, false, true, null);
			BUILDER_DTD = XMLUtil.makeDocumentBuilder(true, false, false, null);
			BUILDER_DTD_XI = XMLUtil.makeDocumentBuilder(true, false, true, null);
			TRANSFORMER = TransformerFactory.newInstance().newTransformer();
			// These settings apply to every nodeToFile and nodeToString output.
			XMLUtil.TRANSFORMER.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			XMLUtil.TRANSFORMER.setOutputProperty(OutputKeys.INDENT, "yes");
		} catch (final RuntimeException ex) {
			rex = ex;
			throw ex;
		} catch (final Exception ex) {
			rex = new RuntimeException(ex);
			throw rex;
		} finally {
			// The finally block assigns the static final field exactly once on every path, leaving
			// it null on success.
			initializationException = rex;
		}
	}

}
