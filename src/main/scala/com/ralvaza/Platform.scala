/*
 * Sorts the host OS into a PlatformType using commons-lang SystemUtils flags, then maps that type
 * to a per-OS program data root folder.
 */
package com.ralvaza

import org.apache.commons.lang3.SystemUtils

import java.nio.file.{Path, Paths}

/**
  * The Platform object's purpose is to hold anything that is OS-specific (or assumes a specific OS/platform).
  */
object Platform {
  sealed trait PlatformType
  case object Linux extends PlatformType
  case object Windows extends PlatformType
  case object Mac extends PlatformType
  case object Unknown extends PlatformType

  def getPlatform: PlatformType = {
    if (SystemUtils.IS_OS_WINDOWS) {
      Windows
    } else if (SystemUtils.IS_OS_MAC_OSX) {
      Mac
    } else if (SystemUtils.IS_OS_UNIX) {
      Linux
    } else {
      Unknown
    }
  }

  def getProgramDataPath: Path = {
    getPlatform match {
      case Windows => Paths.get(System.getenv("ProgramData"), "Ralvaza", "DataConnectors", "JVMContainer")
      case Linux => Paths.get("/opt", "ralvaza", "storage", "connectors")
      case Mac => Paths.get(System.getProperty("user.home"), "Library", "Application Support", "connectors")
      // Unknown falls back to a path relative to the current working folder.
      case Unknown => Paths.get(".")
    }
  }
}
