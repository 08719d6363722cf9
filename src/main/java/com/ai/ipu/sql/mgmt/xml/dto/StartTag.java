/*
 * An opening tag with its attributes keyed by name, such as name on sql.
 */
package com.ai.ipu.sql.mgmt.xml.dto;

import java.util.Map;

public class StartTag extends Tag {
    private Map<String, String> attrs;

    public Map<String, String> getAttrs() {
        return attrs;
    }

    public void setAttrs(Map<String, String> attrs) {
        this.attrs = attrs;
    }
}
