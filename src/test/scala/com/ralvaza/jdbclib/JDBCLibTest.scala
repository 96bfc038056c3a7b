/*
 * Tests lower-level calls of JDBCLib, JDBCLayer and SchemaUtil on the tables StandIn builds. The
 * java.sql.Connection is reached from each DatabaseConnection through JDBCLib.getSqlConnection.
 */
package com.ralvaza.jdbclib

import com.ralvaza.connectors.MemsqlImplementation
import com.ralvaza.connectors.StandIn._
import com.ralvaza.jdbclib.Effect.unsafeRun
import org.junit.Assert._
import org.junit.Test

/** The library's calls that other connectors make, on the tables that StandIn makes. */
class JDBCLibTest {
  // Forces the one-time table build before any test of this class.
  tables

  @Test def findsATablesColumnsThroughThePossibleColumnsParameters(): Unit = withConnection() { connection =>
    // Although the database name given does not exist, the columns of people must still be found,
    // in declared order.
    val parameters = SchemaUtil.getPossibleColumnsParameters("no_such_database", "", "people")
    val columns = unsafeRun(JDBCLayer.getColumnsSchemaByTableMeta(JDBCLib.getSqlConnection(connection), parameters))
    assertEquals(Seq("id", "name", "balance", "joined"), columns.map(_.getName))
  }

  @Test def anOpenConnectionEffectKeepsItsOwnDefaultDatabase(): Unit = {
    def open(defaultDatabase: String) = {
      val settings = properties("AdditionalParameters" -> s"ralvazaDefaultDatabase=$defaultDatabase")
      JDBCLib.openConnection(MemsqlImplementation.makeConnectionString(settings, connector.descriptionJson), settings, connector.descriptionJson)
    }
    // open only builds an effect; running first after second has been built must still give first,
    // so each effect keeps the name it was made with.
    val first = open("first")
    open("second")
    val connection = unsafeRun(first)
    try assertEquals("first", JDBCLib.getGenericJDBCConnection(connection).ralvazaDefaultDatabase)
    finally connector.closeConnection(connection)
  }

  @Test def aProcedureStatementStandsOnItsFirstResultSet(): Unit = withConnection() { connection =>
    // The procedure selects names ordered by id, so the first result set starts with Ann.
    val statement = unsafeRun(JDBCLayer.getProcedureStatement(JDBCLib.getSqlConnection(connection), "call people_names()"))
    val names = statement.getResultSet
    assertTrue(names.next())
    assertEquals("Ann", names.getString(1))
  }

  @Test def listsTheTablesOfADatabase(): Unit = withConnection() { connection =>
    val tables = unsafeRun(JDBCLib.getAllTableSchema(connection, database)).map(_.getTableName)
    assertTrue(Seq("people", "people_view", "pets").forall(tables.contains))
    assertEquals(tables.sorted, tables)
  }
}
