package com.dorlera.util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * An implementation of the Preferences interface backed by XML.
 * 
 * This implementation does not allow declaring nodes as "user".
 * 
 * The node name of an XMLPreferences object is the XML Element name.
 * The key/value pairs that make up the preferences keys are the
 * attributes of that Element.
 */
public class XMLPreferences implements Preferences {

    /** String to be prepended to the tostring() result. */
    public static final String TO_STRING_PREFIX = "XML Preference Node: ";
    
    /**
     * Enum for the sync mode specifying sync/flush can be
     * called on any node in the tree
     */
    public static final int ALLOW_SYNC_ON_ANY_NODE = 0;
    
    /**
     * Enum for the sync mode specifying sync/flush can be
     * called on the root node only.
     */
    public static final int ALLOW_SYNC_ON_ROOT_NODE_ONLY = 1;
      
    /** Parser feature that turns on validation of the XML file. */
    public static final String PARSER_VALIDATION_FEATURE =
	        "http://xml.org/sax/features/validation";
    
    /** String placed before the index in a node name. */
    public static final String NODE_INDEX_START = "[";
    
    /** String to be appended to NODE_INDEX_START and a number in a node name. */
    public static final String NODE_INDEX_END = "]";
    
    /** The XML file where the preferences are. */
    private File file;
    
    /** The Xerces Document representing the XML file. */
    private Document doc;
    
    /** The Xerces Element this Preferences node represents. */
    private Element element;
    
    /** The sync mode of this object. */
    private int syncMode;
    
    
    /** The constructor will check the assert parameters and store them. */
    private XMLPreferences(File file, Document doc, Element el, int syncMode) {
        if (null == file) {
            throw new IllegalArgumentException("File cannot be null");
        }
        
        if (null == doc) {
            throw new IllegalArgumentException("Document cannot be null");
        }
        
        // Any sync mode other than the two constants is rejected here. This also covers xmlRoot.
        if (!(syncMode == ALLOW_SYNC_ON_ANY_NODE || syncMode == ALLOW_SYNC_ON_ROOT_NODE_ONLY)) {
            throw new IllegalArgumentException("Invalid syncMode");
        }
        
        this.file = file;
        this.doc = doc;
        // A null element is allowed and stands for the Document root.
        this.element = el;
        this.syncMode = syncMode;
        
        if (Assert.assertionsEnabled()) {
            Assert.isTrue(invariant());
        }
    }
    
    /*
     * @see com.dorlera.util.Preferences#absolutePath()
     */
    public String absolutePath() {
        String result = null;
        
        if (null == this.element) {
            result = "/";
            
        } else {
            Node node = null;
            StringBuffer path = new StringBuffer();
            node = this.element;
            
            // Walking up stops at the Document, the first non-element parent, so the path covers
            // every element from the top down.
            while (node.getNodeType() == Node.ELEMENT_NODE) {
                String nodeName = node.getNodeName();
                int nodeNameIndex = findNodeNameIndex(node.getParentNode(), node);
                // The first element of a name carries no suffix. A third <item> under <prefs>
                // yields "/prefs/item[3]", which findNode and childrenNames use the same way.
                if (nodeNameIndex > 1) {
                    nodeName += XMLPreferences.NODE_INDEX_START + nodeNameIndex
                                + XMLPreferences.NODE_INDEX_END;
                }
                path.insert(0, "/" + nodeName);
                node = node.getParentNode();
            }
            result = path.toString();
        }
        
        if (Assert.assertionsEnabled()) {
            Assert.isTrue(null != result, "result null");
            Assert.isTrue(result.length() > 0,
                          "result length=" + result.length());
            Assert.isTrue(result.startsWith("/"), "result value='" + result
                    + "'");
            Assert.isTrue(invariant());
        }
        return result;
    }
    
