/*
 * A closing tag, carrying only its name and range.
 */
package com.ai.ipu.sql.mgmt.xml.dto;

public class EndTag extends Tag {
}
