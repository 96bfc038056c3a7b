/*
 * Applies optional JDBC settings to connections and statements as ZIO effects, and builds
 * java.util.Properties from a string map. Each setting is an Option, and only present ones lead to
 * a setter call, chained in a fixed order with *>. Every call is logged at debug level, and a
 * thrown exception is logged as an error and swallowed, so the later setters still run.
 */
package com.ralvaza.jdbclib

import java.sql.{Connection, Statement}
import java.util.Properties

import com.ralvaza.jdbclib.Logging._
import scalaz.zio.{Task, UIO}

object ConnectionProperties {
  def mapToProperties(properties: Map[String, String]): Properties = {
    val propsObject = new Properties()
    // An empty map yields an empty Properties object.
    properties.foreach(propertyEntry => propsObject.setProperty(propertyEntry._1, propertyEntry._2))
    propsObject
  }

  def setConnectionObjectProperties(connection: Connection,
                                    maybeProperties: Option[ConnectionObjectProperties]): Task[Unit] = {
    // None gives a no-op success. Some runs the setters in the written order, and because jdbcCall
    // cannot fail, one setter's exception never stops the rest.
    maybeProperties.fold(Task.succeed()) { properties =>
      jdbcCall(properties.autoCommit, connection.setAutoCommit, "setAutoCommit") *>
        jdbcCall(properties.holdability, connection.setHoldability, "setHoldability") *>
        jdbcCall(properties.readOnly, connection.setReadOnly, "setReadOnly") *>
        jdbcCall(properties.transactionIsolation, connection.setTransactionIsolation, "setTransactionIsolation")
    }
  }

  def setStatementObjectProperties(statement: Statement,
                                   maybeProperties: Option[StatementObjectProperties]): Task[Unit] = {
    maybeProperties.fold(Task.succeed()) { properties =>
      jdbcCall(properties.fetchSize, statement.setFetchSize, "setFetchSize") *>
        jdbcCall(properties.queryTimeout, statement.setQueryTimeout, "setQueryTimeout") *>
        jdbcCall(properties.fetchDirection, statement.setFetchDirection, "setFetchDirection") *>
        jdbcCall(properties.maxRows, statement.setMaxRows, "setMaxRows") *>
        jdbcCall(properties.largeMaxRows, statement.setLargeMaxRows, "setLargeMaxRows") *>
        jdbcCall(properties.maxFieldSize, statement.setMaxFieldSize, "setMaxFieldSize") *>
        jdbcCall(properties.poolable, statement.setPoolable, "setPoolable") *>
        jdbcCall(properties.escapeProcessing, statement.setEscapeProcessing, "setEscapeProcessing")
    }
  }

  /**
   * For example, Some(100) with setFetchSize logs the debug line and then calls setFetchSize(100).
   * None makes no call and logs nothing.
   */
  def jdbcCall[A](parameter: Option[A], jdbcCall: A => Unit, functionName: String): UIO[Unit] = {
    parameter.fold(UIO.succeed()) { v =>
      debug(s"Calling JDBC function '$functionName'") *>
        loggedSafeCall(jdbcCall(v), s"Failed to execute JDBC function '$functionName': ") *> UIO.succeed()
    }
  }

  // Failures are logged and turned into None instead of failing the effect
  def loggedSafeCall[A](expr: => A, errorMessage: String): UIO[Option[A]] = {
    // Task captures exceptions thrown while evaluating the by-name expr, and either turns them
    // into a Left value.
    Task(expr).either.flatMap {
      case Right(v) => Task.succeed(Some(v))
      case Left(e) =>
        // A failure of the error logging itself is also ignored, which keeps the result
        // infallible.
        error(errorMessage + e.getMessage).catchAll(_ => UIO.succeed(())) *>
          Task.succeed(None)
    }
  }
}
