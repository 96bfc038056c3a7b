/*
 * Tests DriverLoading and JDBCLoader with the first jar in target/drivers, which must hold
 * org.mariadb.jdbc.Driver. It covers listing driver classes, choosing a default, registering with
 * DriverManager and loading a whole folder. loaded checks, without initializing the class, whether
 * the system class loader can now see the driver.
 */
package com.ralvaza.jdbclib

import java.io.{File, FileNotFoundException}
import java.sql.DriverManager

import com.ralvaza.connectors.StandIn._
import com.ralvaza.jdbclib.Effect.unsafeRun
import org.junit.Assert._
import org.junit.Test

import scala.util.Try

/** A driver jar that is not on the class path, loaded as the host's container loads one. */
class DriverLoadingTest {
  val folder = new File("target/drivers")
  /**
   * The constructor fails when the folder is missing or empty.
   */
  val jar: File = folder.listFiles().head
  val driver = "org.mariadb.jdbc.Driver"

  def loaded: Boolean = Try(Class.forName(driver, false, ClassLoader.getSystemClassLoader)).isSuccess

  @Test def loadsAndRegistersADriverJarAndConnectsThroughIt(): Unit = {
    val names = unsafeRun(DriverLoading.getDriverClassesNames(jar))
    assertTrue(names.contains(driver))
    // With an empty preferred name, the chosen default must be one of the listed classes.
    assertTrue(names.contains(unsafeRun(DriverLoading.chooseDefaultDriverClassName("", jar))))
    unsafeRun(DriverLoading.loadAndRegisterDriver(jar.getPath, driver))
    val connection = DriverManager.getConnection(s"jdbc:mariadb://$server/$database", user, password)
    // DriverManager must resolve the mariadb URL to the registered class.
    try assertEquals(driver, DriverManager.getDriver(s"jdbc:mariadb://$server").getClass.getName) finally connection.close()
  }

  @Test def aMissingDriverPathFails(): Unit = {
    val failure = Try(unsafeRun(DriverLoading.loadAndRegisterDriver("target/no-such-driver.jar", driver))).failed.get
    assertTrue(failure.isInstanceOf[FileNotFoundException])
  }

  @Test def jdbcLoaderLoadsTheJarsOfAFolder(): Unit = {
    JDBCLoader.loadDrivers(folder)
    assertTrue(loaded)
    // A folder with no jars makes loadDrivers fail with this message.
    assertEquals("No jar files in 'target/missing' folder", Try(JDBCLoader.loadDrivers(new File("target/missing"))).failed.get.getMessage)
  }
}
