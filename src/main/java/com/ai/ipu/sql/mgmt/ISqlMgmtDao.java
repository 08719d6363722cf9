/*
 * Declares the calls that run a managed SQL named by namespace and name with a parameter map.
 * Selects return column-keyed maps or beans of a given class, optionally cut by RowBounds or by
 * page number and size. An unknown name fails with a message holding SQL_MGMT_001[namespace,
 * name], as the tests check.
 */
package com.ai.ipu.sql.mgmt;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.RowBounds;

/**
 * 按命名空间和SQL名执行受管SQL的DAO
 */
public interface ISqlMgmtDao {

    List<Map<String, Object>> executeSelect(String namespace, String name, Map<String, Object> param) throws Exception;

    <Type> List<Type> executeSelect(String namespace, String name, Map<String, Object> param, Class<Type> resultType) throws Exception;

    List<Map<String, Object>> executeSelect(String namespace, String name, Map<String, Object> param, RowBounds rowBounds) throws Exception;

    <Type> List<Type> executeSelect(String namespace, String name, Map<String, Object> param, RowBounds rowBounds, Class<Type> resultType)
            throws Exception;

    /**
     * Pages count from 1: pageNo 2 with pageSize 2 gives rows 3 and 4, the same rows as
     * RowBounds(2, 2).
     */
    List<Map<String, Object>> executeSelect(String namespace, String name, Map<String, Object> param, int pageNo, int pageSize) throws Exception;

    <Type> List<Type> executeSelect(String namespace, String name, Map<String, Object> param, int pageNo, int pageSize, Class<Type> resultType)
            throws Exception;

    /**
     * Gives null when no row matches.
     */
    Map<String, Object> executeSelectOne(String namespace, String name, Map<String, Object> param) throws Exception;

    <Type> Type executeSelectOne(String namespace, String name, Map<String, Object> param, Class<Type> resultType) throws Exception;

    int executeInsert(String namespace, String name, Map<String, Object> param) throws Exception;

    int executeUpdate(String namespace, String name, Map<String, Object> param) throws Exception;

    int executeDelete(String namespace, String name, Map<String, Object> param) throws Exception;

}
