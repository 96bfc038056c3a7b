package com.ralvaza.jdbclib

import java.nio.ByteBuffer
import java.util
import java.util.Optional
import java.util.regex.Pattern

import com.ralvaza.connectors.{ColumnSchema, ComparisonOperator, Query, WhereColumn}
import com.ralvaza.jdbclib.Configuration.QuerySettings
import com.ralvaza.jdbclib.sqlparser.SqlSelectQueryPreparator
import net.sf.jsqlparser.parser.CCJSqlParserUtil

import scala.util.Try
import scala.collection.JavaConverters._

object SQLQueryBuilder {


  /**
    * Builds sql statement for provided query and query settings,
    *
    * @param query            initial query
    * @param querySettings    settings of query tags customization
    * @return sql statement
    */
  def build(query: Query, databaseName: String = "", querySettings: QuerySettings = QuerySettings(),
            columnNumberFromQuery: Int = -1
           ): String = {
    if (query.getSqlExpression().isPresent) {
      val sqlQuery = query.getSqlExpression().get().trim.reverse.dropWhile(_ == ';').reverse
      Try(buildFromUserDefined(sqlQuery, query.getWhereColumn, query.getNumberOfRows,
        Optional.of(query.getColumns), querySettings, columnNumberFromQuery)
      ).getOrElse(
        // A query that the parser can't take still gets its filter and limit, as a derived table.
        buildFromUserDefinedUsingPattern(sqlQuery, query.getWhereColumn, query.getNumberOfRows,
          querySettings.copy(previewCustomSqlPattern = s"select * from (@sql) AS $wrappedAlias @whereClause @limitClause"),
          Optional.empty(), columnNumberFromQuery)
      )
    } else {
      buildFromColumns(databaseName, query.getSchema, query.getTable, query.getColumns, query.getWhereColumn,
        query.getNumberOfRows, querySettings)
    }
  }

  /**
    * Builds sql statement from initial statement with columns adaptation,
    * depending on the provided query settings.
    *
    * @param rawQuery         initial query
    * @param querySettings    settings of query tags customization
    * @return sql statement
    */
  def buildFromUserDefined(rawQuery: String, whereColumn: Optional[WhereColumn],
                           numRows: Optional[Integer], columns: Optional[util.List[ColumnSchema]],
                           querySettings: QuerySettings, columnNumberFromQuery: Int = -1
                          ): String = {
    val guessProcedure = probablyProcedure(rawQuery)
    val guessOption = probablyOption(rawQuery)
    // no row limit is applied to procedure calls or queries with options
    val filteredLimit = if (guessProcedure || guessOption) {
      Optional.empty[Integer]()
    } else {
      numRows
    }
    if (querySettings.previewCustomSqlPattern.isEmpty && !guessProcedure && !guessOption) {
      buildFromUserDefinedDefault(rawQuery, whereColumn, filteredLimit, querySettings, columns, columnNumberFromQuery)
    } else {
      buildFromUserDefinedUsingPattern(rawQuery, whereColumn, filteredLimit, querySettings, columns, columnNumberFromQuery)
    }
  }

  /**
   * Building a where statement from given segments
   *
   * @param whereColumn     the where statement
   *
   * @return sql where statement
   */
  def constructWhereStatement(whereColumn: WhereColumn, querySettings: QuerySettings): String = {
    val col = quoteWithPattern(querySettings.columnNamePattern, whereColumn.getColumnName)
    val op = operatorToString(whereColumn.getOperator)
    val stringOpt: Optional[String] = whereColumn.getExpectedValueString()
    val longOpt: Optional[java.lang.Long] = whereColumn.getExpectedValueLong()
    val decimalOpt: Optional[ByteBuffer] = whereColumn.getExpectedValueDecimal()
    val timestampOpt: Optional[java.lang.Long] = whereColumn.getExpectedValueTimeStamp()
    val value = if (stringOpt.isPresent) {
      quoteWithPattern("'@column'", stringOpt.get())
    } else if (decimalOpt.isPresent) {
      ConvertersUtil.fromByteBuffer(decimalOpt.get).toString
    } else if (longOpt.isPresent) {
      longOpt.get.toString
    } else if (timestampOpt.isPresent) {
      val instant = java.time.Instant.ofEpochMilli(timestampOpt.get())
      val zoneId = java.time.ZoneId.of( "Z" )
      val date = java.time.format.DateTimeFormatter.ofPattern(querySettings.sqlDatePattern).format(java.time.ZonedDateTime.ofInstant(instant, zoneId))
      querySettings.dateCastingPattern.replace("@date", date)
    } else null

    s" where $col $op $value"
  }

