/* Stand-in (stubs/): the maker's logging library, only the members this project calls. */
package com.ai.ipu.basic.log;

public interface ILogger {

    void info(String message);

    void debug(String message);

}
