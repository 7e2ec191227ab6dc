/*
 * Maps each column type to the SQL type text used when a column is added;
 * getSqlType(DBINT_DEFAULT) gives "INT DEFAULT 0".
 */
package com.zalrebex.zangi.core.database

/**
 * The column types that onUpgrade adds columns with.
 */
enum class ColumnType(private val sqlType: String) {
    DBSTRING("TEXT"),
    DBINT("INT"),
    DBINT_DEFAULT("INT DEFAULT 0"),
    DBBIGINT("BIGINT"),
    DBBIGINT_DEFAULT("BIGINT DEFAULT 0"),
    DBBLOB_DEFAULT("BLOB DEFAULT NULL");

    companion object {
        fun getSqlType(columnType: ColumnType): String = columnType.sqlType
    }
}
