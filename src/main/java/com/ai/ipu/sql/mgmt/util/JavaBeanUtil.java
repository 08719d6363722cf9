/*
 * Copies a property map onto a bean with Commons BeanUtils. Snake_case keys are renamed to
 * camelCase, and LocalDateTime values are turned into "yyyy-MM-dd HH:mm:ss" strings, which the
 * registered DateConverter can parse back for Date properties.
 */
package com.ai.ipu.sql.mgmt.util;

import java.lang.reflect.InvocationTargetException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.converters.DateConverter;

public class JavaBeanUtil {
    public static void populate(Object bean, Map<String, ? extends Object> properties) throws IllegalAccessException, InvocationTargetException {
        Map<String, Object> transProperties = new HashMap<>();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        for (Map.Entry<String, ? extends Object> entry : properties.entrySet()) {
            if(entry.getValue() instanceof LocalDateTime){
                transProperties.put(convertCamelCase(entry.getKey()), ((LocalDateTime) entry.getValue()).format(formatter));
            }else{
                transProperties.put(convertCamelCase(entry.getKey()), entry.getValue());
            }
        }

        // Registration in ConvertUtils is global and repeats on every call, so it sets the pattern
        // for every later conversion to Date.
        DateConverter converter = new DateConverter();
        converter.setPattern("yyyy-MM-dd HH:mm:ss");
        ConvertUtils.register(converter, Date.class);

        BeanUtils.populate(bean, transProperties);
    }

    /**
     * "STATEMENT_ID" gives "statementId", and a key without an underscore is only lowercased, so
     * "NAME" gives "name". A doubled underscore gives an empty segment, which adds nothing.
     */
    public static String convertCamelCase(String key) {
        if (key.indexOf("_") < 0) {
            return key.toLowerCase();
        }

        String[] segments = key.toLowerCase().split("_");
        StringBuilder buf = new StringBuilder();
        int len = segments.length;
        for (int i = 0; i < len; i++) {
            String segment = segments[i];
            if (i > 0) {
                char[] chars = segment.toCharArray();
                if (chars.length > 0 && chars[0] >= 'a' && chars[0] <= 'z') {
                    // Subtracting 32 turns an ASCII lowercase letter into its uppercase form; the
                    // range check above limits this to 'a' through 'z'.
                    chars[0] -= 32;
                }
                segment = new String(chars);
            }
            buf.append(segment);
        }

        return buf.toString();
    }

}
