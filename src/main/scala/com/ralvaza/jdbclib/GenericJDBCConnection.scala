package com.ralvaza.jdbclib

import java.sql.Connection

/**
 * ralvazaDefaultDatabase defaults to null, not None; null-check before use.
 */
case class GenericJDBCConnection(
								 sqlConnection:Connection,
								 connectionString: String,
								 driverLocation: String,
								 driverClassName: String,
								 databaseName:String,
								 ralvazaDefaultDatabase: String = null,
								 schemaName: String = "",
								 timeoutOverride: Option[Int] = None)
