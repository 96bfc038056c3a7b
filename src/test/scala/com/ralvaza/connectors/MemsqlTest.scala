/*
 * Tests the Memsql connector end to end on the tables StandIn builds. It covers opening and
 * closing connections, listing databases and tables, and describing tables and SQL queries. It
 * also covers reading rows with filters and limits, counting rows, and the messages of failed
 * opens. Most tests borrow a connection through withConnection, which closes it when the body
 * ends. columns names the id and name columns that the table queries read.
 */
package com.ralvaza.connectors

import com.ralvaza.connectors.StandIn._
import com.ralvaza.jdbclib.{JDBCLayer, JDBCLib}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.util.Try

class MemsqlTest {
  // JUnit makes a new instance for each test, but tables is a lazy val, so the drop-and-create
  // runs once per JVM before the first test body.
  tables
  def columns: Seq[ColumnSchema] = Seq(column("id", SqlDbType.Int), column("name", SqlDbType.Text))

  @Test def openConnectionTakesBothSpellingsAndAdditionalProperties(): Unit = {
    val lowerCase = StandIn.properties("userName" -> user, "password" -> password, "AdditionalProperties" -> "maxRows=1")
    // properties() always adds the capitalised UserName and Password, so they are removed to leave
    // only the lower-case spellings.
    lowerCase.remove("UserName")
    lowerCase.remove("Password")
    for (properties <- Seq(StandIn.properties(), lowerCase)) withConnection(properties) { connection =>
      assertTrue(JDBCLib.getSqlConnection(connection).isValid(5))
    }
    // maxRows=1 passed through AdditionalProperties caps the reader at one row, although people
    // holds three.
    val rows = withConnection(lowerCase)(connection => readAll(connector.createDataReader(connection, tableQuery(columns))))
    assertEquals(1, rows.size)
  }

  @Test def closeConnectionClosesIt(): Unit = {
    val connection = connector.openConnection(StandIn.properties())
    connector.closeConnection(connection)
    assertTrue(JDBCLib.getSqlConnection(connection).isClosed)
  }

  @Test def listsDatabases(): Unit = withConnection() { connection =>
    val databases = connector.getDbList(connection).asScala
    assertTrue(databases.contains(database))
    // The names must come back sorted ignoring case.
    assertEquals(databases.sortBy(_.toLowerCase), databases)
  }

  @Test def listsTablesAndViews(): Unit = withConnection() { connection =>
    val tables = connector.getAllTableSchema(connection, database).asScala.map(t => t.getTableName -> t.tableType).toMap
    assertEquals(TableType.Table, tables("people"))
    assertEquals(TableType.Table, tables("pets"))
    assertEquals(TableType.View, tables("people_view"))
  }

  @Test def describesATableWithItsRelations(): Unit = withConnection() { connection =>
    // A null sql with fetchRelations true describes the table by name and includes its foreign
    // keys.
    val schema = connector.getTableSchema(connection, database, "people", null, true)
    assertEquals(Seq("id" -> SqlDbType.Int, "name" -> SqlDbType.Text, "balance" -> SqlDbType.Decimal, "joined" -> SqlDbType.Timestamp),
      schema.columns.asScala.map(c => c.getName -> c.getSqlDbtype))
    // pets.owner_id referencing people.id must be the only relation reported for people.
    val relation = schema.relations.get.asScala.loneElement
    assertEquals(("people", List("id"), "pets", List("owner_id")),
      (relation.parentTable, relation.parentColumns.asScala.toList, relation.childTable, relation.childColumns.asScala.toList))
  }

  @Test def describesASqlQuery(): Unit = withConnection() { connection =>
    // An empty table name with SQL text describes the query's result columns; the first case also
    // needs the trailing semicolon to be accepted.
    def describe(sql: String) = connector.getTableSchema(connection, database, "", sql, false).columns.asScala.map(c => c.getName -> c.getSqlDbtype)
    assertEquals(Seq("id" -> SqlDbType.Int, "joined" -> SqlDbType.Timestamp), describe("select id, joined from people;"))
    // tag is BINARY(2) in the table, yet it is reported as Text.
    assertEquals(Seq("tag" -> SqlDbType.Text), describe("select tag from pets"))
  }

  @Test def describesPrecisionAndScaleAlikeByTableAndBySql(): Unit = withConnection() { connection =>
    // precision.get and scale.get throw if either is absent, so both must be filled by each path.
    def balance(table: String, sql: String) = connector.getTableSchema(connection, database, table, sql, false)
      .columns.asScala.find(_.getName == "balance").map(c => (c.precision.get, c.scale.get))
    // DECIMAL(10,2) must give (10, 2) whether it is described by table name or through select *.
    assertEquals(Some((10, 2)), balance("people", null))
    assertEquals(Some((10, 2)), balance("", "select * from people"))
  }