  private def quoteWithPattern(pattern: String, text: String): String = {
    val idx = pattern.indexOf("@column")
    if (idx < 0) {
      pattern
    } else {
      val closing = pattern.substring(idx + "@column".length)
      val escaped = if (closing.isEmpty || text == null) text else text.replace(closing, closing + closing)
      pattern.replace("@column", escaped)
    }
  }

  /**
   * Building a sql statement for table with columns and filters
   *
   * @param tableSchema table schema
   * @param tableName initial full table name
   * @param columns initial column list
   * @param whereColumn initial where filter
   * @param numRows     number of rows to fetch
   * @param querySettings    settings of query tags customization
   *
   * @return sql query
   */
  def buildFromColumns(databaseName: String, tableSchema: String, tableName: String, columns: util.List[ColumnSchema], whereColumn: Optional[WhereColumn],
                       numRows: Optional[Integer], querySettings: QuerySettings): String = {
    val cols = createCommaSeparatedColumns(columns, querySettings)
    val table = querySettings.tableNamePattern
      .replace("@database", databaseName)
      .replace("@schema", Option(tableSchema).getOrElse(""))
      .replace("@table", tableName)
      .replace("\"\".", "")
      .replace("``.", "")
    val where = if (whereColumn.isPresent) constructWhereStatement(whereColumn.get(), querySettings) else ""
    if (numRows.isPresent) {
      val (newWhere, newLimit) = resolveQueryTail(where, querySettings.limitPattern)
      querySettings.previewSqlPattern
        .replace("@columns", cols)
        .replace("@table", table)
        .replace("@whereClause", newWhere)
        .replace("@limitClause", newLimit)
        .replace("@rows", numRows.get.toString)
        .trim
    } else {
      s"select $cols from $table$where"
    }
  }

  /**
    * Tries to detect procedure call syntax
    *
    * @param sql sql query
    * @return true when probably stored proc
    */
  def probablyProcedure(sql: String): Boolean = {
    val checkSqlCaseInsensitive = Option(sql).map(_.trim.toLowerCase)
    Seq("exec ", "execute ", "call ").exists(word => checkSqlCaseInsensitive.exists(_.startsWith(word)))
  }

  /**
    * Tries to detect presence of option (hint) in sql
    *
    * @param sql sql query
    * @return true when option defined
    */
  def probablyOption(sql: String): Boolean = {
    Option(sql).map(_.replace('\n', ' ')).exists(_.toLowerCase.contains(" option ("))
  }

  val wrappedAlias = "someTable"

  private lazy val wherePattern = Pattern.compile("(?i)where")

  /**
    * Adds columns to a given query.
    *
    * @param rawQuery initial query
    * @param columns  which columns add to query
    * @param columnPattern pattern for columns escaping
    * @return query with columns
    */
  def createQueryWithColumns(rawQuery: String, columns: java.util.List[ColumnSchema], columnPattern: String, columnNumberFromQuery: Int): String = {
    val columnsNames = columns.asScala.map(c => columnPattern.replace("@column", c.getName)).mkString(",")
    if (columnNumberFromQuery > columns.size()) {
      s"SELECT ${columnsNames} from ($rawQuery) AS $wrappedAlias"
    } else {
      rawQuery
    }
  }

