/*
 * Collects SQL statement definitions from XML files under a "sql" directory, both in registered
 * jars and at the classpath root, and turns each one into a SqlRepository bean. loadSqlRepository
 * first walks the jars with overwriting disabled and then walks the classpath root with
 * overwriting enabled. For each file, the namespace is derived from its path below "sql/", and
 * inputStreamDo stores one bean per definition in sqlRepositoryMap, keyed by statement id.
 * sqlRootPath is shared state: directory loading sets it, and SqlRepositoryFileOperation reads it
 * to make paths relative. findSqlRepository reads SqlManager's cache rather than this map.
 */
package com.ai.ipu.sql.mgmt.repo;

import com.ai.ipu.basic.file.FileRecursion;
import com.ai.ipu.basic.file.impl.BasicFileOperation;
import com.ai.ipu.basic.file.jar.IJarOperation;
import com.ai.ipu.basic.file.jar.JarRecursion;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.sql.mgmt.SqlManager;
import com.ai.ipu.sql.mgmt.repo.config.SqlRepositoryConfig;
import com.ai.ipu.sql.mgmt.util.JavaBeanUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

public class SqlRepositoryWithFileFinder implements ISqlRepositoryFinder {
    private static final ILogger logger = IpuLoggerFactory.createLogger(SqlRepositoryWithFileFinder.class);
    public static final String KEY_SQL = "sql_content";
    public static final String KEY_NAMESPACE = "namespace";
    private String sqlRootPath;

    private Map<String, SqlRepository> sqlRepositoryMap;

    @Override
    public SqlRepository findSqlRepository(String namespace, String name) throws Exception {
        // The cache key joins namespace and name with "#": namespace "user.order" and name
        // "findById" give "user.order#findById".
        String key = namespace.concat("#").concat(name);
        return SqlManager.getSqlRepositoryCache().get(key);
    }

    @Override
    public List<SqlRepository> loadSqlRepository() throws Exception {
        // The map is recreated on every call, so a reload starts empty and nothing from an earlier
        // load is kept.
        sqlRepositoryMap = new HashMap<>();

        // Jar definitions load with isOverwrite false, so a definition already present from an
        // earlier jar is reported as error SQL_MGMT_001.
        Set<URL> jarPaths = SqlRepositoryFinderFactory.takeSqlFileJars();
        if (jarPaths != null) {
            for (URL jarPath : jarPaths) {
                loadSqlRepositoryList(jarPath, false);
            }
        }

        // The classpath root loads last and with overwriting allowed, so its definitions replace
        // any equal ones already taken from the jars.
        URL jarPath = getClass().getResource("/");
        loadSqlRepositoryList(jarPath, true);

        return new ArrayList<>(sqlRepositoryMap.values());
    }


    /**
     * 工程中配的优先
     *
     * @param jarPath
     * @param isOverwrite
     */
    private void loadSqlRepositoryList(URL jarPath, boolean isOverwrite) throws Exception {
        // The decoded form is used only for the suffix tests and the log; the undecoded URL is the
        // one that gets opened.
        String jarName = jarPath.toExternalForm();
        jarName = URLDecoder.decode(jarName, "UTF-8");
        logger.info("jarName:" + jarName);
        if (jarName.endsWith(".jar")) {
            // A plain jar URL is wrapped as "jar:<url>!/" so that it can be opened as a
            // JarURLConnection.
            URL url = new URL("jar:" + jarPath.toExternalForm() + "!/");
            JarURLConnection jarCon = (JarURLConnection) url.openConnection();
            JarFile jarFile = jarCon.getJarFile();

            JarRecursion jarRecursion = new JarRecursion(new SqlRepositoryJarOperation(jarFile, isOverwrite));
            jarRecursion.recursion(jarFile);
        } else if (jarName.endsWith("!/")) {
            JarURLConnection jarCon = (JarURLConnection) jarPath.openConnection();
            JarFile jarFile = jarCon.getJarFile();

            JarRecursion jarRecursion = new JarRecursion(new SqlRepositoryJarOperation(jarFile, isOverwrite));
            jarRecursion.recursion(jarFile);
        } else {
            // 文件形式运行的
            sqlRootPath = URLDecoder.decode(jarPath.getPath().replace("+", "%2B"), "UTF-8") + "sql";
            FileRecursion fileRecursion = new FileRecursion(new SqlRepositoryFileOperation(isOverwrite));
            fileRecursion.recursion(sqlRootPath);
        }
    }

