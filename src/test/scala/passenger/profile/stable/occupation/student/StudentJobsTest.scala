/*
 * Runs the student jobs' main methods on sample Hive tables loaded once per class and compares the
 * sorted part-file lines they write with fixed rows. Each test empties or prepares its output
 * folder first, and two of them stop the active SparkContext in a finally block.
 */
package passenger.profile.stable.occupation.student

import java.io.File

import org.apache.hadoop.mapred.FileAlreadyExistsException
import org.apache.spark.SparkContext
import org.junit.Assert.assertEquals
import org.junit.{BeforeClass, Test}
import testutil.JobTest

object StudentJobsTest {

  @BeforeClass
  def sampleTables(): Unit = JobTest.hive("stubs/house_occupation.sql")
}

class StudentJobsTest {

  @Test
  def studentIdentifyKeepsStudentEmploysAndTradeWithTheirSchoolCategory(): Unit = {
    val out = "target/test-out/house_occupation/student"
    JobTest.clean(out)
    StudentIdentify.main(Array("--output_hdfs_path", out,
      "--user_info_sql_file_name", "sql/house_occupation/student_user_info.sql", "--data_date", "20160920"))
    // s7 keeps a row with empty school and category columns, so a student without a school is
    // still written.
    assertEquals(List("p2\t北京市第二中学\t中学\t10.0", "s7\t\t\t10.0", "s8\t北京大学\t大学\t10.0"), JobTest.lines(out))
  }

  @Test(expected = classOf[FileAlreadyExistsException])
  def studentIdentifyFailsWhenItCannotSaveItsOutput(): Unit = {
    val out = "target/test-out/house_occupation/student_taken"
    // This folder exists before the job saves, so the save is expected to fail with the exception
    // named above.
    new File(out).mkdirs()
    try StudentIdentify.main(Array("--output_hdfs_path", out,
      "--user_info_sql_file_name", "sql/house_occupation/student_user_info.sql", "--data_date", "20160920"))
    finally SparkContext.getOrCreate().stop()
  }

  @Test
  def homeAtEduInstitutionKeepsStudentAgesAtASchool(): Unit = {
    val out = "target/test-out/house_occupation/home_at_edu"
    JobTest.clean(out)
    try HomeAtEduInstitution.main(Array("--home_company_residence_sql", "select * from dm.house_occupation_home_company",
      "--education_institution_dict_dir", "stubs/data/house_occupation/education_institution_dict.txt",
      "--passenger_age_sql", "select uid as pid, age from dm.house_occupation_user_info where day='20'",
      "--output_dir", out))
    finally SparkContext.getOrCreate().stop()
    // p1's age is below the students'.
    assertEquals(List("p2\t北京市第二中学\t中学\t6\t116.4000#39.9000\t教育学校:中学\t5\t1.00000\t116.40001#39.90003" +
      "\t北京市第二中学\t0.80000\t116.33000#39.99200\t华清嘉园\t0.80000"), JobTest.lines(out))
  }
}
