/*
 * Writes small inputs in the formats of the three upstream industry jobs plus a label file, then
 * runs IndustryTrain.main. It checks the merged feature lines, the training labels, the final
 * industry of each pid with its source, and the high-confidence subset.
 */
package passenger.profile.stable.industry.train

import java.io.{File, PrintWriter}

import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test
import testutil.JobTest

class IndustryTrainTest {

  val dir = "target/test-out/industry/train"

  /**
   * Returns the written file's path. The directory must already exist, since PrintWriter creates
   * no parent folders.
   */
  def write(name: String, lines: String*): String = {
    val writer = new PrintWriter(new File(dir, name), "UTF-8")
    try lines.foreach(writer.println) finally writer.close()
    dir + "/" + name
  }

  // Inputs in the forms that CompanyIndustryClassify, GeohashIndustryDistribution and
  // IndustryPropagation write. Only 2006 (unlabelled) has the friend flag feature 122, so its
  // vector must take the model's feature count (121).
  @Test
  def predictsUnlabelledPidsFromTheMergedFeaturesAndKeepsTheLabels(): Unit = {
    JobTest.clean(dir)
    // Recreated after clean because write needs the folder.
    new File(dir).mkdirs()
    val args = Array(
      "--company_industry_path", write("company.txt", "2001\t1", "2005\t4"),
      "--geohash_industry_path", write("geohash.txt", "2001\t61\t1:0.50 3:0.6 7:0.4 ",
        "2002\t61\t1:0.50 3:0.6 7:0.4 ", "2003\t61\t1:1.00 6:0.9 ", "2004\t61\t1:1.00 6:0.9 ",
        "2005\t61\t1:0.50 3:0.7 7:0.3 ", "2006\t61\t1:1.00 6:0.8 ", "2007\t61\t"),
      "--friend_industry_path", write("friend.txt", "2001\t2\t0.9\tfalse", "2003\t5\t0.8\tfalse",
        "2006\t5\t0.7\ttrue", "2007\t2\t0.6\tfalse"),
      "--label_path", write("label.txt", "2001\t2", "2002\t2", "2003\t5", "2004\t5", "2008\t3"),
      "--output_train_feature_path", dir + "/train_feature", "--output_train_ins_path", dir + "/train_ins",
      "--output_predict_feature_path", dir + "/predict_feature", "--output_predict_ins_path", dir + "/predict_ins",
      "--output_industry_path", dir + "/industry", "--output_high_confident_industry_path", dir + "/high")
    IndustryTrain.main(args)
    // Geohash slots are kept as given. Company industry k lands at 61 + k, so 2001's 1 becomes 62
    // and 2005's 4 becomes 65. Friend industry k lands at 91 + k with its probability, so 2
    // becomes 93 and 5 becomes 96. The friend flag adds 121 when false and 122 when true. 2008 has
    // no features and gets no line.
    assertEquals(List("2001 1:0.50 3:0.6 7:0.4 62:1 93:0.90 121:1 ", "2002 1:0.50 3:0.6 7:0.4 ",
      "2003 1:1.00 6:0.9 96:0.80 121:1 ", "2004 1:1.00 6:0.9 ", "2005 1:0.50 3:0.7 7:0.3 65:1 ",
      "2006 1:1.00 6:0.8 96:0.70 122:1 ", "2007 93:0.60 121:1 "), JobTest.lines(dir + "/predict_ins"))
    // Only the four labeled pids that have features are training instances; 2008 is labeled but
    // has no vector.
    assertEquals(List("2", "2", "5", "5"), JobTest.lines(dir + "/train_ins").map(_.split(" ")(0)))
    val industry = JobTest.lines(dir + "/industry").map(_.split("\t"))
    // Labeled pids keep their label with probability 1.0, 2008 included. 2005 to 2007 are
    // predicted by the model.
    assertEquals(List("2001 2 1.0 label", "2002 2 1.0 label", "2003 5 1.0 label", "2004 5 1.0 label",
      "2005 2 model", "2006 5 model", "2007 2 model", "2008 3 1.0 label"),
      industry.map(x => if (x(3) == "model") s"${x(0)} ${x(1)} model" else x.mkString(" ")))
    industry.filter(x => x(0) == "2005" || x(0) == "2006").foreach(x => assertTrue(x.mkString(" "), x(2).toDouble > 0.9))
    // The high file holds exactly the industry lines with probability 0.4 or more, in the same
    // order.
    assertEquals(industry.filter(_(2).toDouble >= 0.4).map(_.mkString("\t")), JobTest.lines(dir + "/high"))
  }
}
