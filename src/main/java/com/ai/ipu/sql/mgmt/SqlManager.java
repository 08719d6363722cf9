/*
 * Keeps two process-wide static caches: file-configured SQL, loaded once on the first
 * getSqlRepositoryCache call, and assembled MappedStatements that callers fill and read.
 */
package com.ai.ipu.sql.mgmt;

import com.ai.ipu.sql.mgmt.repo.SqlRepository;
import com.ai.ipu.sql.mgmt.repo.SqlRepositoryFinderFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ibatis.mapping.MappedStatement;

/**
 * SQL管理的缓存
 */
public class SqlManager {
    private static Map<String, SqlRepository> sqlRepositoryCache;
    private static final Map<String, MappedStatement> mappedStatementCache = new ConcurrentHashMap<>();

    /**
     * 文件配置的SQL, 以 namespace#name 为键, 首次使用时从文件一次加载
     */
    public static synchronized Map<String, SqlRepository> getSqlRepositoryCache() throws Exception {
        // A failed load throws before the field is set, so the next call tries again.
        if (sqlRepositoryCache == null) {
            Map<String, SqlRepository> cache = new HashMap<>();
            for (SqlRepository sqlRepository : SqlRepositoryFinderFactory.createSqlRepositoryFinder(SqlRepository.ConfigType.File).loadSqlRepository()) {
                cache.put(sqlRepository.getStatementId(), sqlRepository);
            }
            // Assigned only after the loop, so no caller sees a half-filled map; a repeated
            // statement id keeps the last entry.
            sqlRepositoryCache = cache;
        }
        return sqlRepositoryCache;
    }

    /**
     * 以请求的Statement id 为键, 缓存装配好的MappedStatement
     */
    public static Map<String, MappedStatement> getMappedStatementCache() {
        return mappedStatementCache;
    }

}
