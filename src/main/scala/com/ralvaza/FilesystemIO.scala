package com.ralvaza

import org.json4s.NoTypeHints
import org.json4s.jackson.Serialization
import scalaz.zio.{Task, UIO}

import java.io.File
import scala.io.Source

/**
  * The FilesystemIO object's purpose is to hold methods and other assets required to interact with the filesystem.
  */
object FilesystemIO {

  /**
    * Parses an object from a JSON file.
    * @param jsonFile the file containing the JSON to read and parse.
    * @param manifest a Manifest for type A for json4s.
    * @tparam A The type of the case class to attempt to create an instance of by loading it with the JSON file.
    * @return Task which, when run, will produce scalaz.zio.Exit.Success[A] if successful.
    */
  def parseJsonFromFile[A](jsonFile: File)(implicit manifest: Manifest[A]): Task[A] =
    // bracket closes the source whether reading or parsing succeeds or fails.
    Task(Source.fromFile(jsonFile)).bracket(s => UIO(s.close()))(source => {
      // The whole file is read here, before the release step closes the source.
      val json = source.mkString
      implicit val formats = Serialization.formats(NoTypeHints)
      Task(Serialization.read[A](json))
    })
}
