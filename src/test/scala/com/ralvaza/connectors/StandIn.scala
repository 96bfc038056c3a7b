/*
 * Fixtures shared by the connector and library tests. Connection settings come from MEMSQL_*
 * variables with local defaults, and one Memsql connector is used for all tests. tables builds the
 * schema once, and withConnection closes its connection even when the body throws. Builders make
 * columns, filters and queries, readAll turns a reader into lists, and failure turns an exception
 * into its message for assertions.
 */
package com.ralvaza.connectors

import java.sql.DriverManager
import java.util
import java.util.Optional

import scala.collection.JavaConverters._

/**
 * The MariaDB stand-in that stubs/mariadb.sh starts, and the tables that the tests make on it.
 * MEMSQL_SERVER, MEMSQL_USER, MEMSQL_PASSWORD and MEMSQL_DATABASE point elsewhere.
 */
object StandIn {
  val server: String = sys.env.getOrElse("MEMSQL_SERVER", "127.0.0.1:3306")
  val user: String = sys.env.getOrElse("MEMSQL_USER", "connector")
  val password: String = sys.env.getOrElse("MEMSQL_PASSWORD", "connector")
  val database: String = sys.env.getOrElse("MEMSQL_DATABASE", "connector_test")

  /**
   * The extras are added after the defaults, so a repeated key such as Password replaces its
   * default; the result is a mutable HashMap, so callers may remove keys.
   */
  def properties(extra: (String, String)*): util.Map[String, String] =
    new util.HashMap((Map("Server" -> server, "Database" -> database, "UserName" -> user, "Password" -> password) ++ extra).asJava)

  /**
   * Lazy, so one connector is made on first use and shared.
   */
  lazy val connector = new Memsql

  def withConnection[A](settings: util.Map[String, String] = properties())(body: DatabaseConnection => A): A = {
    val connection = connector.openConnection(settings)
    try body(connection) finally connector.closeConnection(connection)
  }

  /** people (with a DECIMAL(10,2) and a DATETIME), pets (with a BINARY(2)) referring to it, a view over it and a procedure. */
  lazy val tables: Unit = {
    // Opens through DriverManager directly, without the connector under test.
    val connection = DriverManager.getConnection(s"jdbc:mysql://$server/$database", user, password)
    try {
      // Drops run dependents first: the view and pets refer to people, so people goes last.
      Seq("DROP VIEW IF EXISTS people_view", "DROP TABLE IF EXISTS pets", "DROP TABLE IF EXISTS people",
        "CREATE TABLE people (id INT PRIMARY KEY, name VARCHAR(40), balance DECIMAL(10,2), joined DATETIME)",
        "CREATE TABLE pets (id INT PRIMARY KEY, owner_id INT, tag BINARY(2), FOREIGN KEY (owner_id) REFERENCES people(id))",
        "CREATE VIEW people_view AS SELECT id, name FROM people",
        "CREATE OR REPLACE PROCEDURE people_names() SELECT name FROM people ORDER BY id"
      ).foreach(connection.createStatement().execute)
      // A prepared statement binds each value, so O'Neil's apostrophe needs no escaping.
      val insert = connection.prepareStatement("INSERT INTO people VALUES (?, ?, ?, ?)")
      Seq((1, "Ann", "10.50", "2020-01-02 03:04:05"), (2, "Bob", "20.00", "2021-06-07 08:09:10"),
        (3, "O'Neil", "30.25", "2022-11-12 13:14:15")).foreach { case (id, name, balance, joined) =>
        insert.setInt(1, id)
        insert.setString(2, name)
        insert.setBigDecimal(3, new java.math.BigDecimal(balance))
        insert.setTimestamp(4, java.sql.Timestamp.valueOf(joined))
        insert.executeUpdate()
      }
    } finally connection.close()
  }

  def column(name: String, sqlDbType: SqlDbType): ColumnSchema =
    // Ordinal 0 and empty size, precision and scale; the tests compare only name and type.
    ColumnSchema(name, 0, sqlDbType, Optional.empty(), Optional.empty(), Optional.empty())

  def where(column: String, operator: ComparisonOperator, string: String = null, long: java.lang.Long = null,
            timestamp: java.lang.Long = null): Optional[WhereColumn] =
    // Only the given value is present; the decimal value is always empty.
    Optional.of(new WhereColumn(column, operator, Optional.ofNullable(string), Optional.ofNullable(long),
      Optional.empty(), Optional.ofNullable(timestamp)))

  def tableQuery(columns: Seq[ColumnSchema], whereColumn: Optional[WhereColumn] = Optional.empty(),
                 rows: Integer = null): Query =
    // Always reads people in the test database; a null rows gives an empty Optional, meaning no
    // limit.
    new Query(database, "people", columns.asJava, whereColumn, Optional.ofNullable(rows), Optional.empty())

  def sqlQuery(sql: String, columns: Seq[ColumnSchema], whereColumn: Optional[WhereColumn] = Optional.empty()): Query =
    // An empty table name with the SQL text makes it a SQL query rather than a table read.
    new Query(database, "", columns.asJava, whereColumn, Optional.empty(), Optional.of(sql))

  /** The message that the call fails with. */
  def failure(call: => Any): String = try { call; "no failure" } catch { case e: Exception => e.getMessage }

  def readAll(reader: ConnectorDataReader): List[List[AnyRef]] =
    // takeWhile stops at the first false from next, and values are copied only after a true, so
    // next is never called again past the end.
    Iterator.continually(reader.next()).takeWhile(identity).map(_ => reader.getValues().toList).toList
}
