/*
 * Looks up mapped statements and, for an unregistered id with "@" or "#" after its first
 * character, first registers an empty placeholder built by MybatisUtil, so the lookup returns a
 * statement that SqlMgmtPlugin's interceptor then replaces.
 */
package com.ai.ipu.sql.mgmt.ibatis.session;

import com.ai.ipu.sql.mgmt.util.MybatisUtil;

import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.session.Configuration;

public class IpuConfiguration extends Configuration {

    @Override
    public MappedStatement getMappedStatement(String id, boolean validateIncompleteStatements) {
        if (validateIncompleteStatements) {
            super.buildAllStatements();
        }
        // Ids ending in _COUNT are returned exactly as registered, and no placeholder is created
        // for them.
        if (id.endsWith("_COUNT")) {
            return mappedStatements.get(id);
        }

        // 对于以@或#分隔、尚不存在的SQL请求，先生成空的MappedStatement
        // 以便后面把其作为缓存中使用
        if (!hasStatement(id) && (id.indexOf("@") > 0 || id.indexOf("#") > 0)) {
            // 只在生成空的MappedStatement时加锁, 同时首次请求的线程不会重复put
            synchronized (this) {
                // Checked again under the lock so that two threads racing on the same id register
                // only one placeholder.
                if (!hasStatement(id)) {
                    MappedStatement mappedStatement = MybatisUtil.createEmptyMappedStatement(this, id);
                    mappedStatements.put(id, mappedStatement);
                }
            }
            return mappedStatements.get(id);
        } else {
            return mappedStatements.get(id);
        }
    }

}
