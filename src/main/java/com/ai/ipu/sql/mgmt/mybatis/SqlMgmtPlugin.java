/*
 * Intercepts MyBatis Executor query and update calls and, for statement ids containing "#" or "@",
 * replaces the mapped statement with one built from SQL text found in a SqlRepository: a database
 * source for "@" and a file source for "#". The built statement is stored in SqlManager's shared
 * cache under the request id, extended with any result class the DAO recorded through MybatisUtil,
 * and is reused on later calls. Building runs preSqlContent and charReplace to turn plain or
 * tagged SQL into XML and parses it to an XNode. The default language driver then makes the
 * SqlSource, and result maps, cache and key generation are added from the element's attributes.
 */
package com.ai.ipu.sql.mgmt.mybatis;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.sql.mgmt.SqlManager;
import com.ai.ipu.sql.mgmt.repo.SqlRepository;
import com.ai.ipu.sql.mgmt.repo.SqlRepositoryFinderFactory;
import com.ai.ipu.sql.mgmt.util.MybatisUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.cache.Cache;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.executor.keygen.Jdbc3KeyGenerator;
import org.apache.ibatis.executor.keygen.NoKeyGenerator;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.parsing.XNode;
import org.apache.ibatis.parsing.XPathParser;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.scripting.LanguageDriver;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

/**
 * 对于SQL管理的特别处理插件类
 * <p>
 * 假如接入端调用的Statement, 是以 <code>#</code> 或 <code>@</code> 为包分隔符, 则进行SQL的查询和装配
 *
 */
@Intercepts({
    @Signature(type = Executor.class, method = "query", args = { MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class }),
    @Signature(type = Executor.class, method = "update", args = { MappedStatement.class, Object.class }) })
