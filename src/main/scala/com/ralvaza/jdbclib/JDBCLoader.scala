/*
 * Adds every .jar file in a folder to the system class loader by reflectively calling
 * URLClassLoader.addURL, and reads a JSON connector description file into ConnectorDescriptionJson
 * with json4s.
 */
package com.ralvaza.jdbclib

import java.io.File
import java.net.{URL, URLClassLoader}

import org.json4s.NoTypeHints
import org.json4s.jackson.Serialization

import scala.io.Source

object JDBCLoader {
	private def addToClassPath(jarFileUrl: URL) = {
		val method = classOf[URLClassLoader].getDeclaredMethod("addURL", classOf[URL])
		method.setAccessible(true)
		method.invoke(ClassLoader.getSystemClassLoader(), jarFileUrl)
	}

	def loadDrivers(folderToLoadFrom: File): Unit = {
		val files = folderToLoadFrom.listFiles
		// java.io.File.listFiles returns null when the path is not a directory or cannot be read.
		if (files == null) {
			throw new Exception(s"No jar files in '$folderToLoadFrom' folder")
		} else {
			files.filter(_.getName.endsWith(".jar"))
					.foreach(f => addToClassPath(f.toURI.toURL))
		}
	}

	def getDescription(descriptionFile: File): ConnectorDescriptionJson = {
		implicit val formats = Serialization.formats(NoTypeHints)
		val source = Source.fromFile(descriptionFile)
		// The source is closed even when reading or parsing throws.
		try Serialization.read[ConnectorDescriptionJson](source.mkString) finally source.close()
	}
}
