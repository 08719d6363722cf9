package com.ai.ipu.sql.mgmt;

import com.ai.ipu.database.conn.SqlSessionManager;
import com.ai.ipu.sql.mgmt.impl.BasicSqlMgmtDao;

import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.jdbc.ScriptRunner;

/**
 * The demo database of the tests and the example: H2 in memory, connection "demo" of mybatis-config.xml,
 * set up once a JVM.
 */
public class DemoDb {
    /**
     * Guarded by the class lock of init(). Set last, so a setup that failed part way runs again on
     * the next call.
     */
    private static boolean ready;

    /** SQL_REPOSITORY from the shipped schema, and DEMO_USER with five users (IDs 1 to 5). */
    public static synchronized void init() throws Exception {
        if (ready) {
            return;
        }
        ScriptRunner scriptRunner = new ScriptRunner(SqlSessionManager.takeSqlSession("demo").getConnection());
        // A null log writer keeps the script's statements out of the output.
        scriptRunner.setLogWriter(null);
        scriptRunner.runScript(Resources.getResourceAsReader("schema/sql_repository.sql"));
        // Runs the "#" SQL from sql/demo/user.xml.
        ISqlMgmtDao dao = new BasicSqlMgmtDao("demo", "#") {};
        dao.executeUpdate("demo.user", "createTable", null);
        String[] names = { "Ann", "Bob", "Cid", "Dan", "Eve" };
        // The tests depend on these ages: over 50 matches Dan and Eve, and 30 to 60 matches Bob,
        // Cid and Dan.
        int[] ages = { 21, 35, 42, 58, 63 };
        for (int i = 0; i < names.length; i++) {
            dao.executeInsert("demo.user", "insert", user(names[i], ages[i]));
        }
        // Commits the setup so that later sessions see the rows.
        SqlSessionManager.closeSqlSessions();
        ready = true;
    }

    /** Keeps a SQL in SQL_REPOSITORY, committed, for calls with "@". */
    public static void saveSql(String namespace, String name, String sqlContent) throws Exception {
        Map<String, Object> row = new HashMap<>();
        row.put("namespace", namespace);
        row.put("name", name);
        row.put("sqlContent", sqlContent);
        // Saved through the file SQL demo.repo#save and committed right away, so "@" lookups find
        // it.
        new BasicSqlMgmtDao("demo", "#") {}.executeInsert("demo.repo", "save", row);
        SqlSessionManager.closeSqlSessions();
    }

    public static Map<String, Object> user(String name, int age) {
        Map<String, Object> user = new HashMap<>();
        user.put("name", name);
        user.put("age", age);
        return user;
    }
}
