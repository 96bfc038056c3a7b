//scalastyle:off
package com.ralvaza.jdbclib

import java.sql.{CallableStatement, Connection, DatabaseMetaData, ResultSet, ResultSetMetaData, SQLException, Statement}
import java.util.{Optional, TimeZone}

import com.ralvaza.connectors.{ColumnSchema, ConnectorDataReader, DatabaseConnection, Query, SqlDbType, TableRelation, TableType}
import com.ralvaza.connectors.exceptions.{ConnectionFailed, InvalidSQL}
import com.ralvaza.jdbclib.Configuration.{ProviderSpecificConfig, QuerySettings}
import com.ralvaza.jdbclib.Converters.toOptional
import com.ralvaza.jdbclib.SQLQueryBuilder._
import com.ralvaza.jdbclib.SchemaUtil.ColumnsParameters
import org.apache.commons.lang3.StringUtils.{EMPTY, isEmpty}
import org.apache.logging.log4j.{LogManager, Logger}
import scalaz.zio.{Task, UIO}

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.collection.mutable.ListBuffer
import scala.util.{Failure, Success, Try}

object JDBCLayer {

  /**
   * Describes one table as reported by the driver's table metadata; getTablesBy fills every field
   * from the metadata row, not from the caller's arguments, and maps tableType from the driver's
   * TABLE_TYPE string.
   */
  case class TableInfo(databaseName: String, schemaName: String, tableName: String, tableType: TableType)

  /**
   * Runs f and wraps its value in an Optional, turning any non-fatal exception into
   * Optional.empty; a null result is not wrapped, because Optional.of throws NullPointerException
   * for null.
   */
  def safeGet[A](f: => A): Optional[A] = Try(f) match {
    case Success(i) => Optional.of(i)
    case Failure(_) => Optional.empty[A]
  }

  private val logger: Logger = LogManager.getLogger

  /**
   * Unlike safeGet, this catches every Throwable, fatal errors included, and a null result becomes
   * Some(null) rather than None.
   */
  def safeJDBCCall[A](expr: => A): Option[A] = try {
    Some(expr)
  } catch {
    case _: Throwable => None
  }

  /**
   * Never fails: any error from getRelations, including a metadata call the driver does not
   * support, becomes an empty sequence.
   */
  def safeGetRelations(sqlConnection: Connection, schemaName: String,
                       tableName: String): UIO[Seq[TableRelation]] =
    getRelations(sqlConnection, schemaName, tableName)
      .catchAll(_ => Task.succeed(Seq.empty[TableRelation]))

  def getRelations(sqlConnection: Connection,
                   schemaName: String = null,
                   tableName: String): Task[Seq[TableRelation]] = Task {
    // A null catalog means the catalog is not used to narrow the search, so only schemaName and
    // tableName filter the exported keys.
    val rs = sqlConnection.getMetaData.getExportedKeys(
      null,
      schemaName,
      tableName
    )
    val listOfTableRelation = ListBuffer[TableRelation]()
    while (rs.next()) {
      val parentTable = rs.getString("PKTABLE_NAME")
      // Keeps only rows whose primary-key table name equals tableName exactly and
      // case-sensitively; each row yields its own single-column relation, so a two-column foreign
      // key produces two TableRelation entries with the same fkName.
      if (parentTable == tableName) {
        val fkName = rs.getString("FK_NAME")
        val parentSchema = schemaName
        val parentColumns = List(rs.getString("PKCOLUMN_NAME"))
        val childSchema: Option[String] =
          // When the driver reports no schema for the referencing table, the child is assumed to
          // live in the caller's schema.
          if (rs.getString("FKTABLE_SCHEM") == null) Some(schemaName)
          else Some(rs.getString("FKTABLE_SCHEM"))
        val childColumns = List(rs.getString("FKCOLUMN_NAME"))
        val childTable = rs.getString("FKTABLE_NAME")
        listOfTableRelation += new TableRelation(
          fkName,
          parentSchema,
          parentTable,
          parentColumns.asJava,
          childSchema,
          childTable,
          childColumns.asJava
        )
      }
    }
    rs.close()
    listOfTableRelation
  }

