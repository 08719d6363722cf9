/*
 * Implements the DAO operations by building a MyBatis statement id from the namespace, the
 * configured separator and the name, and running it on the SqlSession that SqlSessionManager hands
 * out for the connection name. Typed variants record the requested result class through
 * MybatisUtil just before the call, so the interceptor can map rows onto it. Paged variants turn
 * RowBounds into a page number, set PageHelper paging around the plain select and wrap the
 * returned Page in IpuPage. Insert, update and delete mark the connection as needing a commit
 * before they execute.
 */
package com.ai.ipu.sql.mgmt.impl;

import com.ai.ipu.database.conn.SqlSessionManager;
import com.ai.ipu.database.page.IpuPage;
import com.ai.ipu.sql.mgmt.ISqlMgmtDao;
import com.ai.ipu.sql.mgmt.util.MybatisUtil;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;

public abstract class BasicSqlMgmtDao implements ISqlMgmtDao {
	
    /**
     * Name passed to SqlSessionManager both to obtain the session and to mark pending commits.
     */
    protected final String connName;
    /**
     * Inserted between namespace and name to form the statement id: namespace "user", separator
     * "#" and name "list" give "user#list".
     */
    private final String separatorSqlId;

    public BasicSqlMgmtDao(String connName, String separatorSqlId) throws IOException {
        this.connName = connName;
        this.separatorSqlId = separatorSqlId;
    }
    
	@Override
	public List<Map<String, Object>> executeSelect(String namespace, String name, Map<String, Object> param)
			throws Exception {
		SqlSession sqlSession = SqlSessionManager.takeSqlSession(connName);
		String statement = namespace.concat(separatorSqlId).concat(name);
		return sqlSession.selectList(statement, param);
	}
	
	@Override
	public <Type> List<Type> executeSelect(String namespace, String name, Map<String, Object> param, Class<Type> resultType)
			throws Exception {
		SqlSession sqlSession = SqlSessionManager.takeSqlSession(connName);
        String statement = namespace.concat(separatorSqlId).concat(name);
        // Recorded just before the select so the interceptor can build a statement whose result
        // map uses this class; the interceptor clears the record after the call.
        MybatisUtil.recordResultType(resultType);
        return sqlSession.selectList(statement, param);
	}
	
	@Override
	public List<Map<String, Object>> executeSelect(String namespace, String name, Map<String, Object> param, RowBounds rowBounds)
			throws Exception {
		int offset = rowBounds.getOffset();
		int pageSize = rowBounds.getLimit();
		// Converts the offset to a 1-based page number by integer division: offset 20 with limit
		// 10 gives page 3, and offset 25 also gives page 3, so offsets between page boundaries
		// round down.
		int pageNo = offset / pageSize + 1;
		return this.executeSelect(namespace, name, param, pageNo, pageSize);
	}
	
	@Override
	public <Type> List<Type> executeSelect(String namespace, String name, Map<String, Object> param, RowBounds rowBounds, Class<Type> resultType)
			throws Exception {
        int offset = rowBounds.getOffset();
        int pageSize = rowBounds.getLimit();
        int pageNo = offset / pageSize + 1;
        return this.executeSelect(namespace, name, param, pageNo, pageSize, resultType);
	}
	
	@SuppressWarnings("unchecked")
    @Override
    public List<Map<String, Object>> executeSelect(String namespace, String name, Map<String, Object> param, int pageNo, int pageSize)
            throws Exception {
	    
        IpuPage<Map<String, Object>> resultPage;
        try {
            // Paging is set immediately before the select so that it applies to that query, which
            // then returns a PageHelper Page; this is why the cast below holds.
            PageHelper.startPage(pageNo, pageSize);
            Page<Map<String, Object>> page = (Page<Map<String, Object>>)this.executeSelect(namespace, name, param);
            if(page == null){
                return null;
            }
            resultPage = new IpuPage<Map<String, Object>>(page);
        } finally {
            // Cleared in finally so the paging set here cannot carry over to a later query on the
            // same thread, even when the select throws.
            PageHelper.clearPage();
        }
        return resultPage;
    }
	
	@SuppressWarnings("unchecked")
    @Override
    public <Type> List<Type> executeSelect(String namespace, String name, Map<String, Object> param, int pageNo, int pageSize,
            Class<Type> resultType) throws Exception {
	    
        IpuPage<Type> resultPage;
        try {
            PageHelper.startPage(pageNo, pageSize);
            // Goes through the typed select, so the result class is recorded in addition to the
            // paging.
            Page<Type> page = (Page<Type>)this.executeSelect(namespace, name, param, resultType);
            if(page == null){
                return null;
            }
            resultPage = new IpuPage<Type>(page);
        } finally {
            PageHelper.clearPage();
        }
        return resultPage;
    }

    @Override
    public Map<String, Object> executeSelectOne(String namespace, String name, Map<String, Object> param) throws Exception {
        SqlSession sqlSession = SqlSessionManager.takeSqlSession(connName);
        String statement = namespace.concat(separatorSqlId).concat(name);
        // MyBatis selectOne returns null when no row matches and throws when more than one row
        // matches.
        return sqlSession.selectOne(statement, param);
    }
    
    @Override
    public <Type> Type executeSelectOne(String namespace, String name, Map<String, Object> param, Class<Type> resultType)
            throws Exception {
        SqlSession sqlSession = SqlSessionManager.takeSqlSession(connName);
        String statement = namespace.concat(separatorSqlId).concat(name);
        MybatisUtil.recordResultType(resultType);
        return sqlSession.selectOne(statement, param);
    }

    @Override
	public int executeInsert(String namespace, String name, Map<String, Object> param) throws Exception {
		SqlSession sqlSession = SqlSessionManager.takeSqlSession(connName);
		String statement = namespace.concat(separatorSqlId).concat(name);
		// The commit mark is set before the statement runs, so it is in place even if the insert
		// fails.
		SqlSessionManager.saveNeedCommit(connName);
		return sqlSession.insert(statement, param);
	}

	@Override
	public int executeUpdate(String namespace, String name, Map<String, Object> param) throws Exception {
		SqlSession sqlSession = SqlSessionManager.takeSqlSession(connName);
		String statement = namespace.concat(separatorSqlId).concat(name);
		SqlSessionManager.saveNeedCommit(connName);
		return sqlSession.update(statement, param);
	}

	@Override
	public int executeDelete(String namespace, String name, Map<String, Object> param) throws Exception {
		SqlSession sqlSession = SqlSessionManager.takeSqlSession(connName);
		String statement = namespace.concat(separatorSqlId).concat(name);
		SqlSessionManager.saveNeedCommit(connName);
		return sqlSession.delete(statement, param);
	}

}
