package com.ralvaza.jdbclib

import java.util.{Map => MapJ}

import scala.collection.JavaConversions._

/* =================================================
                SCHEMATIC OF MERGES

                                MERGE of##2(b,c) ----
                               /                    |
                              0                     |
                             / \                    |
                            b    c                  |
                                                    |
         MERGE of##3 ---                            |
        /             |                             |
       0              |                             |
      / \             |                             |
     a   MERGE of##2  |                             |
        /             |                             |
       0              |                             |
      / \             |                             |
     b   c            |                             |
                      |                             |
                      |--> RESULT OF MERGE (# ~ 1)  |
                      |                             |
    MERGE of##4 ---    	                            |
   /             |	                                |
  0              |	                                |
 / \             |	                                |
a   MERGE of##3  |                                  |
   /             |                                  |
  0              |                                  |
 / \             |                                  |
b   MERGE of##2  |                                  |
   /             |                                  |
  0              |                                  |
 / \             |                                  |
c   d            |                                  |
                 |                                  |
                  ---------------------------------
 ================================================= */

object ConnectionParameters {

  /**
   * Written only by checkForRalvazaDefaultDB, for the calling thread alone. It keeps its previous
   * value when a string has no such entry.
   */
  private val defaultDatabaseName = ThreadLocal.withInitial[String](() => "")
  def ralvazaDefaultDatabaseName: String = defaultDatabaseName.get
  def ralvazaDefaultDatabaseName_=(name: String): Unit = defaultDatabaseName.set(name)

  // Get parameter's value if it is present and non-empty
  def getNonEmpty(properties: MapJ[String,String], key: String): Option[String]  = {
    // A missing key and an empty value both give None.
    val value = properties.getOrElse(key, "")
    if (value.nonEmpty) Some(value) else None
  }

  // return a string of format "key=value;"
  def toEntry[A](key: String, value: A): String = {
    key + "=" + value.toString + ";"
  }

  // return a string of format "key=value;" if maybeValue is non-empty or "" otherwise
  def optToEntry[A](key: String, maybeValue: Option[A]): String = {
    maybeValue.map(value => {
      key + "=" + value + ";"
    }).getOrElse("")
  }

  // check if the parameter is one that may contain sensitive information by it's name
  val secretParams = Seq("secret", "token", "key", "id", "rtk", "username", "password", "pass", "pwd", "private", "uid")
  /**
   * This is a case-insensitive substring test, so "ClientId" and "UID" both count as secret.
   */
  def isSecret(key: String): Boolean = secretParams.exists(p => key.toLowerCase.contains(p))

  // hide possibly sensitive information from the connection string
  def obfuscateConnectionString(connectionString: String, defaultDelimiter: String = ";"): String = {
    val predefinedDelimiters = Map("jdbc:sasiom" -> "&", "jdbc:snowflake" -> "&")
    // The prefix is tested after trimming, and it overrides the caller's delimiter.
    val delimiter = predefinedDelimiters.find(predefinedDelimiter =>
      connectionString.trim.startsWith(predefinedDelimiter._1)).map(_._2).getOrElse(defaultDelimiter)

    // split drops trailing empty strings, so a trailing delimiter is lost from the result.
    connectionString.split(delimiter)
      .map(s => s.split("=").toList)
      .map {
        // Only pieces splitting into exactly a key and a value are masked. Other pieces are
        // rejoined unchanged.
        case key :: value :: Nil if isSecret(key) => key + "=" + "***"
        case x => x.mkString("=")
      }
      .mkString(delimiter)
  }

