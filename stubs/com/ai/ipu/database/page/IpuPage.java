/* Stand-in (stubs/): the maker's database library, only the members this project calls. */
package com.ai.ipu.database.page;

import com.github.pagehelper.Page;

import java.util.ArrayList;

/**
 * 一页的数据行
 */
public class IpuPage<T> extends ArrayList<T> {
    private static final long serialVersionUID = 1L;

    public IpuPage(Page<T> page) {
        super(page);
    }

}