    /*
     * @see com.dorlera.util.Preferences#childrenNames()
     */
    public String[] childrenNames() throws BackingStoreException {
        Node node = this.element;
        
        if (null == this.element) {
            node = this.doc;
        }
        
        NodeList nodeList = node.getChildNodes();
        List childList = new Vector(nodeList.getLength());
        Map map = new HashMap();
        
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node childNode = nodeList.item(i);
            
            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                String nodeName = childNode.getNodeName();
                
                // Names follow the absolutePath convention: the first of a name is plain, later
                // ones get "[2]", "[3]" and so on. Children <a/><b/><a/> give "a", "b", "a[2]".
                if (!map.containsKey(nodeName)) {
                    map.put(nodeName, new Integer(1));
                    childList.add(nodeName);
                } else {
                    int suffix = ((Integer) map.get(nodeName)).intValue() + 1;
                    map.put(nodeName, new Integer(suffix));
                    childList.add(nodeName + XMLPreferences.NODE_INDEX_START
                            + suffix + XMLPreferences.NODE_INDEX_END);
                }
            }
        }
        
        String result[] = new String[childList.size()];
        result = (String[]) childList.toArray(result);
        
        if (Assert.assertionsEnabled()) {
            Assert.isTrue(null != result, "result null");
            
            for (int i = 0; i < result.length; i++) {
                Assert.isTrue(result[i] != null, "result " + i + " null");
            }
            Assert.isTrue(invariant());
        }
        return result;
    }
    
    /**
     * @param pathName An absolute pathName starting with "/" or a relative
     *        one.
     * @return The Node at this pathName, or null if no Node exists at this
     *         path.
     * @throws IllegalArgumentException If pathName is null or the entire
     *         pathname is empty for a non-root node.
     */
    private Node findNode(String pathName) {
        if (null == pathName) {
            throw new IllegalArgumentException("Node pathname cannot be null");
        }
        
        // An empty path is allowed only on the root, where it resolves to the Document itself.
        if (pathName.length() == 0 && null != this.element) {
            throw new IllegalArgumentException("For a non-root node, pathname"
                    + " cannot be empty");
        }
        Node result = null;
        int startIndex = 0;
        result = this.element;
        
        // A null element means this object is the root, so relative lookups start at the Document.
        if (null == this.element) {
            result = this.doc;
        }
        
        // An absolute path restarts at the Document whatever node this object stands for.
        if (pathName.startsWith("/")) {
            result = this.doc;
            startIndex += "/".length();
        }
        
        while (null != result && startIndex < pathName.length()) {
            int endIndex = pathName.indexOf("/", startIndex);
            if (endIndex < 0) {
                endIndex = pathName.length();
            }
            String childName = pathName.substring(startIndex, endIndex);
            
            // An empty segment comes from a leading "//" or a doubled slash. It is skipped only
            // while still at the Document; after any element it is rejected below.
            if (childName.length() != 0) {
                int subIndex = 1;
                int start = childName.lastIndexOf(XMLPreferences.NODE_INDEX_START);
                int end = childName.lastIndexOf(XMLPreferences.NODE_INDEX_END);
                
                // Only a numeric suffix of at least one digit is split off. "item[2]" looks up the
                // second <item>, while "item[]" or "item[x]" is searched for under its full text.
                // Indexes 0 and below select the first match, like 1.
                if (start >= 0 && end > start + 1) {
                    try {
                        subIndex = Integer
                                .parseInt(childName
                                        .substring(
                                                start + XMLPreferences.NODE_INDEX_START.length(),
                                                end));
                        childName = childName.substring(0, start);
                    }
                    catch (NumberFormatException e) {
                    // ignore this exception and assign the default
                    // value we had above to subIndex
                    }
                }
                Assert.isTrue(childName.length() > 0,
                              "childName length=" + childName.length());
                NodeList childrenList = result.getChildNodes();
                boolean foundMatch = false;
                
                for (int i = 0; i < childrenList.getLength(); i++) {
                    Node childNode = childrenList.item(i);
                    
                    if (childNode.getNodeType() == Node.ELEMENT_NODE
                            && childNode.getNodeName().equals(childName)) {
                        // The index counts down across same-named element siblings in document
                        // order. For children <a/><b/><a/>, "a[2]" stops on the third child.
                        subIndex--;
                        
                        if (subIndex <= 0) {
                            foundMatch = true;
                            result = childNode;
                            break;
                        }
                    }
                }
                
                // A segment with no match makes the whole lookup null, which ends the loop.
                if (foundMatch) {
                    // Stepping past the slash can move startIndex beyond the length on the last
                    // segment, which also ends the loop. A trailing slash therefore adds nothing.
                    startIndex = endIndex + "/".length();
                } else {
                    result = null;
                }
            } else if (result != this.doc) {
                /*
                 * This is for pathName("//foo//bar"). An empty name is only
                 * accepted while still at the document root.
                 */
                throw new IllegalArgumentException("Only the root node can" +
                		                           " have an empty name");
            } else {
                startIndex = endIndex + "/".length();
            }
        }
        return result;
    }
    
    /**
     * This function returns the minimum index of this Node under its parent
     * Node. This index will be used by the absolutePath method and by sub-paths
     * with this name.
     * 
     * @param parentNode The parent Node to lookup the index under.
     * @param findNode The Node whose index we will be searching for.
     * @return 0 if the node cannot be found The index of this node among its
     *         siblings with the same nodeName otherwise.
     */
    private int findNodeNameIndex(Node parentNode, Node findNode) {
        int result = 0;
        String findName = findNode.getNodeName();
        NodeList nodes = parentNode.getChildNodes();
        boolean foundNode = false;
        
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            
            if (node.getNodeType() == Node.ELEMENT_NODE
                    && node.getNodeName().equals(findName)) {
                // Counting includes the node itself, so the result is its 1-based position among
                // same-named element siblings. For <a/><b/><a/> the second <a> gets 2.
                result++;
            }
            
            if (node == findNode) {
                foundNode = true;
                break;
            }
        }
        
        // A node not among its parent's children yields 0, which absolutePath treats as no suffix.
        if (!foundNode) {
            result = 0; // suppress suffix for node names not found
        }
        return result;
    }

    /*
     * @see com.dorlera.util.Preferences#get(java.lang.String, java.lang.String)
     */
    public String get(String key, String def) {
        String result = def;
        
        String value = getElementAttribute(key);
        if (null != value) {
            result = value;
        }
        
        if (Assert.assertionsEnabled()) {
            Assert.isTrue(invariant());
        }
        return result;
    }

    /*
     * @see com.dorlera.util.Preferences#getBoolean(java.lang.String, boolean)
     */
    public boolean getBoolean(String key, boolean def) {
        boolean result = def;
        
        String value = getElementAttribute(key);
        if (null != value) {
            // Only "true" or "false", in any case, change the result; any other text keeps the
            // default.
            if (value.equalsIgnoreCase("true")) {
                result = true;
            } else 
                if (value.equalsIgnoreCase("false")) {
                    result = false;
                }
        }
        
        if (Assert.assertionsEnabled()) {
            Assert.isTrue(invariant());
        }
        return result;
    }
    
    /*
     * @see com.dorlera.util.Preferences#getByteArray(java.lang.String, byte[])
     */
    public byte[] getByteArray(String key, byte[] def) {
        throw new UnsupportedOperationException("getByteArray is not supported");
    }
    
    /*
     * @see com.dorlera.util.Preferences#getDouble(java.lang.String, double)
     */
    public double getDouble(String key, double def) {
        double result = def;
        
        String value = getElementAttribute(key);
        if (null != value) {
            // Text that does not parse whole, such as "12abc", keeps the default instead of
            // failing.
            try {
                result = Double.parseDouble(value);
            }
            catch (NumberFormatException e) {
                // do nothing assign the default and leave
            }
        }
        
        if (Assert.assertionsEnabled()) {
            Assert.isTrue(invariant());
        }
        return result;
    }
    
    /*
     * @see com.dorlera.util.Preferences#getFloat(java.lang.String, float)
     */
    public float getFloat(String key, float def) {
        float result = def;
        
        String value = getElementAttribute(key);
        if (null != value) {
            try {
                result = Float.parseFloat(value);
            }
            catch (NumberFormatException e) {
                // do nothing assign the default and leave
            }
        }
        
        if (Assert.assertionsEnabled()) {
            Assert.isTrue(invariant());
        }
        return result;
    }
    
    /**
     * @param key The key to search the Element for.
     * @return The value of the key or null if no such key exists for this
     *         Element.
     * @throws IllegalArgumentException If key is null
     */
    private String getElementAttribute(String key) {
        if (null == key) {
            throw new IllegalArgumentException("Key name cannot be null");
        }
        String result = null;
        
        // The attribute node is checked first because DOM getAttribute returns "" for an absent
        // attribute. This keeps a missing key apart from an empty value. The root has no
        // attributes, so every key is missing there.
        if (null != this.element && null != this.element.getAttributeNode(key)) {
            result = this.element.getAttribute(key);
        }
        return result;
    }
    
    /*
     * @see com.dorlera.util.Preferences#getInt(java.lang.String, int)
     */
    public int getInt(String key, int def) {
        int result = def;
        String value = getElementAttribute(key);
        
        if (null != value) {
            try {
                result = Integer.parseInt(value);
            }
            catch (NumberFormatException e) {
            // do nothing assign the default and leave
            }
        }
        
        if (Assert.assertionsEnabled()) {
            Assert.isTrue(invariant());
        }
        return result;
    }
    
    /*
     * @see com.dorlera.util.Preferences#getLong(java.lang.String, long)
     */
    public long getLong(String key, long def) {
        long result = def;
        
        String value = getElementAttribute(key);
        
        if (null != value) {
            try {
                result = Long.parseLong(value);
            }
            catch (NumberFormatException e) {
                // do nothing assign the default and leave
            }
        }
        
        if (Assert.assertionsEnabled()) {
            Assert.isTrue(invariant());
        }
        return result;
    }
    
    /**
     * Assert that the invariant or "internal state" of this object is
     * consistent.
     * 
     * @return true.
     */
    protected boolean invariant() {
        // Only file, Document and sync mode are required. A null element is a valid state meaning
        // the root.
        Assert.isTrue(null != this.file, "file null");
        Assert.isTrue(null != this.doc, "doc null");
        Assert.isTrue(this.syncMode == ALLOW_SYNC_ON_ANY_NODE ||
                      this.syncMode == ALLOW_SYNC_ON_ROOT_NODE_ONLY,
                      "syncMode=" + this.syncMode);
        // Always true, so callers can wrap this in Assert.isTrue; real failures come from the
        // checks above.
        return true;
    }
    
    /*
     * @see com.dorlera.util.Preferences#isUserNode()
     */
    public boolean isUserNode() {
        boolean result = false;
        
        if (Assert.assertionsEnabled()) {
            Assert.isTrue(invariant());
        }
        
        return result;
    }
    
    /*
     * @see com.dorlera.util.Preferences#keys()
     */
    public String[] keys() throws BackingStoreException {
        Node node = this.element;
        
        if (null == this.element) {
            node = this.doc;
        }
        // DOM gives null attributes for a Document, so the root reports an empty key array.
        NamedNodeMap attrs = node.getAttributes();
        int length = attrs == null ? 0 : attrs.getLength();
        String result[] = new String[length];
        
        for (int i = 0; i < length; i++) {
            result[i] = attrs.item(i).getNodeName();
        }
        
        if (Assert.assertionsEnabled()) {
            Assert.isTrue(null != result, "result null");
            
            for (int i = 0; i < result.length; i++) {
                Assert.isTrue(result[i] != null, "result " + i + " null");
            }
            Assert.isTrue(invariant());
        }
        return result;
    }
    
    /*
     * @see com.dorlera.util.Preferences#name()
     */
    public String name() {
        String result = null;
        
        // The root's name is "", matching the empty last segment of "/".
        if (null == this.element) {
            result = "";
        } else {
            result = this.element.getNodeName();
        }
        
        if (Assert.assertionsEnabled()) {
            Assert.isTrue(null != result, "result null");
            String trueName = absolutePath();
            // The last path segment, with any "[n]" suffix removed, must equal the element name.
            trueName = trueName.substring(trueName.lastIndexOf("/") + 1);
            int i = -1;
            
            if ((i = trueName.indexOf(XMLPreferences.NODE_INDEX_START)) >= 0) {
                trueName = trueName.substring(0, i);
            }
            Assert.isTrue(result.equals(trueName), "result value=" + result);
            Assert.isTrue(invariant());
        }
        return result;
    }
    
    /*
     * @see com.dorlera.util.Preferences#node(java.lang.String)
     */
    public Preferences node(String pathName) {
        Preferences result = null;
        
        // A missing node gives null; nothing is created in the Document. nodeExists relies on
        // this.
        Node node = findNode(pathName);
        if (null != node) {
            // The Document is represented by a null element, matching the root built by xmlRoot.
            if (node == this.doc) {
                result = new XMLPreferences(this.file, this.doc, null, this.syncMode);
            } else {
                result = new XMLPreferences(this.file, this.doc, (Element) node, this.syncMode);
            }
        }
        
        if (Assert.assertionsEnabled()) {
            Assert.isTrue(invariant());
        }
        return result;
    }
    
    /*
     * @see com.dorlera.util.Preferences#nodeExists(java.lang.String)
     */
    public boolean nodeExists(String pathName) throws BackingStoreException {
        boolean result = node(pathName) != null;
        
        if (Assert.assertionsEnabled()) {
            Assert.isTrue(invariant());
        }
        return result;
    }
    
    /*
     * @see com.dorlera.util.Preferences#parent()
     */
    public Preferences parent() {
        Preferences result = null;
        
        // The root has no parent and returns null. Each call builds a new object sharing this
        // file, Document and sync mode.
        if (null != this.element) {
            Node node = this.element.getParentNode();
            
            // The top element's parent is the Document, which maps to the root object.
            if (node == this.doc) {
                result = new XMLPreferences(this.file, this.doc, null, this.syncMode);
            } else {
                result = new XMLPreferences(this.file, this.doc, (Element) node, this.syncMode);
            }
        }
        
        if (Assert.assertionsEnabled()) {
            if (null == this.element) {
                Assert.isTrue(result == null, "result non-null");
            } else {
                Assert.isTrue(null != result, "result null");
            }
            Assert.isTrue(invariant());
        }
        return result;
    }
    
    /**
     * This function will parse the XML file and return the Document or
     * throw a BackingStoreException if an error occurs.
     * 
     * @param file The file to parse
     * @return The parsed Document
     * @throws BackingStoreException the wrapping of underlying exceptions.
     */
    private static Document parseXML(File file) throws BackingStoreException {
        if (null == file) {
            throw new IllegalArgumentException("File cannot be null");
        }
        String fileName = file.getAbsolutePath();
        Document doc = null;
        
        // Checked first so a missing file gives a message naming the path instead of a parser
        // error.
        if (!file.exists()) {
            throw new BackingStoreException("File does not exist: " + fileName);
        }
        
        try {
            DOMParser parser = new DOMParser();
            // Validation is on, so the file must satisfy its declared grammar or parsing reports
            // errors through the handler.
            parser.setFeature(PARSER_VALIDATION_FEATURE, true);
            ErrorHandler errorHandler = new XMLErrorHandler(true);
            parser.setErrorHandler(errorHandler);
            parser.parse(fileName);
            doc = parser.getDocument();
        }
        catch (DOMException e) {
            throw new BackingStoreException("DOMException: " + e.code + ": "
                    + fileName, e);
        }
        catch (IOException e) {
            throw new BackingStoreException(e);
        }
        catch (SAXParseException e) {
            throw new BackingStoreException("File " + fileName
                    + " is invalid at (" + e.getLineNumber() + ':'
                    + e.getColumnNumber() + "): " + e.getMessage(), e);
        }
        catch (SAXException e) {
            throw new BackingStoreException(e.getMessage() + ": " + fileName, e);
        }
        return doc;
    }
    
    /*
     * @see com.dorlera.util.Preferences#sync()
     */
    public void sync() throws BackingStoreException {
    
        // The path is taken before reparsing because it is the only link from this object to the
        // new Document. The element is found again by name and sibling index. If same-named
        // siblings were added or removed earlier in the file, it can land on a different element.
        String path = absolutePath();
        // The root is the only node whose path is "/". Every other node may sync only in
        // ALLOW_SYNC_ON_ANY_NODE mode.
        if (!path.equals("/") && this.syncMode != ALLOW_SYNC_ON_ANY_NODE) {
            throw new java.lang.IllegalStateException("sync error: current" +
            		" node is not the root");
        }
        // Only this object gets the new Document. Other XMLPreferences built earlier by node() or
        // parent() keep the Document they were given.
        this.doc = parseXML(this.file); // swaps a new doc
        this.element = null; // re-search for current node
        
        if (!path.equals("/")) // try to find the element at this path if not
                               // root node
        {
            Node root = findNode(path);
            
            if (null == root) {
                throw new java.lang.IllegalStateException("sync error: current" +
                		" node no longer exists");
            }
            
            // findNode returns the Document only for paths made of slashes, which absolutePath
            // never builds for an element.
            if (root == this.doc) {
                throw new java.lang.IllegalStateException("sync error: current"
                        + " node is the root but absolutePath is not");
            }
            this.element = (Element) root;
        }
        
        if (Assert.assertionsEnabled()) {
            Assert.isTrue(invariant());
        }
    }
    
    /*
     * @see java.lang.Object#toString()
     */
    public String toString() {
        String result = TO_STRING_PREFIX + absolutePath();
        
        if (Assert.assertionsEnabled()) {
            Assert.isTrue(null != result, "result null");
            Assert
                    .isTrue(result.equals(TO_STRING_PREFIX + absolutePath()),
                            "result value=" + result);
            Assert.isTrue(invariant());
        }
        return result;
    }
    
    /**
     * Parses the given XML file and returns its root Preferences node.
     */
    public static Preferences xmlRoot(File xmlFile, int syncMode)
            throws BackingStoreException {
        XMLPreferences result = null;
        Document doc = parseXML(xmlFile);
        
        // The returned node is the root, with path "/" and a null element.
        result = new XMLPreferences(xmlFile, doc, null, syncMode);
        
        return result;
    }
    
}
