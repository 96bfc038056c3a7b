/*
 * Wraps one Log4j logger in ZIO effects, so each message is logged only when its effect runs; the
 * Seq overloads build one effect per message and combine them with sequence_.
 */
package com.ralvaza.jdbclib

import com.ralvaza.jdbclib.Util.sequence_
import org.apache.logging.log4j.LogManager
import scalaz.zio.{Task, UIO}

object Logging {

  private val logger = LogManager.getLogger()

  def debug(message: String): UIO[Unit] = {
    UIO(logger.debug(message))
  }

  def info(message: String): UIO[Unit] = {
    UIO(logger.info(message))
  }

  def info(messages: Seq[String]): UIO[List[Unit]] = {
    sequence_(messages.toList map info)
  }

  def warn(message: String): UIO[Unit] = {
    UIO(logger.warn(message))
  }

  def warn(messages: Seq[String]): Task[List[Unit]] = {
    sequence_(messages.toList map warn)
  }

  /**
   * Built as Task rather than UIO, so an exception thrown by the logger becomes a typed failure.
   */
  def error(message: String): Task[Unit] = {
    Task(logger.error(message))
  }

  def error(messages: Seq[String]): Task[List[Unit]] = {
    sequence_(messages.toList map error)
  }

}
