/*
 * Reads managed SQL from the SQL_REPOSITORY table over the connection of the sqlmgmt session. Each
 * row becomes a SqlRepository marked Db, so its id uses @. The single lookup and the full load
 * share one query routine.
 */
package com.ai.ipu.sql.mgmt.repo;

import com.ai.ipu.database.conn.SqlSessionManager;
import com.ai.ipu.sql.mgmt.util.JavaBeanUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.jdbc.SqlRunner;

/**
 * 从数据库表 SQL_REPOSITORY 读取SQL, 表结构见 schema/sql_repository.sql
 */
public class SqlRepositoryWithDbFinder implements ISqlRepositoryFinder {
    /** 读取 SQL_REPOSITORY 的连接名, 接入端在 mybatis-config.xml 中配置同名的 environment */
    public static final String CONN_NAME = "sqlmgmt";
    private static final String SELECT_ALL = "SELECT NAMESPACE, NAME, SQL_CONTENT FROM SQL_REPOSITORY";
    private static final String SELECT_ONE = SELECT_ALL + " WHERE NAMESPACE = ? AND NAME = ?";

    @Override
    public SqlRepository findSqlRepository(String namespace, String name) throws Exception {
        List<SqlRepository> sqlRepositories = selectSqlRepositories(SELECT_ONE, namespace, name);
        // If a namespace and name appear more than once, only the first row is kept.
        return sqlRepositories.isEmpty() ? null : sqlRepositories.get(0);
    }

    @Override
    public List<SqlRepository> loadSqlRepository() throws Exception {
        return selectSqlRepositories(SELECT_ALL);
    }

    private List<SqlRepository> selectSqlRepositories(String sql, Object... args) throws Exception {
        // 直接在JDBC连接上执行, 不经过MyBatis的Executor, 以免PageHelper把调用方的分页用在这里
        Connection connection = SqlSessionManager.takeSqlSession(CONN_NAME).getConnection();
        List<SqlRepository> sqlRepositories = new ArrayList<>();
        // SqlRunner binds args to the ? marks in order and returns each row as a map keyed by its
        // upper-case column label.
        for (Map<String, Object> row : new SqlRunner(connection).selectAll(sql, args)) {
            SqlRepository sqlRepository = new SqlRepository();
            JavaBeanUtil.populate(sqlRepository, row);
            // Fixed to Db whatever the row holds, which makes getStatementId use @.
            sqlRepository.setConfigType(SqlRepository.ConfigType.Db);
            sqlRepositories.add(sqlRepository);
        }
        return sqlRepositories;
    }
}