  /**
   * Processes connection parameters entered in various ways
   * @param connectionString Stored connection string
   * @param properties JDBC properties passed to ConnectionBuilder by the host application
   * @param maybeDescriptionConnectionParameters Connection parameters received from jar-descriptor
   *                                             (may not contain connection parameters)
   * @param delimiter Delimiter between key-value pairs
   * @return parameters extracted from each of sources, merged parameters and an extended connection string
   */
  def extendConnectionString(connectionString: String,
                             properties: MapJ[String,String],
                             maybeDescriptionConnectionParameters: Option[Map[String, String]],
                             delimiter: String): ExtendedConnectionString = {
    val baseConnectionParameters = extractConnectionParameters(connectionString, delimiter)
    val uiConnectionParameters = extractConnectionParameters(properties.getOrDefault("AdditionalParameters",""), delimiter)
    val descriptionConnectionParameters = maybeDescriptionConnectionParameters.getOrElse(Map.empty)

    val mergedParameters = mergeConnectionParameters(
      descriptionConnectionParameters, // may be overridden by vars #2, #3 (defaults may be set by jar-description creators)
      uiConnectionParameters,          // may be overridden by vars #3 (defaults may be set by ui creators)
      baseConnectionParameters         // has highest priority, should override all others
    )
    // Base keys are already in the connection string, so only keys that don't match them ignoring
    // case are appended.
    val parametersToAppend = mergedParameters.filter { p =>
      !baseConnectionParameters
        .keySet
        .map(_.toLowerCase)
        .contains(p._1.toLowerCase)
    }

    ExtendedConnectionString(
      baseConnectionParameters,
      uiConnectionParameters,
      descriptionConnectionParameters,
      appendToKeyValueString(connectionString,
        parametersToAppend.map { case (k, v) => s"$k=$v"}.mkString(delimiter),
        delimiter)
    )
  }

  // input: parameter maps in order of increasing significance
  // merge connection parameters in a case-aware way
  // A parameter with higher significance will override all less significant parameters
  // including those that'll match it case-insensitively
  def mergeConnectionParameters(parameters: Map[String, String]*): Map[String, String] = {
    // Maps are folded left, so later maps override earlier ones. An entry from the later map
    // replaces every earlier entry whose key matches it ignoring case. For example,
    // {"useSSL"->"true"} then {"usessl"->"false"} gives {"usessl"->"false"}.
    parameters
      .foldLeft(Map.empty[String, String]) {
        case (a: Map[String, String], b: Map[String, String]) =>
          a.filter(aEntry => !b.keys.exists(_.equalsIgnoreCase(aEntry._1))) ++ b
      }
  }

  // Extract key-value pairs from string and convert into a Map
  // Additional processing for SparkSQL URLs: a key starting with "jdbc" is probably a URL and should be parsed differently
  def extractConnectionParameters(connectionString: String, delimiter: String): Map[String, String] = {
    // split takes a regex, so the delimiter is a pattern, not a literal. Pieces without exactly
    // one '=' are dropped, including values containing '='. On duplicate keys, toMap keeps the
    // last one.
    checkForRalvazaDefaultDB(
      connectionString.split(delimiter)
        .map(_.split("=").toList)
        .flatMap {
          case k :: v :: Nil if k.startsWith("jdbc") =>
            val key = k.reverse.takeWhile(c => !"&?:/".contains(c)).reverse
            Some(key -> v)
          case k :: v :: Nil =>
            Some(k.trim -> v.trim)
          case _ =>
            None
        }
        .toMap
    )
  }

  // checks if connection string contains the default database parameter, save it if yes
  def checkForRalvazaDefaultDB(properties: Map[String, String]): Map[String, String] = {
    // The default-database entry is dropped, so it never reaches the merged parameters.
    properties.filter {
      case ("ralvazaDefaultDatabase", v) =>
        // This is a side effect on the thread's state. It is set on every extraction, including
        // AdditionalParameters, and the last call wins.
        ralvazaDefaultDatabaseName = v
        false
      case _ => true
    }
  }

  // append a string using specified delimiter
  def appendToKeyValueString(string: String, addition: String, delimiter: String): String = {
    // Avoids a dangling delimiter when nothing is appended, and avoids a doubled delimiter when
    // the string already ends with one.
    if (addition.isEmpty) {
      string
    } else if (string.endsWith(delimiter)) {
      string + addition
    } else {
      string + delimiter + addition
    }
  }

  case class ExtendedConnectionString(
                                       baseConnectionParameters: Map[String, String],
                                       uiConnectionParameters: Map[String, String],
                                       descriptionConnectionParameters: Map[String, String],
                                       result: String
                                     )
}