  /**
   * Failures while reading the types give an empty sequence, but getMetaData is called outside the
   * Try, so an error there propagates to the caller.
   */
  def safeGetTableTypes(connection: Connection): Seq[String] = {
    val tableMeta = connection.getMetaData
    Try {
      val mutableTableTypes = ListBuffer[String]()
      val mutableTableTypesIt = tableMeta.getTableTypes
      while(mutableTableTypesIt.next()) {
        // The match is a case-sensitive substring test, so types such as "SYSTEM TABLE" or
        // "MATERIALIZED VIEW" are kept while "SYNONYM" is dropped.
        if(mutableTableTypesIt.getString(1).contains("TABLE") || mutableTableTypesIt.getString(1).contains("VIEW")) {
          mutableTableTypes += mutableTableTypesIt.getString(1)
        }
      }
      mutableTableTypes
    }.toOption.getOrElse(Seq[String]())
  }

  /**
   * Asks for every table name ("%") of the supported TABLE/VIEW types; a failure inside
   * getTablesBy yields an empty list, while a failure in getMetaData fails the Task.
   */
  def getTables(connection: Connection, databaseName: String, schemaName: String = EMPTY): Task[Seq[TableInfo]] = Task{
    val tableMeta: DatabaseMetaData = connection.getMetaData
    val tableTypes = safeGetTableTypes(connection).toArray
    Try {
      getTablesBy(tableMeta, databaseName, schemaName, tableTypes)
    }.getOrElse(Seq[TableInfo]())
  }

  def getNumberOfRows(sqlConnection: Connection, query: Query, descriptionJson: ConnectorDescriptionJson, querySettings: Configuration.QuerySettings): Task[Long] = Task {
    val statement = sqlConnection.createStatement()
    // A timeout of zero means no limit in JDBC.
    statement.setQueryTimeout(0)
    // Wraps the built query as a derived table so any query can be counted, e.g. "SELECT a FROM t"
    // becomes "SELECT COUNT(*) FROM (SELECT a FROM t) AS tablequery".
    val sql = s"SELECT COUNT(*) FROM (${SQLQueryBuilder.build(query, EMPTY, querySettings)}) AS tablequery"
    // If execution throws, the statement is closed before the error is rethrown; on success,
    // closing the statement also closes its result set.
    val resultSet: ResultSet = try statement.executeQuery(sql) catch { case e: Throwable => statement.close(); throw e }
    if(resultSet.next()){
      val numRows = resultSet.getLong(1)
      statement.close()
      numRows
    } else {
      statement.close()
      0
    }
  }

  def getDbList(sqlConnection: Connection): Task[Seq[String]] = Task {
    val dbList = ListBuffer[String]()
    Try {
      val metaData = sqlConnection.getMetaData
      val resultSet: ResultSet = metaData.getCatalogs
      while (resultSet.next()) {
        // Null catalog names are skipped.
        if (resultSet.getString(1) != null) {
          dbList += resultSet.getString(1)
        }
        //ignoring the rest of the columns in the result set
      }
      dbList.toList
    } match {
      // Names are sorted case-insensitively, so "beta" comes before "Gamma". A ConnectionFailed
      // error keeps its type; any other failure is wrapped in InvalidSQL with the original as its
      // cause.
      case Success(l) => l.sortBy(_.toLowerCase)
      case Failure(e: ConnectionFailed) => throw e
      case Failure(e) => throw new InvalidSQL("Couldn't get tables list").initCause(e)
    }
  }

  /**
   * Without a provider config the default QuerySettings are used; the query is limited to one row,
   * which is enough to read column metadata.
   */
  def getTableMetaSqlWithLimit(sql: String, maybeConfig: Option[ProviderSpecificConfig]): String = {
    val settings = maybeConfig match {
      case Some(config: ProviderSpecificConfig) => config.querySettings
      case _ => QuerySettings()
    }
    buildFromUserDefined(
      rawQuery = sql,
      whereColumn = Optional.empty(),
      numRows = Optional.of(1),
      columns = Optional.empty(),
      querySettings = settings
    )
  }

  def getTableMetaSqlWithWhere(sql: String, maybeConfig: Option[ProviderSpecificConfig]): String = {
    // The always-false predicate returns no rows while the driver still describes the columns,
    // e.g. "select a from t" becomes "select * from (select a from t) as s where  1 = 2".
    s"select * from ($sql) as s where  1 = 2"
  }

