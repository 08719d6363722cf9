/*
 * Raised by XMLParser, for example when an end tag closes another tag.
 */
package com.ai.ipu.sql.mgmt.xml.exception;

public class ParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}
