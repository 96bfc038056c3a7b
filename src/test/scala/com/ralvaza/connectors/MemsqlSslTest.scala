/*
 * Tests SSL connections of the Memsql connector and the JDBC URL that MemsqlImplementation builds
 * from SSL settings. Each live test opens a connection to the StandIn server with extra properties
 * and reads the negotiated Ssl_cipher status. A non-empty cipher shows that the session is
 * encrypted. The trust store and client keystore come from MEMSQL_SSL_DIR, or from a default
 * folder.
 */
package com.ralvaza.connectors

import com.ralvaza.connectors.StandIn._
import com.ralvaza.jdbclib.JDBCLib
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/** SSL on the stand-in server, with the trust store and client keystore that stubs/mariadb.sh makes. */
class MemsqlSslTest {
  val ssl: String = sys.env.getOrElse("MEMSQL_SSL_DIR", "/var/lib/memsql-standin-ssl")
  val trusted = Seq("SslSupport" -> "true", "trustCertificateUrl" -> s"$ssl/truststore.jks", "trustCertificatePassword" -> "changeit")
  val clientCertificate = Seq("clientCertificateKeyStoreUrl" -> s"$ssl/client.jks", "clientCertificateKeyStorePassword" -> "changeit")

  /**
   * Opens with StandIn's default properties plus the given settings and returns the second column
   * of the status row, which is the cipher name; withConnection closes the connection afterwards.
   */
  def cipher(settings: (String, String)*): String = withConnection(properties(settings: _*)) { connection =>
    val status = JDBCLib.getSqlConnection(connection).createStatement().executeQuery("SHOW STATUS LIKE 'Ssl_cipher'")
    status.next()
    status.getString(2)
  }

  @Test def connectsTrustingTheServersCertificate(): Unit = assertNotEquals("", cipher(trusted: _*))

  @Test def connectsWithAClientCertificate(): Unit = assertNotEquals("", cipher(trusted ++ clientCertificate: _*))

  @Test def anUntrustedServerCertificateFails(): Unit = {
    // With no trust store the handshake fails, and the connector reports it with the
    // refused-connection message that MemsqlTest also expects for a closed port.
    assertEquals(s"No connection could be made because the target machine actively refused it $server",
      failure(cipher("SslSupport" -> "true")))
  }

  @Test def makesTheConnectionString(): Unit = {
    def url(settings: (String, String)*) = MemsqlImplementation.makeConnectionString(Map(settings: _*).asJava, connector.descriptionJson)
    // Without SslSupport all three SSL flags are false, and the database name is URL-encoded, so
    // a&b becomes a%26b.
    assertEquals("jdbc:mysql://h?&useSSL=false&requireSSL=false&verifyServerCertificate=false", url("Server" -> "h"))
    assertEquals("jdbc:mysql://h/a%26b?&useSSL=false&requireSSL=false&verifyServerCertificate=false", url("Server" -> "h", "Database" -> "a&b"))
    val ssl = "jdbc:mysql://h/d?&useSSL=true&requireSSL=true&verifyServerCertificate=true"
    assertEquals(ssl, url("Server" -> "h", "Database" -> "d", "SslSupport" -> "true"))
    // Store paths come out as file: URLs, and the trust keys are renamed to
    // trustCertificateKeyStoreUrl and trustCertificateKeyStorePassword.
    val trust = "&trustCertificateKeyStoreUrl=file:/t.jks&trustCertificateKeyStorePassword=p"
    val client = "&clientCertificateKeyStoreUrl=file:/c.jks&clientCertificateKeyStorePassword=q"
    val trustStore = Seq("trustCertificateUrl" -> "/t.jks", "trustCertificatePassword" -> "p")
    val keyStore = Seq("clientCertificateKeyStoreUrl" -> "/c.jks", "clientCertificateKeyStorePassword" -> "q")
    val base = Seq("Server" -> "h", "Database" -> "d", "SslSupport" -> "true")
    assertEquals(ssl + trust, url(base ++ trustStore: _*))
    assertEquals(ssl + client, url(base ++ keyStore: _*))
    // When both stores are given, the trust settings come before the client ones.
    assertEquals(ssl + trust + client, url(base ++ trustStore ++ keyStore: _*))
  }
}
