/*
 * Finds one managed SQL, or loads all of them from one source.
 */
package com.ai.ipu.sql.mgmt.repo;

import java.util.List;

/**
 * 受管SQL的查找者
 */
public interface ISqlRepositoryFinder {

    /** 没有该SQL时返回 null */
    SqlRepository findSqlRepository(String namespace, String name) throws Exception;

    List<SqlRepository> loadSqlRepository() throws Exception;

}
