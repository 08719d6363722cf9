/*
 * Children are set by the parser; SqlRepositoryConfig walks them to find sql elements.
 */
package com.ai.ipu.sql.mgmt.xml.dto;

import java.util.List;

/**
 * 元素: 起标签的名称和属性, 加上子片段; range 从起标签开始到结标签结束
 */
public class Element extends StartTag {
    private List<Paragraph> children;

    public List<Paragraph> getChildren() {
        return children;
    }

    public void setChildren(List<Paragraph> children) {
        this.children = children;
    }
}