    class SqlRepositoryJarOperation implements IJarOperation {
        private JarFile jarFile;
        private boolean isOverwrite;

        public SqlRepositoryJarOperation(JarFile jarFile, boolean isOverwrite) {
            this.jarFile = jarFile;
            this.isOverwrite = isOverwrite;
        }

        /**
         * Path "sql/user/order.xml" becomes "user/order.xml", then "user.order.xml", then
         * namespace "user.order". inputStreamDo closes the stream opened here.
         */
        public void fileDo(String path) throws Exception {
            String namespace = path.replaceFirst("^sql/", "");
            namespace = namespace.replace("/", ".");
            if (namespace.endsWith(".xml")) {
                namespace = namespace.replace(".xml", "");
            }
            logger.debug(path);
            InputStream inputStream = jarFile.getInputStream(jarFile.getJarEntry(path));
            inputStreamDo(namespace, inputStream, isOverwrite);
        }

        public boolean fileFliter(String fileName) {
            return true;
        }

        /**
         * Only directories under "sql/" pass, and fileFliter accepts any file name, so the
         * directory filter is the only restriction for jar entries.
         */
        public boolean dirFliter(String dirName) {
            if (dirName.startsWith("sql/")) {
                return true;
            }
            return false;
        }
    }

    class SqlRepositoryFileOperation extends BasicFileOperation {
        private boolean isOverwrite;

        public SqlRepositoryFileOperation(boolean isOverwrite) {
            this.isOverwrite = isOverwrite;
        }

        public void fileDo(File file) throws Exception {
            String filePath = file.getAbsolutePath().replace(File.separator, "/");
            if (filePath.startsWith("/")) {
                filePath = filePath.substring(1);
            }

            filePath = filePath.replace(sqlRootPath.substring(1), "");
            if (filePath.startsWith("/")) {
                filePath = filePath.substring(1);
            }

            String namespace = filePath.replace("/", ".");
            if (namespace.endsWith(".xml")) {
                namespace = namespace.replace(".xml", "");
            }
            logger.debug(file.toString());
            InputStream fis = new FileInputStream(file);
            inputStreamDo(namespace, fis, isOverwrite);
        }

        public boolean fileFliter(File dir, String name) {
            if (name.endsWith(".xml")) {
                return true;
            }
            return false;
        }
    }

    /**
     * Matching uses containsValue, so what counts as a duplicate depends on SqlRepository's
     * equals.
     */
    private boolean containSqlRepository(SqlRepository sqlRepository) {
        if (sqlRepositoryMap.containsValue(sqlRepository)) {
            return true;
        }

        return false;
    }

    private void inputStreamDo(String namespace, InputStream fis, boolean isOverwrite) throws Exception {
        try {
            // Each top-level name maps to the properties of one definition. The namespace is added
            // before populating so that the bean carries it. JavaBeanUtil turns the snake_case
            // keys into bean property names.
            Map<String, Map<String, String>> sqlReposMap = new SqlRepositoryConfig(fis).getSqlRepositories();
            Iterator<String> keys = sqlReposMap.keySet().iterator();
            while (keys.hasNext()) {
                String name = keys.next();
                Map<String, String> sqlRepoMap = sqlReposMap.get(name);
                sqlRepoMap.put(KEY_NAMESPACE, namespace);
                SqlRepository sqlRepository = new SqlRepository();
                JavaBeanUtil.populate(sqlRepository, sqlRepoMap);
                sqlRepository.setConfigType(SqlRepository.ConfigType.File);

                // The new bean is checked against every bean loaded so far, from jars and
                // directories alike.
                boolean overwriteFlag = containSqlRepository(sqlRepository);

                if (overwriteFlag) {
                    if (isOverwrite == false) {
                        IpuUtility.errorCode("SQL_MGMT_001",
                                new String[]{sqlRepository.getNamespace(), sqlRepository.getName()});
                    } else {
                        logger.info("配置文件冲突，使用应用工程的[" + sqlRepository.getNamespace() + "，" + sqlRepository.getName()
                                + "]配置。");
                    }
                }

                // The bean is stored even after a conflict, so in overwrite mode a later
                // definition replaces the earlier one that has the same statement id.
                sqlRepositoryMap.put(sqlRepository.getStatementId(), sqlRepository);
            }
        } finally {
            // Closing in finally releases the jar entry or file stream even when parsing or
            // populating fails.
            fis.close();
        }
    }
}
