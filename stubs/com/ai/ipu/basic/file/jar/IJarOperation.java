/* Stand-in (stubs/): the maker's file library, only the members this project calls. */
package com.ai.ipu.basic.file.jar;

public interface IJarOperation {

    /** 处理一个被接受的条目, path 为条目在 jar 中的路径, 如 sql/user/query.xml */
    void fileDo(String path) throws Exception;

    boolean fileFliter(String fileName);

    /** dirName 为条目所在目录, 以 / 结尾, 如 sql/user/ */
    boolean dirFliter(String dirName);

}
