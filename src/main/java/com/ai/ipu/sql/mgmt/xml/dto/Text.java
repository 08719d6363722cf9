/*
 * Plain text between tags, holding the characters as given.
 */
package com.ai.ipu.sql.mgmt.xml.dto;

public class Text extends Paragraph {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