  /**
   * Returns JDBC ResultSetMetaData by executing a row-limited form of the sql
   * with a plain statement. If this fails, [[getTableMeta]] falls back to
   * [[getTableMetaFromPrepared]].
   */
  private def getTableMetaFromStatement(connection: Connection, sql: String, maybeConfig: Option[ProviderSpecificConfig],
                                        descriptionJson: ConnectorDescriptionJson): Task[(ResultSetMetaData, Statement)] =
    Task {
      val statement = connection.createStatement()
      // Strips trailing semicolons after trimming so the query can be nested as a subquery, e.g.
      // "select 1;; " becomes "select 1".
      val newQuery: String = sql.trim.reverse.dropWhile(_ == ';').reverse
      val metaSql: String =
        // Only a sqlForTableSchema of "where", in any case, selects the false-predicate form; a
        // missing value or anything else uses the one-row limit.
        if (descriptionJson.sqlForTableSchema.getOrElse("None").toLowerCase == "where") {
          getTableMetaSqlWithWhere(newQuery, maybeConfig)
        } else {
          getTableMetaSqlWithLimit(newQuery, maybeConfig)
        }
      logger.info(s"Executing query: $metaSql")

      // The statement is returned open because its metadata may depend on it; the caller must
      // close it, as getColumnsSchemaBySql does.
      val resultSet: ResultSet = try statement.executeQuery(metaSql) catch { case e: Throwable => statement.close(); throw e }
      val meta: ResultSetMetaData = resultSet.getMetaData
      if (meta == null) { statement.close(); throw new Exception("Could not resolve statement metadata.") }
      (meta, statement)
    }

  /**
   * Returns JDBC ResultSetMetaData for a prepared statement of the row-limited sql,
   * falling back to preparing the original sql.
   */
  private def getTableMetaFromPrepared(connection: Connection, sql: String, maybeConfig: Option[ProviderSpecificConfig],
                                       descriptionJson: ConnectorDescriptionJson): Task[(ResultSetMetaData, Statement)] = {
    val metaSqlTask: Task[String] = Task {
      val newQuery: String = sql.trim.reverse.dropWhile(_.equals(';')).reverse
      if (descriptionJson.sqlForTableSchema.getOrElse("None").toLowerCase == "where")
        getTableMetaSqlWithWhere(newQuery, maybeConfig)
      else
        getTableMetaSqlWithLimit(newQuery, maybeConfig)
    }

    // Prepares the wrapped form first; if that fails, the original sql is prepared unchanged, and
    // only the second failure is reported.
    metaSqlTask.flatMap(metaSql =>
      metaBySql(connection, metaSql))
      .orElse(metaBySql(connection, sql))
  }

  private def metaBySql(connection: Connection, sql: String): Task[(ResultSetMetaData, Statement)] =
    Task {
      // Preparing lets the driver describe the result columns without executing the query.
      val statement = connection.prepareStatement(sql)
      val meta = statement.getMetaData
      // A JDBC driver may return null when it cannot describe a prepared statement's result, which
      // is treated as failure.
      if (meta == null) { statement.close(); throw new Exception("Could not resolve SQL metadata.") }
      (meta, statement)
    }

  def getProcedureStatement(connection: Connection, sql: String): Task[CallableStatement] =
    Task {
      val statement: CallableStatement = connection.prepareCall(sql)
      // execute the prepared statement so the driver will get meta data from the procedure.
      val firstIsResultSet = statement.execute()
      // unless the first result is a result set, advance through the results of the procedure
      // until a result set is available, giving up after a bounded number of steps
      var i = 1000
      // getMoreResults returning true means a result set is now current; an exception from it is
      // treated as false so the loop goes on checking update counts.
      while (!firstIsResultSet && !Try(statement.getMoreResults()).getOrElse(false)) {
        // Allows up to 1000 skipped update counts: i runs from 1000 down to 1, and the next result
        // that is not a result set raises this error.
        if (i == 0)
          throw new Exception("This procedure is not supported.")
        else if (statement.getUpdateCount() == -1) {
          throw new Exception("Procedure failed or is not supported.")
        }
        i -= 1
      }
      statement
    }

