package com.dorlera.util;

import java.io.IOException;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.BaseMarkupSerializer;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds a DOM.
 */
public final class DOMBuilder {

	/** The working DOM document on which elements are added. */
	private final Document document;

	/** The current element in scope. */
	private final Element rootElement;

	/**
	 * Creates a DOMBuilder from the element name.
	 *
	 * @param elementName
	 *            The name of the element that will define the DOM document.
	 */
	public DOMBuilder(String elementName) {

		// Each builder targets one element. appendChild(String) returns a new builder on the
		// child, leaving this builder on its own element.
		Validator.notNull("elementName", elementName);

		try {
			// A default factory, which is not namespace-aware. The checked exception is wrapped so
			// the constructor declares none.
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.newDocument();
		} catch (ParserConfigurationException ex) {
			throw new IllegalStateException(ex);
		}

		rootElement = document.createElement(elementName);
		// This becomes the document element. A document holds only one, which is why the
		// two-argument constructor does not append its element.
		document.appendChild(rootElement);
	}

	/**
	 * Creates a DOMBuilder from an existing document and a new root element.
	 * The new root element is created but not appended to the document.
	 *
	 * @param document
	 *            The existing document.
	 * @param elementName
	 *            The new root element name.
	 */
	public DOMBuilder(Document document, String elementName) {

		Validator.notNull("document", document);
		Validator.notNull("elementName", elementName);

		this.document = document;
		// Detached until the caller attaches getRootElement() somewhere in the document.
		rootElement = document.createElement(elementName);
	}

	/**
	 * Creates a DOMBuilder from an existing document and an existing root
	 * element.
	 *
	 * @param document
	 *            The existing document.
	 * @param rootElement
	 *            The root element to build on.
	 */
	private DOMBuilder(Document document, Element rootElement) {

		this.document = document;
		this.rootElement = rootElement;
	}

	/**
	 * Appends a new sequence of element descendent to the DOM being built by
	 * this builder. All of the elements are applied to the document as
	 * appending children as they are constructed.
	 *
	 * @param elementNames
	 *            The descendent element names to append, in root-to-descendent
	 *            order, as all these elements will be created as part of this
	 *            call.
	 *
	 * @return A DOMBuilder that when used to append new children will allow
	 *         children to be added to the last named element.
	 */
	public DOMBuilder appendAsDescendents(String... elementNames) {

		DOMBuilder lastBuilder = this;
		for (String elementName : elementNames) {
			// Each name nests under the previous one: appendAsDescendents("a", "b") adds
			// <a><b/></a> and returns the builder on b. With no names it returns this.
			lastBuilder = lastBuilder.appendChild(elementName);
		}

		return lastBuilder;
	}

	/**
	 * Appends the new element to the DOM being built by this builder. Since the
	 * elementName specifies an element as child of the rootElement of this
	 * builder, then new children can be appended to the child as a new builder
	 * using the "appendChild(String)" method on the new builder.
	 *
	 * @param elementName
	 *            The child element name to append.
	 *
	 * @return A DOMBuilder that when used to append new children will allow
	 *         children to be added to the element named as part of this call.
	 */
	public DOMBuilder appendChild(String elementName) {

		// Throws DOMException if the name is not a valid XML name.
		Element newRootElement = document.createElement(elementName);
		rootElement.appendChild(newRootElement);
		return new DOMBuilder(document, newRootElement);
	}

	/**
	 * Appends the given child to the DOM being built by this builder.
	 *
	 * @param node
	 *            The child node to append.
	 */
	public void appendChild(Node node) {

		Validator.notNull("node", node);
		// A node owned by another document makes the DOM throw WRONG_DOCUMENT_ERR, so it must be
		// imported first.
		rootElement.appendChild(node);
	}

	/**
	 * Appends the given comment to the DOM being built by this builder.
	 *
	 * @param commentData
	 *            The comment data.
	 */
	public void appendComment(String commentData) {

		rootElement.appendChild(document.createComment(commentData));
	}

	/**
	 * Returns the underlying DOM being constructed by this builder.
	 *
	 * @return The underlying DOM being constructed by this builder.
	 */
	public Document getDocument() {

		return document;
	}

	/**
	 * Returns the current root element.
	 *
	 * @return The current root element.
	 */
	public Element getRootElement() {

		return rootElement;
	}

	/**
	 * Sets an attribute to the current root element.
	 *
	 * @param attrName
	 *            The attribute name.
	 * @param attrValue
	 *            The attribute value.
	 */
	public void setAttribute(String attrName, String attrValue) {

		rootElement.setAttribute(attrName, attrValue);
	}

	/**
	 * Sets/replaces the text content for the current root element.
	 *
	 * @param textContent
	 *            The content.
	 *
	 * @throws DOMException
	 *             if the current root element cannot contain text.
	 */
	public void setTextContent(String textContent) throws DOMException {

		// Replaces all existing children, including elements appended earlier.
		rootElement.setTextContent(textContent);
	}

	/**
	 * Writes the current root element as XML to the given writer.
	 *
	 * @param writer
	 *            The writer to write to.
	 *
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public void write(Writer writer) throws IOException {

		Validator.notNull("writer", writer);
		// Output goes to a Writer, so the encoding named here does not decide the bytes. The
		// declaration is omitted, indentation is on, and line width 0 turns off wrapping.
		OutputFormat format = new OutputFormat(document, "UTF-16", true);
		format.setOmitXMLDeclaration(true);
		format.setLineWidth(0);
		BaseMarkupSerializer serializer = new XMLSerializer(writer, format);
		// Only the current element and its subtree are written, even when it is not attached to
		// the document.
		serializer.serialize(rootElement);
	}
}
