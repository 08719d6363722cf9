/*
 * Builds placeholder MappedStatements and passes a query result type along one thread through a
 * ThreadLocal, which recordResultType sets, takeResultType reads and removeResultType clears.
 */
package com.ai.ipu.sql.mgmt.util;

import org.apache.ibatis.builder.StaticSqlSource;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.session.Configuration;

public class MybatisUtil {
    private static final ThreadLocal<Class<?>> resultType = new ThreadLocal<>();

    /**
     * 空的MappedStatement, 在 SqlMgmtPlugin 换上真正的SQL之前占位
     */
    public static MappedStatement createEmptyMappedStatement(Configuration configuration, String id) {
        return new MappedStatement.Builder(configuration, id, new StaticSqlSource(configuration, ""), SqlCommandType.UNKNOWN).build();
    }

    /** 记录当前线程下一次查询的结果类型 */
    public static void recordResultType(Class<?> type) {
        resultType.set(type);
    }

    public static Class<?> takeResultType() {
        return resultType.get();
    }

    /**
     * Must follow each recorded query, failed ones included, or a reused thread hands the old type
     * to its next query.
     */
    public static void removeResultType() {
        resultType.remove();
    }

}