  /**
   * Returns JDBC ResultSetMetaData for an executable procedure.
   * Executing a procedure might cause unwanted side-effects, thus
   * we want to avoid using it if possible.
   */
  private def getTableMetaFromProcedure(connection: Connection,
                                        sql: String): Task[(ResultSetMetaData, Statement)] = {
    // Executes the procedure, so it runs only as a last resort; the CallableStatement's own
    // metadata is preferred, then that of its current result set.
    getProcedureStatement(connection, sql)
      .flatMap(statement =>
        Task {
          (Option(statement.getMetaData()).getOrElse {
            val resultSet = statement.getResultSet()
            if (resultSet == null)
              throw new Exception("No result set could be retrieved from the procedure.")
            val rsMeta = resultSet.getMetaData()
            if (rsMeta == null) throw new Exception("Could not resolve procedure results metadata.")
            rsMeta
          },
            statement
          )
        })
  }

  def getTableMeta(connection: Connection, sql: String, maybeConfig: Option[ProviderSpecificConfig] = None,
                   descriptionJson: ConnectorDescriptionJson): Task[(ResultSetMetaData, Statement)] = {
    // Tries, in order, a plain executed statement, then prepared statements, and only when the sql
    // looks like a procedure call does it execute it; otherwise the prepared-statement error is
    // returned and the first error is discarded.
    getTableMetaFromStatement(connection, sql, maybeConfig, descriptionJson)
      .orElse(getTableMetaFromPrepared(connection, sql, maybeConfig, descriptionJson)
        .catchAll(ex => {
          if (probablyProcedure(sql))
            getTableMetaFromProcedure(connection, sql)
          else
            Task.fail(ex)
        }))
  }

  def getColumnsSchemaBySql(connection: Connection, sql: String, maybeConfig: Option[ProviderSpecificConfig] = None,
                            descriptionJson: ConnectorDescriptionJson): Task[Seq[ColumnSchema]] =
    getTableMeta(connection, sql, maybeConfig, descriptionJson)
      .flatMap {
        // Runs once per metadata resolution; the statement comes back open from getTableMeta and
        // is closed here on both success and failure.
        case (tableMeta, statement) =>
          Task {
            logger.debug(s"getTableMeta() - size of resultset: ${tableMeta.getColumnCount}")
            val columns = ListBuffer[ColumnSchema]()
            var ordinal = 0
            // JDBC column indexes start at 1 while ordinals start at 0, so column i=1 gets ordinal
            // 0.
            for (i <- 1 to tableMeta.getColumnCount) {
              logger.debug(s"column label at ${i} place is: " + tableMeta.getColumnLabel(i))
              logger.debug(s"column name at ${i} place is: " + tableMeta.getColumnName(i))
              val columnName = tableMeta.getColumnName(i)
              val columnLabel = tableMeta.getColumnLabel(i)

              // The label (e.g. an alias) is preferred over the name; if both are empty the whole
              // schema fails.
              val columnSchema: ColumnSchema = new ColumnSchema(
                if(isEmpty(columnLabel)) if(isEmpty(columnName)) throw new Exception("column name cannot be empty") else columnName else columnLabel,
                ordinal,
                JDBCTypesMapping(safeGet(tableMeta.getColumnType(i)).orElse(java.sql.Types.NULL),
                  providerConfigOpt = maybeConfig),
                safeGet(tableMeta.getColumnDisplaySize(i)),
                safeGet(tableMeta.getPrecision(i)),
                safeGet(tableMeta.getScale(i))
              )
              // An unmapped column type is rejected only for procedure calls; other queries keep
              // the Empty type.
              if (columnSchema.getSqlDbtype == SqlDbType.Empty && probablyProcedure(sql)) {
                throw new Exception(s"Unsupported return type ${tableMeta.getColumnTypeName(i)} for procedure column: $columnName")
              }
              columns += columnSchema
              ordinal += 1
            }
            // The statement is closed only after every column's metadata has been read, or when
            // reading one fails.
            statement.close()
            columns
          }.catchAll(e => Task(statement.close()) *> Task.fail(e))
      }

