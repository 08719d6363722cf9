/*
 * Runs a unit of work against the demo data: insert, select and page through file SQL, then close
 * the sessions. It then stores a select in SQL_REPOSITORY and runs it by its @ id.
 */
package com.ai.ipu.sql.mgmt.example;

import com.ai.ipu.database.conn.SqlSessionManager;
import com.ai.ipu.sql.mgmt.DemoDb;
import com.ai.ipu.sql.mgmt.ISqlMgmtDao;
import com.ai.ipu.sql.mgmt.impl.BasicSqlMgmtDao;

import java.util.Collections;
import java.util.Map;

/**
 * The host's part in one unit of work: DAOs over the H2 connection "demo" of mybatis-config.xml, SQL from
 * sql/demo/user.xml ("#") and from the SQL_REPOSITORY table ("@"), then closeSqlSessions().
 */
public class Example {

    public static void main(String[] args) throws Exception {
        DemoDb.init();
        ISqlMgmtDao dao = new BasicSqlMgmtDao("demo", "#") {};

        Map<String, Object> user = DemoDb.user("Fay", 30);
        // The printed id is the generated key that the insert wrote into the map.
        System.out.println("insert: " + dao.executeInsert("demo.user", "insert", user) + " row, id " + user.get("id"));
        System.out.println("select: " + dao.executeSelect("demo.user", "list", Collections.singletonMap("name", "Fay")));
        // pageNo 2 with pageSize 2 gives the third and fourth rows.
        System.out.println("page 2 of 2 rows: " + dao.executeSelect("demo.user", "list", null, 2, 2));
        SqlSessionManager.closeSqlSessions();

        // saveSql commits on its own before the @ DAO reads the table.
        DemoDb.saveSql("demo.user", "older", "select NAME, AGE from DEMO_USER where AGE > #{age} order by ID");
        ISqlMgmtDao dbDao = new BasicSqlMgmtDao("demo", "@") {};
        System.out.println("@ select: " + dbDao.executeSelect("demo.user", "older", Collections.singletonMap("age", 50)));
        SqlSessionManager.closeSqlSessions();
    }
}
