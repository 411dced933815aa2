/*
 * Tests the XML helpers end to end: parsing from strings and files with or without DTD validation,
 * querying children and attributes, serializing documents and elements back to text and files, the
 * class-path resolver for http DTDs, and DOMBuilder. Files go to a per-test temporary folder. One
 * test also starts a second JVM with a different default charset, which runs this class's main
 * method to write a file that the parent process then reads back.
 */
package com.dorlera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLUtilTest {

	/**
	 * JUnit gives each test its own empty folder and deletes it afterwards, so file names can
	 * repeat across tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Validating parses need the DTD this system id names; the resolver test expects it to come
	 * from the class path. The refusal test expects that DTD to require an id on order.
	 */
	private static final String DOCTYPE = "<!DOCTYPE order SYSTEM \"http://example.com/order.dtd\">";

	/** Entry point of the second process: writes an element with non-ASCII text to the named file. */
	public static void main(String[] args) throws Exception {
		// Parsed without validation, because the fragment has no DOCTYPE; the parent test expects
		// the accented text back unchanged.
		XMLUtil.DOMToXML(new File(args[0]), XMLUtil.stringToDocument("<item>Caf\u00e9</item>", false).getDocumentElement());
	}

	@Test
	public void documentsParseValidateSerializeAndQuery() throws Exception {
		String xml = DOCTYPE + "<order id='7'><item sku='a'>Apple</item><item sku='b'>Pear</item></order>";
		Document doc = XMLUtil.stringToDocument(xml, true);
		Element order = doc.getDocumentElement();
		assertEquals("7", XMLUtil.extractAttribute(order.getAttributes(), "id"));
		assertNull(XMLUtil.extractAttribute(order.getAttributes(), "absent"));
		assertEquals(2, XMLUtil.getChildElements(order).length);
		// Passes with "ITEM" in upper case, so matching child elements by name ignores case.
		assertEquals(2, XMLUtil.getChildElements(order, "ITEM").length);
		assertEquals(2, XMLUtil.getChildren(order, "item").size());
		assertEquals("Apple", XMLUtil.getChildElement(order, "item").getTextContent());
		// Finds sku='b' when asked for "B", so the attribute value comparison ignores case too.
		assertEquals("Pear", XMLUtil.getChildElementWithAttributeValue(order, "item", "sku", "B").getTextContent());
		assertNull(XMLUtil.getChildElementWithAttributeValue(order, "item", "sku", "c"));

		File f = tmp.newFile("order.xml");
		XMLUtil.documentToFile(doc, f);
		Document again = XMLUtil.fileToDocument(f, false, false);
		assertEquals(2, again.getElementsByTagName("item").getLength());
		assertTrue(XMLUtil.documentToString(again).contains("<item sku=\"b\">Pear</item>"));
		// Worked case: '.', '$' and '[' each become '_', while ' ' and '/' become '-', giving
		// a_b-c__d-e.
		assertEquals("a_b-c__d-e", XMLUtil.getValidName("a.b c$[d/e"));
		assertEquals("null", XMLUtil.getValidName(null));

		File out = tmp.newFile("dom.xml");
		XMLUtil.DOMToXML(out, order);
		// The text content of order joins Apple, Pear and any whitespace added on output, so only
		// its first five characters after trimming are compared.
		assertEquals("Apple", XMLUtil.getElementTextContent(XMLUtil.fileToDocument(out, false, false), "order").trim().substring(0, 5));
	}

	@Test
	public void elementsAreWrittenInUTF8WhateverThePlatformCharset() throws Exception {
		File f = new File(tmp.getRoot(), "latin.xml");
		// Uses the java binary of the running runtime so the child JVM matches the parent.
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		// The system property sets the child's default charset; the class path lets it find this
		// class, and inheritIO shows its output and errors in the test log.
		Process p = new ProcessBuilder(java, "-Dfile.encoding=ISO-8859-1", "-cp", System.getProperty("java.class.path"),
				XMLUtilTest.class.getName(), f.getPath()).inheritIO().start();
		// A non-zero exit means main threw, so the file may be missing or incomplete.
		assertEquals(0, p.waitFor());
		assertEquals("Caf\u00e9", XMLUtil.getElementTextContent(XMLUtil.fileToDocument(f, false, false), "item"));
	}

	@Test
	public void invalidDocumentsAreRefused() throws Exception {
		try {
			// Well formed but missing the id attribute, so only validation can reject it.
			XMLUtil.stringToDocument(DOCTYPE + "<order><item sku='a'>x</item></order>", true);
			fail("missing id");
		} catch (SAXException expected) {
			// expected
		}
		try {
			XMLUtil.stringToDocument("<order>", false);
			fail("not well formed");
		} catch (SAXException expected) {
			// expected
		}
		try {
			// Two b elements match, and the lookup refuses an ambiguous name instead of picking
			// one.
			XMLUtil.getElementTextContent(XMLUtil.stringToDocument("<a><b/><b/></a>", false), "b");
			fail("ambiguous");
		} catch (IllegalStateException expected) {
			// expected
		}
	}

	@Test
	public void filesParseAndSerializeFromManyThreads() throws Exception {
		StringBuilder xml = new StringBuilder("<order>");
		for (int i = 0; i < 500; ++i) {
			xml.append("<item sku='").append(i).append("'>Apple</item>");
		}
		final File f = tmp.newFile("large.xml");
		XMLUtil.documentToFile(XMLUtil.stringToDocument(xml.append("</order>").toString(), false), f);
		// The expected text comes from one single-threaded parse and serialization, so every
		// thread is compared against the same output of these methods.
		final String expected = XMLUtil.documentToString(XMLUtil.fileToDocument(f, false, false));
		// Failures are collected rather than thrown, because an exception inside a worker thread
		// would not fail the test; the list is synchronized since four threads add to it.
		final List<Object> failures = Collections.synchronizedList(new ArrayList<Object>());
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; ++t) {
			threads[t] = new Thread() {
				@Override
				public void run() {
					try {
						for (int i = 0; i < 50; ++i) {
							String s = XMLUtil.documentToString(XMLUtil.fileToDocument(f, false, false));
							if (!s.equals(expected)) {
								failures.add(s);
							}
						}
					} catch (Exception ex) {
						failures.add(ex);
					}
				}
			};
			threads[t].start();
		}
		for (Thread t : threads) {
			t.join();
		}
		// Comparing with an empty list prints every mismatch or exception in the failure message.
		assertEquals(Collections.emptyList(), failures);
	}

	@Test
	public void httpSystemIdsResolveFromTheClassPath() throws Exception {
		InputSource source = new HTTPToClassPathResolver().resolveEntity(null, "http://example.com/order.dtd");
		assertEquals("http://example.com/order.dtd", source.getSystemId());
		// A first byte of '<' shows the stream is open on the DTD's content.
		assertTrue(source.getByteStream().read() == '<');
		assertNull(new HTTPToClassPathResolver().resolveEntity(null, "http://example.com/absent.dtd"));
		// Only http system ids are mapped to the class path; other schemes get null.
		assertNull(new HTTPToClassPathResolver().resolveEntity(null, "file:///etc/passwd"));
		assertNull(new HTTPToClassPathResolver("com/dorlera/spring").resolveEntity(null, "http://example.com/other.dtd"));
	}

	@Test
	public void domBuilderBuildsAndWrites() throws Exception {
		DOMBuilder order = new DOMBuilder("order");
		order.setAttribute("id", "7");
		order.appendAsDescendents("items", "item").setTextContent("Apple");
		order.appendComment("note");
		StringWriter w = new StringWriter();
		order.write(w);
		// Removing whitespace between tags makes the comparison independent of indentation in the
		// written output.
		assertEquals("<order id=\"7\"><items><item>Apple</item></items><!--note--></order>", w.toString().replaceAll(">\\s+<", "><").trim());
		assertEquals("Apple", XMLUtil.getElementTextContent(order.getDocument(), "item"));
		DOMBuilder detached = new DOMBuilder(XMLUtil.newDocument(), "free");
		// A node created in another document has to be imported before it can be appended here.
		order.appendChild(order.getDocument().importNode(detached.getRootElement(), true));
		// Index 1 because items is element 0 and the comment is not an element.
		assertEquals("free", XMLUtil.getChildElements(order.getRootElement())[1].getNodeName());
	}
}
