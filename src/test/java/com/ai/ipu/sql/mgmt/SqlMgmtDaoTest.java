/*
 * Exercises the file-based DAO (# ids) against five demo users, Ann to Eve, with ages 21, 35, 42,
 * 58 and 63 and ids 1 to 5. It covers plain and typed selects, both paging forms, committed
 * writes, if and foreach SQL, and the unknown-name error. It also checks that a result type
 * recorded for one call does not reach the next. Each test ends by closing the thread's sessions.
 */
package com.ai.ipu.sql.mgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.ipu.database.conn.SqlSessionManager;
import com.ai.ipu.sql.mgmt.impl.BasicSqlMgmtDao;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.RowBounds;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The DAO jobs over SQL kept in src/test/resources/sql/demo/user.xml ("#" ids).
 */
public class SqlMgmtDaoTest {

    /**
     * Bean for typed selects; the tests read name and age from its public fields.
     */
    public static class User {
        public Integer id;
        public String name;
        public Integer age;
    }

    @BeforeClass
    public static void setUp() throws Exception {
        DemoDb.init();
    }

    @After
    public void tearDown() {
        SqlSessionManager.closeSqlSessions();
    }

    private final ISqlMgmtDao dao;

    public SqlMgmtDaoTest() throws Exception {
        // The empty braces make an anonymous subclass; # picks SQL from files.
        dao = new BasicSqlMgmtDao("demo", "#") {};
    }

    @Test
    public void selectGivesMapsOrBeans() throws Exception {
        // Row maps are keyed by upper-case column labels, here NAME.
        assertEquals("Ann", dao.executeSelect("demo.user", "list", null).get(0).get("NAME"));
        // the same SQL in the same session, now as beans
        assertEquals("Ann", dao.executeSelect("demo.user", "list", null, User.class).get(0).name);
        assertEquals("Bob", dao.executeSelect("demo.user", "users", null, User.class).get(1).name);
        assertEquals("Cid", dao.executeSelectOne("demo.user", "one", Collections.singletonMap("id", 3)).get("NAME"));
        assertEquals(Integer.valueOf(58), dao.executeSelectOne("demo.user", "user", Collections.singletonMap("id", 4), User.class).age);
    }

    @Test
    public void pagedSelectGivesThatPageOnly() throws Exception {
        // Page 2 of size 2 skips Ann and Bob and stops after Cid and Dan.
        assertEquals(Arrays.asList("Cid", "Dan"), names(dao.executeSelect("demo.user", "list", null, 2, 2)));
        assertEquals(Arrays.asList("Cid", "Dan"), names(dao.executeSelect("demo.user", "list", null, new RowBounds(2, 2))));
        List<User> page = dao.executeSelect("demo.user", "users", null, 2, 2, User.class);
        assertEquals(2, page.size());
        assertEquals("Cid", page.get(0).name);
        page = dao.executeSelect("demo.user", "users", null, new RowBounds(2, 2), User.class);
        assertEquals(2, page.size());
        // RowBounds(2, 2) gives Cid then Dan, so Dan is second.
        assertEquals("Dan", page.get(1).name);
    }

    @Test
    public void writesAreCommittedByCloseSqlSessions() throws Exception {
        Map<String, Object> user = DemoDb.user("Zed", 99);
        assertEquals(1, dao.executeInsert("demo.user", "insert", user));
        Object id = user.get("id");
        // The insert puts the generated key back into the same map, which later serves as the
        // where value.
        assertNotNull(id);
        SqlSessionManager.closeSqlSessions();
        user.put("age", 100);
        assertEquals(1, dao.executeUpdate("demo.user", "update", user));
        SqlSessionManager.closeSqlSessions();
        // assertEquals(Object, Object) compares Integer 100 with the column value, so AGE must
        // come back as Integer.
        assertEquals(100, dao.executeSelectOne("demo.user", "one", user).get("AGE"));
        assertEquals(1, dao.executeDelete("demo.user", "delete", user));
        SqlSessionManager.closeSqlSessions();
        // After the committed delete the id matches nothing, and a single select gives null.
        assertNull(dao.executeSelectOne("demo.user", "one", user));
    }

    @Test
    public void ifForeachAndComparisonsAsWritten() throws Exception {
        // With name Eve, only her row passes the filter.
        assertEquals(1, dao.executeSelect("demo.user", "list", Collections.singletonMap("name", "Eve")).size());
        // Ids 1 and 3 are Ann and Cid.
        assertEquals(Arrays.asList("Ann", "Cid"),
                names(dao.executeSelect("demo.user", "listByIds", Collections.singletonMap("ids", Arrays.asList(1, 3)))));
        Map<String, Object> range = new HashMap<>();
        range.put("min", 30);
        range.put("max", 60);
        // Between 30 and 60 lie ages 35, 42 and 58, that is Bob, Cid and Dan.
        assertEquals(Arrays.asList("Bob", "Cid", "Dan"), names(dao.executeSelect("demo.user", "ageBetween", range)));
    }

    @Test
    public void missingNameRaisesSqlMgmt001() throws Exception {
        assertRaisesSqlMgmt001(dao, "missing");
    }

    @Test
    public void recordedResultTypeDoesNotLeakToNextSql() throws Exception {
        // the second typed call takes the cached statement
        dao.executeSelect("demo.user", "users", null, User.class);
        dao.executeSelect("demo.user", "users", null, User.class);
        assertTrue(dao.executeSelect("demo.user", "names", null).get(0) instanceof Map);
        try {
            // A typed call that fails must still clear its recorded type, or the untyped select
            // below would map to User.
            dao.executeSelect("demo.user", "missing", null, User.class);
            fail();
        } catch (Exception expected) {
        }
        assertTrue(dao.executeSelect("demo.user", "ages", null).get(0) instanceof Map);
    }

    static void assertRaisesSqlMgmt001(ISqlMgmtDao dao, String name) {
        try {
            dao.executeSelect("demo.user", name, null);
            fail();
        } catch (Exception e) {
            // The message must hold the code with namespace and name, such as
            // SQL_MGMT_001[demo.user, missing].
            assertTrue(e.getMessage(), e.getMessage().contains("SQL_MGMT_001[demo.user, " + name + "]"));
        }
    }

    static List<Object> names(List<Map<String, Object>> rows) {
        // Collects NAME in row order.
        return Arrays.asList(rows.stream().map(row -> row.get("NAME")).toArray());
    }
}
