/* Stand-in (stubs/): the maker's file library, only the members this project calls. */
package com.ai.ipu.basic.file;

import com.ai.ipu.basic.file.impl.BasicFileOperation;

import java.io.File;

/**
 * 遍历目录树, 把每个被接受的文件交给 fileDo; 目录不存在时什么也不做
 */
public class FileRecursion {
    private final BasicFileOperation operation;

    public FileRecursion(BasicFileOperation operation) {
        this.operation = operation;
    }

    public void recursion(String path) throws Exception {
        recursion(new File(path));
    }

    private void recursion(File dir) throws Exception {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                recursion(file);
            } else if (operation.fileFliter(dir, file.getName())) {
                operation.fileDo(file);
            }
        }
    }
}