  /**
   * Resolves the columns through the metadata of the connection.
   */
  def getColumnsSchemaByTableMeta(connection: Connection, columnsParameters: ColumnsParameters,
                                  maybeConfig: Option[Configuration.ProviderSpecificConfig]): Task[Seq[ColumnSchema]] =
    // Defers getMetaData into the Task so its failure becomes a failed Task.
    Task(connection.getMetaData)
      .flatMap(getColumnsBy(_, columnsParameters, maybeConfig))

  /**
   * Resolves the columns through the metadata of the connection, using the first
   * parameters that yield any columns.
   */
  def getColumnsSchemaByTableMeta(connection: Connection, columnsParameters: Seq[ColumnsParameters],
                                  maybeConfig: Option[ProviderSpecificConfig] = None):
  Task[Seq[ColumnSchema]] =
    Task(connection.getMetaData)
      .flatMap {
        tableMeta =>
          // Builds one lookup per parameter set; a duplicate-column SQLException aborts the whole
          // lookup, while any other error counts as no columns so the next set can be tried.
          val getColumnsTasks: Seq[Task[Seq[ColumnSchema]]] = columnsParameters.map(getColumnsBy(tableMeta, _, maybeConfig)
            .catchAll {
              case e: SQLException if e.getMessage.contains("duplicate column") => Task.fail(new Exception("Table contains duplicate column names"))
              case _ => Task.succeed(Seq())
            })
          // Runs the lookups in order and stops at the first non-empty result, e.g. for [A, B, C]
          // where A finds nothing and B finds three columns, C never runs; no parameters or no
          // matches give an empty sequence.
          getColumnsTasks.foldLeft(Task.succeed(Seq()): Task[Seq[ColumnSchema]]) {
            case (resultingTask, columnsTask) =>
              resultingTask.flatMap {
                columns =>
                  if (columns.isEmpty) columnsTask
                  else Task.succeed(columns)
              }
          }
      }

  /**
   * Maps column name to driver type name, either from executing the generated query or from the
   * table metadata; a repeated column name keeps the last type seen.
   */
  @Deprecated
  def getColumnsTypes(connection: DatabaseConnection, schema: String, tableName: String, query: Query, providerSpecificConfig: ProviderSpecificConfig): Map[String, String] = {
    val tableMeta: DatabaseMetaData =
      JDBCLib.getGenericJDBCConnection(connection).sqlConnection.getMetaData
    val columns = mutable.Map[String, String]()
    if(query.getSqlExpression.isPresent) {
      val databaseName = JDBCLib.getGenericJDBCConnection(connection).databaseName
      val generatedQuery = SQLQueryBuilder.build(query, databaseName, providerSpecificConfig.querySettings)
      val sqlConnection: Connection = connection.getState.get().asInstanceOf[GenericJDBCConnection].sqlConnection
      val statementToUse = sqlConnection.createStatement()
      statementToUse.setQueryTimeout(0)
      val metaData: ResultSetMetaData = statementToUse.executeQuery(generatedQuery).getMetaData()
      val columnCount: Int = metaData.getColumnCount()
      for(i <- 1 to columnCount) columns.put(metaData.getColumnName(i), metaData.getColumnTypeName(i))
      statementToUse.close()
    } else {
      val resultSet = tableMeta.getColumns(
        null,
        schema,
        tableName,
        null
      )
      while (resultSet.next()) {
        columns.put(resultSet.getString("COLUMN_NAME"),
          safeGet(resultSet.getString("TYPE_NAME")).get)
      }
    }
    columns.toMap
  }

