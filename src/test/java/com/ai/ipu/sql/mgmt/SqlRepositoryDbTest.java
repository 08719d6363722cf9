/*
 * Exercises the table-based DAO (@ ids). setUp stores a select and an insert in SQL_REPOSITORY;
 * the tests run them, check that the insert is committed and check the unknown-name error.
 */
package com.ai.ipu.sql.mgmt;

import static org.junit.Assert.assertEquals;

import com.ai.ipu.database.conn.SqlSessionManager;
import com.ai.ipu.sql.mgmt.impl.BasicSqlMgmtDao;

import java.util.Collections;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The DAO jobs over SQL kept in the SQL_REPOSITORY table ("@" ids).
 */
public class SqlRepositoryDbTest {

    @BeforeClass
    public static void setUp() throws Exception {
        DemoDb.init();
        DemoDb.saveSql("demo.user", "older", "select NAME from DEMO_USER where AGE > #{age} order by ID");
        DemoDb.saveSql("demo.user", "add", "insert into DEMO_USER (NAME, AGE) values (#{name}, #{age})");
    }

    @After
    public void tearDown() {
        SqlSessionManager.closeSqlSessions();
    }

    private final ISqlMgmtDao dao;

    public SqlRepositoryDbTest() throws Exception {
        // @ makes the DAO look SQL up in the table.
        dao = new BasicSqlMgmtDao("demo", "@") {};
    }

    @Test
    public void selectKeptInTable() throws Exception {
        // the first call finds the SQL under the caller's page, which the finder's own query must not take
        assertEquals("Eve", dao.executeSelect("demo.user", "older", Collections.singletonMap("age", 50), 2, 1).get(0).get("NAME"));
        assertEquals("Dan", dao.executeSelect("demo.user", "older", Collections.singletonMap("age", 50)).get(0).get("NAME"));
    }

    @Test
    public void insertKeptInTableIsCommitted() throws Exception {
        assertEquals(1, dao.executeInsert("demo.user", "add", DemoDb.user("Ray", 99)));
        SqlSessionManager.closeSqlSessions();
        // Reading through the file DAO shows that closeSqlSessions committed the row.
        ISqlMgmtDao fileDao = new BasicSqlMgmtDao("demo", "#") {};
        assertEquals(1, fileDao.executeSelect("demo.user", "list", Collections.singletonMap("name", "Ray")).size());
    }

    @Test
    public void missingNameRaisesSqlMgmt001() throws Exception {
        // Same check as for file SQL.
        SqlMgmtDaoTest.assertRaisesSqlMgmt001(dao, "missing");
    }
}
