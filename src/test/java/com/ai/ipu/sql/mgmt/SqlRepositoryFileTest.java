/*
 * Builds throwaway jars and folders holding sql/shop/order.xml. The tests check that a folder SQL
 * replaces a jar SQL of the same name while the jar's other SQL stays, that one name in two jars
 * raises SQL_MGMT_001, and that a mismatched end tag is a parse error. The namespace comes from
 * the path: sql/shop/order.xml gives shop.order.
 */
package com.ai.ipu.sql.mgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.ipu.sql.mgmt.repo.ISqlRepositoryFinder;
import com.ai.ipu.sql.mgmt.repo.SqlRepository;
import com.ai.ipu.sql.mgmt.repo.SqlRepositoryFinderFactory;
import com.ai.ipu.sql.mgmt.repo.SqlRepositoryWithFileFinder;
import com.ai.ipu.sql.mgmt.xml.XMLParser;
import com.ai.ipu.sql.mgmt.xml.exception.ParseException;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loading SQL files from class-path jars and the application's own class-path root, each case on a class path
 * of its own: the file finder is loaded through a class loader over the given jars and folders.
 */
public class SqlRepositoryFileTest {
    private static final String ORDER_XML = "sql/shop/order.xml";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void applicationFileWinsOverJar() throws Exception {
        File jar = jar("a.jar", "<sql name=\"list\">select 'jar'</sql><sql name=\"count\">select count(*) from T</sql>");
        File app = tmp.newFolder("app");
        new File(app, "sql/shop").mkdirs();
        Files.write(new File(app, ORDER_XML).toPath(), sqls("<sql name=\"list\">select 'app'</sql>"));

        Map<String, String> sqlContents = new HashMap<>();
        for (SqlRepository sqlRepository : finderOver(jar, app).loadSqlRepository()) {
            sqlContents.put(sqlRepository.getStatementId(), sqlRepository.getSqlContent());
        }
        // list comes from the folder, while count still comes from the jar.
        assertEquals("select 'app'", sqlContents.get("shop.order#list"));
        assertEquals("select count(*) from T", sqlContents.get("shop.order#count"));
    }

    @Test
    public void sameSqlInTwoJarsRaisesSqlMgmt001() throws Exception {
        ISqlRepositoryFinder finder = finderOver(jar("a.jar", "<sql name=\"list\">select 1</sql>"), jar("b.jar", "<sql name=\"list\">select 2</sql>"));
        try {
            finder.loadSqlRepository();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("SQL_MGMT_001[shop.order, list]"));
        }
    }

    @Test(expected = ParseException.class)
    public void endTagClosingAnotherTagIsParseError() throws Exception {
        // </select> closes <sql>, so parsing fails.
        XMLParser.parse("<sqls><sql name=\"list\">select 1</select></sqls>");
    }

    private byte[] sqls(String body) {
        // Wraps the body in an XML declaration and an sqls root; SqlRepositoryConfig skips the
        // first and walks the second.
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<sqls>" + body + "</sqls>").getBytes(StandardCharsets.UTF_8);
    }

    private File jar(String name, String body) throws Exception {
        File jar = tmp.newFile(name);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // The two directory entries let getResources("sql/") find the jar; the bytes written
            // below go into the last entry, order.xml.
            for (String entry : new String[] { "sql/", "sql/shop/", ORDER_XML }) {
                out.putNextEntry(new JarEntry(entry));
            }
            out.write(sqls(body));
        }
        return jar;
    }

    /** The finder and its factory come from this class path; resources are looked up here first. */
    private ISqlRepositoryFinder finderOver(File... roots) throws Exception {
        List<URL> urls = new ArrayList<>();
        for (File root : roots) {
            // Each given root comes ahead of the location of the finder's classes.
            urls.add(root.toURI().toURL());
        }
        // The finder's own class files, so this loader can define them again.
        urls.add(SqlRepositoryWithFileFinder.class.getProtectionDomain().getCodeSource().getLocation());
        ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // The finder, its nested classes (names starting with its name) and the factory
                // are defined here, not by the parent, so the factory's
                // getClassLoader().getResources("sql/") asks this loader. findLoadedClass keeps a
                // class from being defined twice.
                if (name.startsWith(SqlRepositoryWithFileFinder.class.getName()) || name.equals(SqlRepositoryFinderFactory.class.getName())) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
                return super.loadClass(name, resolve);
            }

            @Override
            public URL getResource(String name) {
                URL url = findResource(name);
                return url != null ? url : super.getResource(name);
            }
        };
        // The cast works because the interface still comes from the parent loader; newInstance
        // needs a public no-argument constructor.
        return (ISqlRepositoryFinder) loader.loadClass(SqlRepositoryWithFileFinder.class.getName()).newInstance();
    }
}
