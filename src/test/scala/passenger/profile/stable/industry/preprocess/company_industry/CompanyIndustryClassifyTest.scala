package passenger.profile.stable.industry.preprocess.company_industry

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.JobTest

class CompanyIndustryClassifyTest {

  val modelPath = "/user/rd/dm/user/passenger/profile/stable/industry/company/company_model"

  // The test and prediction files hold fewer features (7) than the training file (8): both are read
  // with the model's feature count, else every predict throws. An earlier run's model is replaced.
  @Test
  def predictsEachPidsIndustryWithTheModelsFeatureCountAndSavesTheModel(): Unit = {
    JobTest.clean("target/test-out/industry/company", modelPath)
    new File(modelPath, "metadata").mkdirs()
    CompanyIndustryClassify.main(Array(
      "--company_train_path", "stubs/data/industry/company_train.txt",
      "--company_test_path", "stubs/data/industry/company_test.txt",
      "--industry_predict_path", "stubs/data/industry/company_predict.txt",
      "--output_predict_path", "target/test-out/industry/company"))
    assertEquals(List("1001\t1", "1002\t1", "1003\t4", "1005\t8", "1008\t8", "1009\t1", "1011\t0"),
      JobTest.lines("target/test-out/industry/company"))
    assertEquals(List("""{"class":"org.apache.spark.mllib.classification.LogisticRegressionModel","version":"1.0","numFeatures":8,"numClasses":13}"""),
      JobTest.lines(modelPath + "/metadata"))
  }
}
