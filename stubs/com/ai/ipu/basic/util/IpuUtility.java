/* Stand-in (stubs/): the maker's utility library, only the members this project calls. */
package com.ai.ipu.basic.util;

public class IpuUtility {

    /**
     * 抛出带错误编码的异常, 消息中含编码和参数, 如 "SQL_MGMT_001[demo.user, list]"
     */
    public static void errorCode(String code, String[] params) {
        throw new RuntimeException(code + "[" + String.join(", ", params) + "]");
    }

}
