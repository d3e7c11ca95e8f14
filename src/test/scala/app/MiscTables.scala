package app

import testutil.JobTest

/** The sample tables of stubs/misc.sql, loaded once per test JVM for the misc tests that read them (none writes them). */
object MiscTables {
  lazy val loaded: Unit = JobTest.hive("stubs/misc.sql")
}
