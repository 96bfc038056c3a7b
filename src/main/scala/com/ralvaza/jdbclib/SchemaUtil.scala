/*
 * Builds the candidate catalog, schema and table combinations for looking up a table's columns; a
 * caller can try each in list order until one matches, and the column name is always null.
 */
package com.ralvaza.jdbclib

object SchemaUtil {

  case class ColumnsParameters(catalog: String, schema: String, tableName: String, columnName: String)

  //may not cover everything - depends on existing DB settings
  def getPossibleColumnsParameters(dbName: String, schName: String, tableName: String):List[ColumnsParameters] ={
    // An empty schema name becomes null, so no entry carries an empty schema.
    val schemaName = if (schName.isEmpty) null else schName
    List(
      ColumnsParameters(dbName, schemaName, tableName, null),
      ColumnsParameters(schemaName, schemaName, tableName, null),
      ColumnsParameters(null, schemaName, tableName, null),
      ColumnsParameters(schemaName, null, tableName, null),
      ColumnsParameters(null, null, tableName, null)      )
  }

}
