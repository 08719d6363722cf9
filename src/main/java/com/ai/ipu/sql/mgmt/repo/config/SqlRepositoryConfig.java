/*
 * Reads the whole stream as UTF-8 and splits it with XMLParser. For each sql element directly
 * under a root element, it copies the source text between the element's tags, trimmed, under the
 * element's name attribute.
 */
package com.ai.ipu.sql.mgmt.repo.config;

import com.ai.ipu.sql.mgmt.repo.SqlRepositoryWithFileFinder;
import com.ai.ipu.sql.mgmt.xml.XMLParser;
import com.ai.ipu.sql.mgmt.xml.dto.Element;
import com.ai.ipu.sql.mgmt.xml.dto.Paragraph;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一个SQL配置文件: 根元素下的每个 &lt;sql name="..."&gt; 为一条SQL, 内容原样保留(含内部标签)
 */
public class SqlRepositoryConfig {
    /**
     * Kept in file order; a repeated name replaces the earlier entry in its first place.
     */
    private final Map<String, Map<String, String>> sqlRepositories = new LinkedHashMap<>();

    public SqlRepositoryConfig(InputStream inputStream) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // read gives -1 at end of stream, which ends the loop.
        for (int len; (len = inputStream.read(buf)) > 0;) {
            out.write(buf, 0, len);
        }
        // SQL中的大小于号不是合法XML, 所以用XMLParser解析
        String script = out.toString("UTF-8");
        for (Paragraph root : XMLParser.parse(script)) {
            // 根元素之外的文本(如 <?xml?> 声明)不含SQL
            if (!(root instanceof Element)) {
                continue;
            }
            for (Paragraph paragraph : ((Element) root).getChildren()) {
                if (paragraph instanceof Element && "sql".equals(((Element) paragraph).getTagName())) {
                    Element sql = (Element) paragraph;
                    // 起标签之后到结标签之前的原文
                    int start = script.indexOf('>', sql.getRange().getStart()) + 1;
                    int end = script.lastIndexOf("</", sql.getRange().getEnd() - 1);
                    Map<String, String> sqlRepository = new HashMap<>();
                    sqlRepository.put("name", sql.getAttrs().get("name"));
                    sqlRepository.put(SqlRepositoryWithFileFinder.KEY_SQL, script.substring(start, end).trim());
                    sqlRepositories.put(sql.getAttrs().get("name"), sqlRepository);
                }
            }
        }
    }

    public Map<String, Map<String, String>> getSqlRepositories() {
        return sqlRepositories;
    }
}
