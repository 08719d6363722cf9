/*
 * Adds the tag name shared by start tags, end tags and elements.
 */
package com.ai.ipu.sql.mgmt.xml.dto;

public abstract class Tag extends Paragraph {
    private String tagName;

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }
}
