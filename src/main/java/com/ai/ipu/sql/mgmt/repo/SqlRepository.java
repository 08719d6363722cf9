/*
 * Carries one managed SQL as a mutable bean; its statement id and its equality are both built from
 * namespace and name.
 */
package com.ai.ipu.sql.mgmt.repo;

import java.util.Objects;

/**
 * 一条受管SQL: 命名空间、名称、SQL内容和来源
 */
public class SqlRepository {

    public enum ConfigType {
        Db, File
    }

    private String namespace;
    private String name;
    private String sqlContent;
    private ConfigType configType;

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSqlContent() {
        return sqlContent;
    }

    public void setSqlContent(String sqlContent) {
        this.sqlContent = sqlContent;
    }

    public ConfigType getConfigType() {
        return configType;
    }

    public void setConfigType(ConfigType configType) {
        this.configType = configType;
    }

    /**
     * 数据库配置为 namespace@name, 文件配置为 namespace#name
     */
    public String getStatementId() {
        // Namespace demo.user and name list give demo.user@list for a table row and demo.user#list
        // otherwise, a null configType included.
        return namespace + (configType == ConfigType.Db ? "@" : "#") + name;
    }

    /**
     * 命名空间和名称相同即为同一条SQL
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SqlRepository)) {
            return false;
        }
        SqlRepository other = (SqlRepository) obj;
        // configType is left out, so a table row and a file entry with the same namespace and name
        // are equal; hashCode hashes the same two fields to stay consistent.
        return Objects.equals(namespace, other.namespace) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, name);
    }
}
