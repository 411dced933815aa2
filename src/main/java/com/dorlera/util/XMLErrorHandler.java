package com.dorlera.util;

import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler for XML parse errors.
 *
 */
class XMLErrorHandler extends DefaultHandler {
    private boolean exceptionOnParsingError = false;

    public XMLErrorHandler (boolean exceptionOnParsingError){
    	super();
    	this.exceptionOnParsingError = exceptionOnParsingError;
    }

    /**
    * Handles an error.
    * @exception SAXParseException parse exception.
    */
    @Override
    public void error(SAXParseException ex) throws SAXParseException  {
    	// Recoverable errors are dropped unless the flag is set; warnings and fatal errors keep
    	// DefaultHandler behaviour.
    	if (exceptionOnParsingError)
    		throw ex;
    }
}