  /**
   * Precision is taken from COLUMN_SIZE as well as display size, and the type name is lower-cased
   * before mapping; a missing DATA_TYPE maps as Types.NULL.
   */
  def getColumnsList(catalog: String, schema: String,
                     tableMeta: DatabaseMetaData,
                     params: ColumnsParameters,
                     maybeConfig: Option[ProviderSpecificConfig] = None): List[ColumnSchema] = {
    try {
      // params.columnName is a JDBC name pattern, so a null value returns every column of the
      // table.
      val resultSet = tableMeta.getColumns(
        catalog,
        schema,
        params.tableName,
        params.columnName
      )
      val columns = ListBuffer[ColumnSchema]()
      var ordinal = 0
      while (resultSet.next()) {
        val columnSchema: ColumnSchema = new ColumnSchema(
          {
            val columnName = resultSet.getString("COLUMN_NAME")
            // An empty column name fails the whole listing rather than skipping the column.
            if(isEmpty(columnName)) throw new Exception("column name cannot be empty") else columnName
          },
          ordinal,
          JDBCTypesMapping(
            safeGet(resultSet.getInt("DATA_TYPE")).orElse(java.sql.Types.NULL),
            safeGet(resultSet.getString("TYPE_NAME"))
              .orElse(EMPTY)
              .toLowerCase,
              maybeConfig),
          safeGet(resultSet.getInt("COLUMN_SIZE")),
          safeGet(resultSet.getInt("COLUMN_SIZE")),
          safeGet(resultSet.getInt("DECIMAL_DIGITS"))
        )
        columns += columnSchema
        ordinal += 1
      }
      resultSet.close()
      columns.toList
    }
  }

  def getColumnsBy(tableMeta: DatabaseMetaData, params: ColumnsParameters, maybeConfig: Option[ProviderSpecificConfig] = None): Task[List[ColumnSchema]] =
    Task {
      // Empty strings become null so the catalog and schema do not narrow the search.
      val catalog = if (params.catalog == null || params.catalog == EMPTY) null else params.catalog
      val schema = if (params.schema == null || params.schema == EMPTY) null else params.schema
      /*
        Some database providers support conjunction catalog with schema
        Another does not. In this case catalog is null and schema is the only parameter.
       */
      val columns = getColumnsList(catalog, schema, tableMeta, params, maybeConfig)
      // Only when the first lookup finds nothing is it repeated with an empty schema, which in
      // JDBC selects objects that have no schema.
      if (columns.isEmpty)
        getColumnsList(
          catalog = catalog,
          schema = EMPTY,
          tableMeta = tableMeta,
          params = params,
          maybeConfig
        )
      else columns
    }

  def getTablesBy(tableMeta: DatabaseMetaData, databaseName: String, schemaName: String = EMPTY, tableTypes: Array[String]): List[TableInfo] = {
    // Empty or null names become null so they do not restrict the search.
    val db = if (databaseName == EMPTY || databaseName == null) null else databaseName
    /*
      Some database providers support conjunction catalog with schema
      Another does not. In this case catalog is null and schema is the only parameter.
     */
    val schema = if (schemaName == EMPTY || schemaName == null) null else schemaName
    val resultSet = tableMeta.getTables(
      db,
      schema,
      "%",
      tableTypes
    )
    val mutableTablesList = ListBuffer[TableInfo]()
    while (resultSet.next()) {
      mutableTablesList += TableInfo(
        databaseName = resultSet.getString("TABLE_CAT"),
        schemaName = resultSet.getString("TABLE_SCHEM"),
        tableName = resultSet.getString("TABLE_NAME"),
        tableType = ApiAdapters.tableTypeStr2Obj(resultSet.getString("TABLE_TYPE"))
      )
    }
    mutableTablesList.toList
  }

  /**
   * Any name containing one of these characters is quoted by quoted.
   */
  val specialSymbols: String = "0123456789!@#$%^&*(){}:?><'"

  /*
    Determine if there are special symbols in database, table or column name and quote it.
    special symbols -- the characters listed in specialSymbols
  */
  def quoted(str: String): String = {
    // Names already starting with a double quote and null names are returned unchanged, e.g. "t1"
    // becomes "\"t1\"" because of the digit, while "orders" stays as is; spaces alone do not
    // trigger quoting.
    if (str != null && !str.startsWith("\"") && str.find(specialSymbols.contains(_)).isDefined) {
      "\"" + str + "\""
    } else {
      str
    }
  }

  /**
    * Reads the rows of a query result.
    */

  class DataReader(connection: DatabaseConnection, query: String, descriptionJson: ConnectorDescriptionJson) extends ConnectorDataReader {

    /**
     * The connection state must be a GenericJDBCConnection, otherwise construction fails with a
     * ClassCastException.
     */
    val genericConnection: GenericJDBCConnection = connection.getState.get.asInstanceOf[GenericJDBCConnection]
    val sqlConnection: Connection = genericConnection.sqlConnection

