// Stand-in for the cluster's spark-submit launcher (used by stubs/spark-submit): it sets java.version
// to one that the Hive 1.2 metastore (DataNucleus 3.2) can read, then calls the job's main; the JVM
// exits with 1 when the job throws, as spark-submit does.
package stubs

import java.lang.reflect.InvocationTargetException

object SparkSubmitLauncher {
  def main(args: Array[String]): Unit = {
    System.setProperty("java.version", "1.8.0")
    try {
      Class.forName(args(0)).getMethod("main", classOf[Array[String]]).invoke(null, args.tail)
    } catch {
      case e: InvocationTargetException =>
        e.getCause.printStackTrace()
        sys.exit(1)
    }
    sys.exit(0)
  }
}
