/* Stand-in (stubs/): the maker's file library, only the members this project calls. */
package com.ai.ipu.basic.file.impl;

import java.io.File;

public abstract class BasicFileOperation {

    /** 处理一个被接受的文件 */
    public abstract void fileDo(File file) throws Exception;

    /** 目录dir下名为name的文件是否处理 */
    public abstract boolean fileFliter(File dir, String name);

}
