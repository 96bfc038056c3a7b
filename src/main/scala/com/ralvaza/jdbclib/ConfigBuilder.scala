/*
 * Keeps fixed lists of identifier-quoting patterns, each a column template and a table template
 * built from @column, @table, @database and @schema placeholders, and wraps them into candidate
 * ProviderSpecificConfig values for one driver class. generatePossibleConfigs uses the query's
 * schema to choose between the full ordered list and the table-level list alone, and
 * getDefaultConfig gives a blank fallback.
 */
package com.ralvaza.jdbclib

import com.ralvaza.connectors.Query
import com.ralvaza.jdbclib.Configuration.{ProviderSpecificConfig, QuerySettings}

object ConfigBuilder {
  /**
   * Eight entries: four quoting styles (double quote, single quote, backtick, none), each in a
   * bare-table form and a database.table form, with the limit and preview patterns left at their
   * defaults.
   */
  val possibleQuerySettingsForTable: Seq[QuerySettings] = List[QuerySettings](
    QuerySettings("\"@column\"", "\"@table\""),
    QuerySettings("'@column'", "'@table'"),
    QuerySettings("`@column`", "`@table`"),
    QuerySettings("@column", "@table"),
    QuerySettings("\"@column\"", "\"@database\".\"@table\""),
    QuerySettings("'@column'", "'@database'.'@table'"),
    QuerySettings("`@column`", "`@database`.`@table`"),
    QuerySettings("@column", "@database.@table")
  )
  val possibleQuerySettingsForDatabase = List[QuerySettings](
    QuerySettings("[@column]", "@database.@schema.@table"),
    QuerySettings("@column", "@database.@schema.@table"),
    QuerySettings("\"@column\"", "\"@database\".\"@schema\".\"@table\""),
    QuerySettings("[@column]", "[@database].[@schema].[@table]", limitPattern = "top @rows", previewSqlPattern = "select @limitClause @columns from @table @whereClause", previewCustomSqlPattern = "select @limitClause x.* from (@sql) x @whereClause"),
    QuerySettings("'@column'", "'@database'.'@schema'.'@table'")
  )
  /**
   * Order is: database-qualified patterns first, then schema-qualified ones, then the table-level
   * list.
   */
  val possibleQuerySettings = possibleQuerySettingsForDatabase ++ List[QuerySettings](
    QuerySettings("\"@column\"", "\"@schema\".\"@table\""),
    QuerySettings("\"@column\"", "\"@schema\".\"@table\"", limitPattern = "where ROWNUM <= @rows", previewSqlPattern = "select @columns from @table @limitClause @whereClause", previewCustomSqlPattern = "select x.* from (@sql) x @limitClause @whereClause"),   // ORACLE LIKE
    QuerySettings("[@column]", "[@schema].[@table]", limitPattern = "top @rows", previewSqlPattern = "select @limitClause @columns from @table @whereClause", previewCustomSqlPattern = "select @limitClause x.* from (@sql) x @whereClause"),
    QuerySettings("'@column'", "'@schema'.'@table'"),
    QuerySettings("`@column`", "`@schema`.`@table`"),
    QuerySettings("@column", "@schema.@table"),
    QuerySettings("[@column]", "[@schema].[@table]"),
    QuerySettings("{@column}", "{@schema}.{@table}"),
    QuerySettings("(@column)", "(@schema).(@table)")
  ) ++ possibleQuerySettingsForTable

  /**
   * Builds one candidate config per pattern, all with the same driver class.
   */
  def generatePossibleConfigs(driverClassName: String, query: Query): Seq[ProviderSpecificConfig] = {
    // A null or empty schema leaves only the table-level patterns, which never reference @schema.
    if (query.getSchema != null && !query.getSchema.isEmpty) {
      // With a schema such as "sales", this yields 5 + 9 + 8 = 22 candidates, in the order of
      // possibleQuerySettings.
      possibleQuerySettings.map(ProviderSpecificConfig(driverClassName, _))
    } else {
      // Without a schema, this yields 8 candidates, in the order of possibleQuerySettingsForTable.
      possibleQuerySettingsForTable.map(ProviderSpecificConfig(driverClassName, _))
    }
  }

  /**
   * Empty driver class name with all-default query settings.
   */
  def getDefaultConfig: ProviderSpecificConfig = {
    ProviderSpecificConfig("", QuerySettings())
  }

}
