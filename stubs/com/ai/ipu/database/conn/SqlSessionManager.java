/* Stand-in (stubs/): the maker's database library, only the members this project calls. */
package com.ai.ipu.database.conn;

import com.ai.ipu.sql.mgmt.ibatis.session.IpuConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.builder.xml.XMLConfigBuilder;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;

/**
 * 按连接名管理当前线程的SqlSession。连接即类路径上 mybatis-config.xml 中的 environment, 其 id 为连接名。
 */
public class SqlSessionManager {
    private static final String CONFIG_FILE = "mybatis-config.xml";
    private static final Map<String, SqlSessionFactory> factories = new HashMap<>();
    private static final ThreadLocal<Map<String, SqlSession>> sessions = ThreadLocal.withInitial(HashMap::new);
    private static final ThreadLocal<Set<String>> needCommits = ThreadLocal.withInitial(HashSet::new);

    /** 当前线程该连接的SqlSession, 首次使用时打开, 不自动提交 */
    public static SqlSession takeSqlSession(String connName) throws IOException {
        SqlSession sqlSession = sessions.get().get(connName);
        if (sqlSession == null) {
            sqlSession = takeSqlSessionFactory(connName).openSession(false);
            sessions.get().put(connName, sqlSession);
        }
        return sqlSession;
    }

    /** 标记该连接在 closeSqlSessions 时提交 */
    public static void saveNeedCommit(String connName) {
        needCommits.get().add(connName);
    }

    /** 一个工作单元结束时调用: 提交标记过的连接, 回滚其他连接, 然后全部关闭 */
    public static void closeSqlSessions() {
        Set<String> needCommit = needCommits.get();
        try {
            for (Map.Entry<String, SqlSession> entry : sessions.get().entrySet()) {
                try {
                    if (needCommit.contains(entry.getKey())) {
                        entry.getValue().commit();
                    } else {
                        entry.getValue().rollback();
                    }
                } finally {
                    entry.getValue().close();
                }
            }
        } finally {
            sessions.remove();
            needCommits.remove();
        }
    }

    private static synchronized SqlSessionFactory takeSqlSessionFactory(String connName) throws IOException {
        SqlSessionFactory factory = factories.get(connName);
        if (factory == null) {
            try (InputStream inputStream = Resources.getResourceAsStream(CONFIG_FILE)) {
                XMLConfigBuilder builder = new XMLConfigBuilder(IpuConfiguration.class, inputStream, connName, null);
                factory = new SqlSessionFactoryBuilder().build(builder.parse());
            }
            factories.put(connName, factory);
        }
        return factory;
    }
}