public class SqlMgmtPlugin implements Interceptor {

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        try {
            return interceptSqlMgmt(invocation);
        } finally {
            // DAO记录的结果类型只用于本次请求, 命中缓存或查找失败时也要清除
            MybatisUtil.removeResultType();
        }
    }

    private Object interceptSqlMgmt(Invocation invocation) throws Throwable {
        // 获取请求参数
        Object[] args = invocation.getArgs();
        // Both intercepted signatures take the MappedStatement first and the parameter object
        // second, so the same indexes serve query and update.
        MappedStatement mappedStatement = (MappedStatement) args[0];
        Object params = args[1];
        String id = mappedStatement.getId();

        if (mappedStatement != null && (id.contains("#") || id.contains("@"))) {
            Map<String, MappedStatement> msCache = SqlManager.getMappedStatementCache();
            // DAO记录了结果类型时, 缓存键和Statement id带上类型名, 同一SQL按Map或按类型返回互不混用(含会话缓存)
            Class<?> resultType = MybatisUtil.takeResultType();
            // For id "user#list" with a recorded class demo.User the key becomes
            // "user#list-demo.User"; without a recorded class it stays "user#list".
            String statementId = null == resultType ? id : id.concat("-").concat(resultType.getName());

            // A cached statement is swapped in, so the SQL repository is read only once per id and
            // type; later content changes are not picked up.
            if (msCache.containsKey(statementId)) {
                // Swapping args[0] makes proceed run the executor with the replacement statement,
                // while the parameter, bounds and handler are left as they were.
                args[0] = msCache.get(statementId);
                return invocation.proceed();
            }

            Configuration configuration = mappedStatement.getConfiguration();
            // 查找对应的SqlRepository, 来源有两种: 数据库配置(@) 或文件配置(#)
            SqlRepository sqlRepository = findSqlRepository(configuration, mappedStatement);

            // 创建新的MappedStatement.
            MappedStatement newMappedStatement = createMappedStatement(configuration, mappedStatement, params, sqlRepository, statementId);

            args[0] = newMappedStatement;
            // Cached under the requesting id (with the recorded type), not the repository statement
            // id, so the next lookup above hits.
            msCache.put(statementId, newMappedStatement);
            return invocation.proceed();
        }
        // Statements without a separator pass through unchanged.
        return invocation.proceed();
    }

    @Override
    public Object plugin(Object target) {
        return Plugin.wrap(target, this);
    }

    @Override
    public void setProperties(Properties properties) {
    }

    private MappedStatement createMappedStatement(Configuration configuration, MappedStatement mappedStatement, Object params, SqlRepository sqlRepository,
            String statementId) throws Exception {

        String sqlContent = preSqlContent(sqlRepository.getSqlContent());
        XNode xNode = createXNode(sqlContent);
        SqlSource sqlSource = createSqlSource(configuration, xNode, params);
        // 根据Sql的标签获得对应的sql操作类型
        SqlCommandType sqlCommandType = SqlCommandType.valueOf(xNode.getNode().getNodeName().toUpperCase());

        String resultMap = xNode.getStringAttribute("resultMap");
        String cacheRef = xNode.getStringAttribute("cache-ref");
        Boolean useGeneratedKeys = xNode.getBooleanAttribute("useGeneratedKeys");
        String keyProperty = xNode.getStringAttribute("keyProperty");

        String strResultType = xNode.getStringAttribute("resultType");
        // The value is loaded with Class.forName rather than through MyBatis type aliases, so it
        // must be a fully qualified class name; plain select text wrapped by preSqlContent carries
        // java.util.Map here.
        Class<?> resultType = null == strResultType ? null : Class.forName(strResultType);
        // 查找当前的ResultMap
        List<ResultMap> resultMaps = getStatementResultMaps(configuration, resultMap, resultType, sqlRepository);
        Cache cache = getCache(configuration, cacheRef, sqlRepository.getNamespace());
        // The new statement takes the cache key as its id, which differs from the repository
        // statement id used to name the inline result maps.
        MappedStatement.Builder builder = new MappedStatement.Builder(mappedStatement.getConfiguration(), statementId, sqlSource, sqlCommandType);

        // Generated keys are read through JDBC only when useGeneratedKeys is true, and every
        // element other than select clears the cache when it executes.
        builder.resultMaps(resultMaps).cache(cache)
            .keyGenerator(null == useGeneratedKeys || !useGeneratedKeys ? NoKeyGenerator.INSTANCE : Jdbc3KeyGenerator.INSTANCE).keyProperty(keyProperty)
            .flushCacheRequired(!"select".equals(xNode.getNode().getNodeName()));
        return builder.build();
    }

    private SqlRepository findSqlRepository(Configuration configuration, MappedStatement mappedStatement) throws Exception {
        String id = mappedStatement.getId();

        String namespace = namespace(id);
        String name = name(id);
        // id中以@分隔是数据库配置，以#分隔是文件配置
        SqlRepository.ConfigType configType;
        // When both separators appear, "@" takes precedence, so the database source is used and
        // the namespace and name are split at the last "@".
        if (id.contains("@")) {
            configType = SqlRepository.ConfigType.Db;
        } else {
            configType = SqlRepository.ConfigType.File;
        }

        SqlRepository sqlRepository = SqlRepositoryFinderFactory.createSqlRepositoryFinder(configType).findSqlRepository(namespace, name);

        if (sqlRepository == null) {
            // A missing repository is reported through IpuUtility.errorCode with code
            // SQL_MGMT_001, passing the namespace and name as arguments.
            IpuUtility.errorCode("SQL_MGMT_001", new String[] { namespace, name });
        } else {
            // The found repository is tagged with the source it came from.
            sqlRepository.setConfigType(configType);
        }

        return sqlRepository;
    }

    public SqlSource createSqlSource(Configuration configuration, XNode xNode, Object param) throws Exception {
        LanguageDriver languageDriver = configuration.getDefaultScriptingLanguageInstance();
        // The runtime class of the parameter is passed to the driver as the parameter type; when
        // there is no parameter, null is passed.
        return languageDriver.createSqlSource(configuration, xNode, param == null ? null : param.getClass());
    }

    // Text that does not start with a tag is wrapped in an element chosen by its first keyword,
    // ignoring case, so "SELECT * FROM t" becomes a select element with resultType java.util.Map;
    // text that starts with any other keyword is left unwrapped.
    private String preSqlContent(String script) {
        String lowerScript = script.trim().toLowerCase();
        if (!lowerScript.startsWith("<")) {
            if (lowerScript.startsWith("select")) {
                script = "<select resultType=\"java.util.Map\">".concat(script).concat("</select>");
            } else if (lowerScript.startsWith("update")) {
                script = "<update>".concat(script).concat("</update>");
            } else if (lowerScript.startsWith("insert")) {
                script = "<insert>".concat(script).concat("</insert>");
            } else if (lowerScript.startsWith("delete")) {
                script = "<delete>".concat(script).concat("</delete>");
            }
        }

        return charReplace(script);
    }

    private String charReplace(String script) {
        // Escapes every angle bracket and then restores only those that form a recognised tag:
        // "<if test=\"a != null\">" and "</if>" become tags again, while "a < b and c > d" stays
        // escaped because the text between its brackets contains " and ". Escaping && first keeps
        // logical operators legal XML.
        script = script.replaceAll("&&", "&amp;&amp;");
        // 替换以保证写在表达式里的大小于号不被XML解析
        script = script.replaceAll("<", "&lt;");
        script = script.replaceAll(">", "&gt;");

        // 属性值中的大小于号还原
        script = script.replaceAll("=\\s*\"([^\"]*)(&lt;)([^\"]*)\"", "=\"$1<$3\"");
        // Restoring brackets inside quoted values first lets the tag rules below match: <if
        // test="age > 18"> is &lt;if test="age > 18"&gt; at this point, and the if rule then turns
        // it back into a tag.
        script = script.replaceAll("=\\s*\"([^\"]*)(&gt;)([^\"]*)\"", "=\"$1>$3\"");

        // 替换官方文档的if xml标签
        script = script.replaceAll("&lt;(if\\s+test\\s*=\\s*\"[^\"]*\"\\s*)&gt;", "<$1>");

        // 替换官方文档的when xml标签
        script = script.replaceAll("&lt;(when\\s+test\\s*=\\s*\"[^\"]*\"\\s*)&gt;", "<$1>");

        // 替换官方文档的trim xml标签
        script = script.replaceAll("&lt;(trim(\\s+(prefix|suffix|prefixOverrides|suffixOverrides)\\s*=\\s*\"[^\"]*\")*\\s*)&gt;", "<$1>");

        // 替换官方文档的foreach xml标签，需含separator属性
        script = script.replaceAll("&lt;(foreach\\s+(((?! [aA][nN][dD] | [oO][rR] |&lt;|&gt;|,).)+\\s+)*separator\\s*=\\s*\"[^\"]*\"(\\s+((?! [aA][nN][dD] | [oO][rR] |&lt;|&gt;|,).)*)*\\s*)&gt;", "<$1>");

        // 处理其他非上述标签的xml标签
        script = script.replaceAll("&lt;(((?! [aA][nN][dD] | [oO][rR] |&lt;|&gt;|,| [wW][hH][eE][rR][eE] ).)+)&gt;", "<$1>");

        // Any bracket that was not restored stays an entity, which the XML parser reads as a
        // literal character in the SQL text.
        return script;
    }

    private XNode createXNode(String script) throws IOException {
        InputStream inputStream = null;
        XNode xNode = null;
        try {
            // The script is encoded with the platform default charset.
            inputStream = new ByteArrayInputStream(script.getBytes());
            XPathParser xPathParser = new XPathParser(inputStream);
            // The XPath union returns the first select, delete, update or insert element in the
            // parsed document.
            xNode = xPathParser.evalNode("select|delete|update|insert");
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }

        return xNode;
    }

    private Cache getCache(Configuration configuration, String cacheRef, String namespace) {
        // A cache-ref attribute that names a registered cache takes precedence; otherwise the
        // cache of the repository's namespace is used, and if neither exists the statement gets no
        // second-level cache.
        if (null != cacheRef && configuration.hasCache(cacheRef)) {
            return configuration.getCache(cacheRef);
        }

        if (configuration.hasCache(namespace)) {
            return configuration.getCache(namespace);
        }

        return null;
    }

    private List<ResultMap> getStatementResultMaps(Configuration configuration, String resultMap, Class<?> resultType, SqlRepository sqlRepository) {
        // A type recorded by the DAO overrides resultMap and resultType attributes.
        if (MybatisUtil.takeResultType() != null) {
            // The recorded class becomes an inline result map with no explicit mappings, which
            // leaves columns to MyBatis auto-mapping, and the record is removed once it has been
            // used.
            ResultMap map = new ResultMap.Builder(configuration, sqlRepository.getStatementId() + "-Inline", MybatisUtil.takeResultType(), new ArrayList<>(), null).build();
            MybatisUtil.removeResultType();
            return Collections.singletonList(map);
        } else if (null != resultMap) {
            // 存在resultMap的处理
            ResultMap map = configuration.getResultMap(String.join(".", sqlRepository.getNamespace(), resultMap));
            // The resultMap attribute was looked up as namespace.resultMap, so it must name a map
            // registered under the repository's namespace.
            return Collections.singletonList(map);
        } else if (null != resultType) {
            // 存在resultType的处理
            ResultMap map = new ResultMap.Builder(configuration, sqlRepository.getStatementId() + "-Inline", resultType, new ArrayList<>(), null).build();
            return Collections.singletonList(map);
        }

        // With no recorded type, no resultMap and no resultType, the statement has no result maps,
        // which suits insert, update and delete elements.
        return Collections.emptyList();
    }
    
    private String namespace(String id) {
        if (id.contains("@")) {
            // Splits at the last separator, so "a.b.c@list" gives namespace "a.b.c" and name
            // "list"; "@" is checked first, the same way findSqlRepository chooses the source.
            return id.substring(0, id.lastIndexOf("@"));
        }
        return id.substring(0, id.lastIndexOf("#"));
    }

    private String name(String id) {
        if (id.contains("@")) {
            return id.substring(id.lastIndexOf("@") + 1);
        }
        return id.substring(id.lastIndexOf("#") + 1);
    }

}