    /**
     * Order matters: connection properties, then a new statement, its properties, the timeout
     * override, and only then execution, so every setting is in place before the query runs.
     */
    val prepareAndExecute: Task[ResultSet] = for {
      _ <- ConnectionProperties.setConnectionObjectProperties(
        sqlConnection,
        descriptionJson.connectionSetFunctions
      )
      statement <- Task(sqlConnection.createStatement())
      _ <- ConnectionProperties.setStatementObjectProperties(
        statement,
        descriptionJson.statementSetFunctions
      )
      _ <- overrideQueryTimeout(statement)
      resultSet <- executeQuery(statement)
    } yield resultSet

    /**
     * The query is executed while the reader is being constructed; this val must stay after
     * prepareAndExecute, because vals are initialised in order and an earlier one would see null.
     */
    val resultSet: ResultSet = Effect.unsafeRun(prepareAndExecute)

    def overrideQueryTimeout(statement: Statement): Task[Unit] = 
      // Only a positive override replaces the statement timeout; None, zero or a negative value
      // leave the driver's setting in place.
      genericConnection.timeoutOverride match {
        case Some(n) if n > 0 => Task(statement.setQueryTimeout(n))
        case _ => Task.succeed {}
      }

    def executeQuery(statement: Statement): Task[ResultSet] = for {
      // Reports the runtime class, so subclasses such as DataReaderUTC log under their own name.
      readerType <- Task.succeed(this.getClass.getSimpleName)
      _ <- Logging.debug(s"$readerType query execution")
      resultExecutionPair <- timed {
        Task(statement.executeQuery(query))
          .catchAll(ex => {
            // When a plain query fails and the text looks like a procedure call, it is run through
            // a callable statement; the plain statement is closed and the procedure's current
            // result set is used.
            if (probablyProcedure(query))
              getProcedureStatement(statement.getConnection, query)
                .flatMap(ps => Task {
                  statement.close()
                  ps.getResultSet()
                })
            else
              Task.fail(ex)
          })
      }
      (maybeResultSet, executionTime) = resultExecutionPair
      // Timing covers success and failure alike; a failure is logged as a warning and then raised
      // again.
      resultSet <- maybeResultSet match {
        case Left(e) =>
          Logging.warn(s"$readerType query execution failed after $executionTime ms: $e") *>
            Task.fail(e)
        case Right(r) =>
          Logging.info(s"$readerType query execution succeeded in $executionTime ms") *>
            Task.succeed(r)
      }
    } yield resultSet

    /**
     * Captures the outcome as an Either so it never fails; elapsed time is whole milliseconds by
     * integer division, e.g. 2,500,000 ns gives 2 ms.
     */
    def timed[A](action: Task[A]): UIO[(Either[Throwable, A], Long)] = for {
      start <- getNanoTime
      maybeResult <- action.either
      end <- getNanoTime
    } yield (maybeResult, (end - start) / 1000000)

    def getNanoTime: UIO[Long] = UIO(System.nanoTime())

    override def next(): Boolean = {
      resultSet.next()
    }

    /**
     * Returns one element per column of the current row; a value that cannot be read becomes null
     * instead of failing the row.
     */
    override def getValues(): Array[Object] = {

      (1 to resultSet.getMetaData().getColumnCount).map(i => {
        try {
          resultSet.getObject(i)
        } catch {
          case _: Exception => null
        }
      }).toArray
    }

  }

  class DataReaderUTC(connection: DatabaseConnection, query: String, descriptionJson: ConnectorDescriptionJson) extends DataReader(connection, query, descriptionJson) {

    /**
     * Sets the JVM default time zone to UTC while the row is read and restores the previous zone
     * in the finally block; unlike the base class, a column that cannot be read fails the whole
     * row.
     */
    override def getValues(): Array[Object] = {
      val origTimeZone = TimeZone.getDefault
      TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
      try {
        (1 to resultSet.getMetaData().getColumnCount).map(resultSet.getObject).toArray
      } finally {
        TimeZone.setDefault(origTimeZone)
      }
    }
  }

}
