/* Stand-in (stubs/): the maker's file library, only the members this project calls. */
package com.ai.ipu.basic.file.jar;

import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 遍历 jar 的条目, 把所在目录和文件都被接受的条目路径交给 fileDo
 */
public class JarRecursion {
    private final IJarOperation operation;

    public JarRecursion(IJarOperation operation) {
        this.operation = operation;
    }

    public void recursion(JarFile jarFile) throws Exception {
        Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            String path = entry.getName();
            if (entry.isDirectory()) {
                continue;
            }
            String dirName = path.substring(0, path.lastIndexOf('/') + 1);
            if (operation.dirFliter(dirName) && operation.fileFliter(path)) {
                operation.fileDo(path);
            }
        }
    }
}