  @Test def readsChosenColumnsOfATableWithALimitAndANumberOrTextFilter(): Unit = withConnection() { connection =>
    // id >= 2 matches Bob and O'Neil, and rows = 1 keeps only Bob.
    val byNumber = tableQuery(columns, where("id", ComparisonOperator.GreaterThanOrEqualTo, long = 2L), rows = 1)
    assertEquals(List(List(2, "Bob")), readAll(connector.createDataReader(connection, byNumber)))
    // The apostrophe makes this filter fail unless the text value is escaped or passed as a
    // parameter.
    val byText = tableQuery(columns, where("name", ComparisonOperator.EqualTo, string = "O'Neil"))
    assertEquals(List(List(3, "O'Neil")), readAll(connector.createDataReader(connection, byText)))
  }

  @Test def readsASqlQueryWithADateColumnThroughTheUtcReader(): Unit = withConnection() { connection =>
    val query = sqlQuery("select id, joined from people where id = 1", Seq(column("id", SqlDbType.Int), column("joined", SqlDbType.Timestamp)))
    val reader = connector.createDataReader(connection, query)
    // A Timestamp column selects the UTC reader, and joined comes back as the stored DATETIME with
    // no zone shift.
    assertTrue(reader.isInstanceOf[JDBCLayer.DataReaderUTC])
    assertEquals(List(List(1, java.time.LocalDateTime.parse("2020-01-02T03:04:05"))), readAll(reader))
  }

  @Test def countsTheRowsThatTheReaderReturns(): Unit = withConnection() { connection =>
    assertEquals(3L, connector.getNumberOfRows(StandIn.properties(), tableQuery(columns)))
    // Timestamp filters take UTC epoch milliseconds; 2021-06-07T08:09:10 matches Bob and O'Neil,
    // so this filter gives 2 rows.
    val joined = java.time.LocalDateTime.parse("2021-06-07T08:09:10").toInstant(java.time.ZoneOffset.UTC).toEpochMilli
    val filters = Seq(where("name", ComparisonOperator.EqualTo, string = "O'Neil"),
      where("id", ComparisonOperator.GreaterThan, long = 1L), where("joined", ComparisonOperator.GreaterThanOrEqualTo, timestamp = joined))
    // Each filter runs without a limit and with rows = 2, and the count must equal what the reader
    // returned each time.
    for (filter <- filters; rows <- Seq[Integer](null, 2)) {
      val query = tableQuery(columns, filter, rows)
      val read = readAll(connector.createDataReader(connection, query)).size
      assertTrue(read > 0)
      assertEquals(read.toLong, connector.getNumberOfRows(StandIn.properties(), query))
    }
  }

  @Test def countsTheRowsOfAFilteredSqlQueryAsTheReaderReadsThem(): Unit = withConnection() { connection =>
    for ((sql, rows) <- Seq("with p as (select id, name from people) select id, name from p" -> 2,
      "select id, name from people use index (primary)" -> 2)) { // which the SQL parser can't take
      val query = sqlQuery(sql, columns, where("id", ComparisonOperator.GreaterThan, long = 1L))
      val read = readAll(connector.createDataReader(connection, query)).size
      // A count that throws becomes -1, so one assertion labelled with the SQL shows both numbers.
      assertEquals(sql, List(rows, rows.toLong), List(read, Try(connector.getNumberOfRows(StandIn.properties(), query)).getOrElse(-1L)))
    }
  }

  @Test def givesTheDriverClassAsDetails(): Unit = withConnection() { connection =>
    assertEquals(Map("selectedClassName" -> "com.mysql.cj.jdbc.Driver"), connector.getDetails(connection).asScala)
  }

  @Test def openConnectionFailuresGiveTheConnectorsMessages(): Unit = {
    def open(settings: (String, String)*) = failure(connector.openConnection(StandIn.properties(settings: _*)))
    // Port 1 on the server's host gives a refused connection; takeWhile keeps the host part before
    // the colon.
    val refused = server.takeWhile(_ != ':') + ":1"
    assertEquals(s"No connection could be made because the target machine actively refused it $refused", open("Server" -> refused))
    // Appending x gives a port such as 3306x, which is reported as a format error.
    assertEquals("Input string was not in a correct format", open("Server" -> (server + "x")))
    assertEquals("Cannot establish connection with provided parameters", open("Password" -> "wrong"))
  }

  /**
   * Gives any Iterable a loneElement that asserts there is exactly one element before returning
   * it.
   */
  implicit class Lone[A](values: Iterable[A]) {
    def loneElement: A = { assertEquals(1, values.size); values.head }
  }
}
