/*
 * Base of text, tags and elements; each holds its source range.
 */
package com.ai.ipu.sql.mgmt.xml.dto;

/**
 * 文本中的一个片段
 */
public abstract class Paragraph {
    private Range range;

    public Range getRange() {
        return range;
    }

    public void setRange(Range range) {
        this.range = range;
    }
}