  /**
    * Builds the user query by parsing it and applying the where filter and row limit.
    */
  private def buildFromUserDefinedDefault(rawQuery: String, whereColumn: Optional[WhereColumn],
                                          numRows: Optional[Integer], querySettings: QuerySettings,
                                          columns: Optional[util.List[ColumnSchema]], columnNumberFromQuery: Int
                                         ): String = {
    val where = if (whereColumn.isPresent) {
      Some(constructWhereStatement(whereColumn.get(), querySettings).replace(" where ", ""))
    } else None
    val limit = if (numRows.isPresent) Some(numRows.get().toLong) else None
    val queryWithoutColumns = SqlSelectQueryPreparator.prepareQuery(CCJSqlParserUtil.parse(rawQuery), where, limit)
    if (columns.isPresent && !columns.get().isEmpty) {
      createQueryWithColumns(queryWithoutColumns, columns.get(), querySettings.columnNamePattern, columnNumberFromQuery)
    } else {
      queryWithoutColumns
    }
  }

  /**
    * Builds the user query by substituting it into the custom sql pattern of the query settings.
    */
  private def buildFromUserDefinedUsingPattern(rawQuery: String, whereColumn: Optional[WhereColumn],
                                               numRows: Optional[Integer], querySettings: QuerySettings,
                                               columns: Optional[util.List[ColumnSchema]], columnNumberFromQuery: Int
                                              ): String = {
    val where = if (whereColumn.isPresent) constructWhereStatement(whereColumn.get(), querySettings) else ""
    val limit = if (numRows.isPresent) {
      querySettings.limitPattern.replace("@rows", numRows.get.toString)
    } else {
      ""
    }
    if(limit.nonEmpty || where.nonEmpty) {
      val (newWhere, newLimit) = resolveQueryTail(where, limit)
      val columnsPart = if (columns.isPresent && !columns.get().isEmpty) {
        createCommaSeparatedColumns(columns.get(), querySettings)
      } else {
        createCommaSeparatedColumns(List.empty[ColumnSchema].asJava, querySettings)
      }
      querySettings.previewCustomSqlPattern
        .replace("@sql", rawQuery)
        .replace("@whereClause", newWhere)
        .replace("@limitClause", newLimit)
        .replace("@columns", columnsPart)
        .trim
    } else {
      if (columns.isPresent && !columns.get().isEmpty) {
        createQueryWithColumns(rawQuery, columns.get(), querySettings.columnNamePattern, columnNumberFromQuery)
      } else {
        rawQuery
      }
    }
  }

  def resolveQueryTail(where: String, limit: String): (String, String) = {
    if (wherePattern.matcher(where).find() && wherePattern.matcher(limit).find()) {
      val newWhere = wherePattern.matcher(where).replaceAll("").trim
      val newLimit = wherePattern.matcher(limit).replaceAll("").trim
      (s"where $newWhere and $newLimit", "")
    } else (where.trim, limit.trim)
  }

  private def createCommaSeparatedColumns(columns: util.List[ColumnSchema], querySettings: QuerySettings) = {
    if (columns.size() != 0) {
      columns.asScala.map(name => {
        querySettings.columnNamePattern.replace("@column", name.getName)
      }).mkString(",")
    } else "*"

  }

  /**
    * Translate ComparisonOperator to String operator
    *
    * @param op operator
    * @return operator in string format
    */
  def operatorToString(op: ComparisonOperator): String = op match {
    case ComparisonOperator.EqualTo => "="
    case ComparisonOperator.GreaterThan => ">"
    case ComparisonOperator.GreaterThanOrEqualTo => ">="
    case ComparisonOperator.LessThan => "<"
    case ComparisonOperator.LessThanOrEqualTo => "<="
    case ComparisonOperator.NotEqualTo => "<>"
    case ComparisonOperator.NotAnOperator => "???"
  }
}
