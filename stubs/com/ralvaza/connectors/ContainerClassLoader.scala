// Stand-in for the host's JVM container class loading. On Java 8 the container's system class loader
// was a URLClassLoader, to which DriverLoading and JDBCLoader add driver jars at run time; this one is
// taken by the JVM through -Djava.system.class.loader, with --add-opens java.base/java.net=ALL-UNNAMED.
// It uses no lambda: a lambda asks for the system class loader while it is being made.
package com.ralvaza.connectors

import java.io.File
import java.net.{URL, URLClassLoader}

class ContainerClassLoader(parent: ClassLoader)
  extends URLClassLoader(ContainerClassLoader.classPath, parent.getParent)

object ContainerClassLoader {
  def classPath: Array[URL] = {
    val paths = System.getProperty("java.class.path").split(File.pathSeparator)
    val urls = new Array[URL](paths.length)
    var i = 0
    while (i < paths.length) {
      urls(i) = new File(paths(i)).toURI.toURL
      i += 1
    }
    urls
  }
}
