package passenger.profile.stable.occupation.teacher

import org.apache.spark.SparkContext
import org.junit.Assert.assertEquals
import org.junit.{BeforeClass, Test}
import testutil.JobTest

object TeacherJobsTest {

  val homeCompanySql = "select * from dm.house_occupation_home_company"
  val dict = "stubs/data/house_occupation/education_institution_dict.txt"

  @BeforeClass
  def sampleTables(): Unit = JobTest.hive("stubs/house_occupation.sql")
}

class TeacherJobsTest {
  import TeacherJobsTest._

  @Test
  def analysisUserInfoFindsTheSchoolOfEachTeacher(): Unit = {
    val out = "target/test-out/house_occupation/teacher"
    JobTest.clean(out)
    try AnalysisUserInfo.main(Array("--passenger_home_company_residence_sql", homeCompanySql,
      "--education_institution_dict_dir", dict,
      "--user_info_sql", "select uid, corp, employ, age from dm.house_occupation_user_info where day='20'",
      "--output_dir", out))
    finally SparkContext.getOrCreate().stop()
    // p1: company at a university and corp a university. p3: "小学数学老师" is no primary school
    // title and its school's company confidence too low. t9 has no home or company row.
    assertEquals(List(List("p1", "清华大学", "大学", "10"), List("p3", "\\N", "老师", "6"), List("t9", "第一中学", "中学", "10")),
      JobTest.lines(out).map(_.split("\t").toList.take(4)))
  }

  @Test
  def companyAtEduInstitutionKeepsTeacherAgesWhoseCompanyIsAtASchool(): Unit = {
    val out = "target/test-out/house_occupation/company_at_edu"
    JobTest.clean(out)
    try CompanyAtEduInstitution.main(Array("--home_company_residence_sql", homeCompanySql,
      "--education_institution_dict_dir", dict,
      "--passenger_age_sql", "select uid as pid, age from dm.house_occupation_user_info where day='20'",
      "--output_dir", out))
    finally SparkContext.getOrCreate().stop()
    // p2's age is above the teachers', p3's company confidence too low.
    assertEquals(List("p1\t清华大学\t大学\t6\t116.3100#39.9900\t教育学校:大学\t2\t2.50000\t116.31002#39.99001\t清华大学\t0.90000" +
      "\t116.47200#39.99600\t望京花园\t0.90000"), JobTest.lines(out))
  }
}
