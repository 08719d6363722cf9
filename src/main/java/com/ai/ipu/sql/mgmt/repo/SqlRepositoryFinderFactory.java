/*
 * Picks the finder for a configuration type and lists the class-path jars that hold a sql/ folder.
 */
package com.ai.ipu.sql.mgmt.repo;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

public class SqlRepositoryFinderFactory {

    public static ISqlRepositoryFinder createSqlRepositoryFinder(SqlRepository.ConfigType configType) {
        if (configType == SqlRepository.ConfigType.Db) {
            return new SqlRepositoryWithDbFinder();
        }
        // Any type other than Db, null included, gives the file finder.
        return new SqlRepositoryWithFileFinder();
    }

    /**
     * 类路径上含 sql/ 目录的jar, 如 jar:file:/lib/a.jar!/sql/ 取为 jar:file:/lib/a.jar!/
     */
    public static Set<URL> takeSqlFileJars() throws IOException {
        Set<URL> jars = new LinkedHashSet<>();
        // Returns every class-path root with a sql/ entry; the set keeps first-seen order and
        // drops repeats.
        Enumeration<URL> urls = SqlRepositoryFinderFactory.class.getClassLoader().getResources("sql/");
        while (urls.hasMoreElements()) {
            String url = urls.nextElement().toExternalForm();
            // 目录形式的是应用工程自己的类路径, 另行加载
            if (url.startsWith("jar:")) {
                jars.add(new URL(url.substring(0, url.lastIndexOf("!/") + 2)));
            }
        }
        return jars;
    }

}
