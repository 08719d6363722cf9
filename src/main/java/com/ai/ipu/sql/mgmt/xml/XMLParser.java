/*
 * Turns a script into a tree of Paragraphs, made of elements and text, by regular expressions
 * rather than a full XML parser. Start tags and end tags are found in two separate passes and
 * merged into a single list sorted by position. The list is then walked with two parallel stacks:
 * one holds the open start tags, and the other holds the children gathered for each of them. Text
 * found between tags becomes trimmed Text nodes. An end tag that closes nothing, or that does not
 * match the innermost open tag, raises ParseException.
 */
package com.ai.ipu.sql.mgmt.xml;

import com.ai.ipu.sql.mgmt.xml.dto.Element;
import com.ai.ipu.sql.mgmt.xml.dto.EndTag;
import com.ai.ipu.sql.mgmt.xml.dto.Paragraph;
import com.ai.ipu.sql.mgmt.xml.dto.Range;
import com.ai.ipu.sql.mgmt.xml.dto.StartTag;
import com.ai.ipu.sql.mgmt.xml.dto.Tag;
import com.ai.ipu.sql.mgmt.xml.dto.Text;
import com.ai.ipu.sql.mgmt.xml.exception.ParseException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @Title: XMLParser
 * @Description: xml 解析器
 *
 */
public class XMLParser {

    /**
     *
     * @param script
     * @return List<Paragraph>
     */
    public static List<Paragraph> parse(String script) throws ParseException{

        /**
         * 按照 start 位置排序
         */
        List<Tag> list = new ArrayList<>();

        /**
         * 获取 start tag
         */
        String startRegex = "<(\\w+?)(((?: \\w*?=(?:\"|').*?(?:\"|'))*))\\s*>";
        // A start tag is a name followed by zero or more attributes, each preceded by exactly one
        // space and quoted with either ' or ". A self-closing form such as "<x/>" matches neither
        // this regex nor the end-tag one, so it stays part of the surrounding text.
        Pattern startPattern = Pattern.compile(startRegex);
        Matcher startMatcher = startPattern.matcher(script);

        while (startMatcher.find()){
            String tagName = startMatcher.group(1);
            String attrsStr = startMatcher.group(2);
            Map<String, String> attrs = parseAttrs(attrsStr);

            StartTag tag = new StartTag();
            tag.setRange(new Range(startMatcher.start(),startMatcher.end()));
            tag.setTagName(tagName);
            tag.setAttrs(attrs);

            list.add(tag);
        }


        /**
         * 获取 end tag
         */
        String endRegex = "</(\\w+?)\\s*>";
        Pattern endPattern = Pattern.compile(endRegex);
        Matcher endMatcher = endPattern.matcher(script);

        while (endMatcher.find()){
            String tagName = endMatcher.group(1);

            EndTag tag = new EndTag();
            tag.setRange(new Range(endMatcher.start(),endMatcher.end()));
            tag.setTagName(tagName);

            list.add(tag);
        }

        /**
         * 按照 Range 的 start 进行排序 对比 end 进行第二轮排序
         */
        list.sort(new Comparator<Tag>() {
            @Override
            public int compare(Tag o1, Tag o2) {
                return o1.getRange().compareTo(o2.getRange());
            }
        });


        /**
         * 解析过程
         */
        List<Paragraph> elements = new ArrayList<>();
        // Each push on stack is paired with a push on childrenStack, and the end-tag branch pops
        // both together, so the top of childrenStack always holds the children of the innermost
        // open tag.
        Stack<StartTag> stack = new Stack<>();
        Stack<List<Paragraph>> childrenStack = new Stack<>();

        // 上一片段 end 位置
        int start =  0;
        for(Tag tag : list){
            if(tag instanceof StartTag){
                // 起标签之前的当前标签的文本内容 或者 上一标签的标签文本内容
                if(start < tag.getRange().getStart()){
                    // Whitespace-only gaps produce no node. The Text range keeps the untrimmed
                    // bounds of the gap, while its text is trimmed.
                    String str = script.substring(start,tag.getRange().getStart()).trim();

                    if(!"".equals(str)){
                        Text text = new Text();
                        text.setRange(new Range(start,tag.getRange().getStart()));
                        text.setText(str);

                        // Text outside every element (before the first tag or between top-level
                        // elements) is kept at the top level.
                        if(childrenStack.empty()){
                            elements.add(text);
                        }else {
                            childrenStack.peek().add(text);
                        }
                    }
                }

                stack.push((StartTag)tag);
                childrenStack.push(new ArrayList<>());
            }else{
                // An end tag must close the most recently opened tag, and there must be one.
                if(stack.empty() || !tag.getTagName().equals(stack.peek().getTagName())){
                    throw new ParseException("解析失败，XML格式不正确。");
                }

                // 结标签之前的当前标签的文本内容
                if(start < tag.getRange().getStart()){
                    String str = script.substring(start,tag.getRange().getStart()).trim();

                    if(!"".equals(str)){
                        Text text = new Text();
                        text.setRange(new Range(start,tag.getRange().getStart()));
                        text.setText(str);

                        childrenStack.peek().add(text);
                    }
                }

                StartTag startTag = stack.pop();
                Element element = new Element();
                // The range runs from the start tag's "<" to the end of its end tag. "<if
                // test='x'>a</if>" at offset 0 gives element range 0..19, and its child Text "a"
                // gets range 13..14.
                element.setRange(new Range(startTag.getRange().getStart(),tag.getRange().getEnd()));
                element.setTagName(tag.getTagName());
                element.setAttrs(startTag.getAttrs());
                element.setChildren(childrenStack.pop());


                // With no enclosing tag left open, the finished element belongs at the top level.
                // Otherwise it becomes a child of the element that encloses it.
                if(childrenStack.empty()){
                    elements.add(element);
                }else {
                    childrenStack.peek().add(element);
                }
            }

            // Every tag moves the text cursor past itself, so the next gap starts right after the
            // tag just handled.
            start = tag.getRange().getEnd();
        }

        return elements;
    }

    private static Map<String,String> parseAttrs(String str){
        Map<String,String> attrs = new HashMap<>();

        // For " test='a' id=\"b\"" this gives {test=a, id=b}. A value ends at the first quote of
        // either kind, and if a name repeats, its later value replaces the earlier one.
        String regex = "(?:(\\w*?)=(?:(?:\"|')(.*?)(?:\"|')))+(?: |$)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);

        while (matcher.find()){
            attrs.put(matcher.group(1),matcher.group(2));
        }

        return attrs;
    }
}
