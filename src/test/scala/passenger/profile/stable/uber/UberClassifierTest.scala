/*
 * Drives UberClassifier and UberClassifierBak through their actions in the order prepare_data,
 * sample_data, train, predict. Each step reads the folder the step before it wrote, so that order
 * is needed. Further tests check the day filter built by getSQL, and the precision and recall that
 * GBDTModelEvaluationTool logs.
 */
package passenger.profile.stable.uber

import java.io.{File, StringWriter}
import java.nio.file.{Files, Paths, StandardCopyOption}

import org.apache.log4j.{Logger, PatternLayout, WriterAppender}
import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.mllib.regression.LabeledPoint
import org.apache.spark.mllib.tree.configuration.Algo
import org.apache.spark.mllib.tree.model.{DecisionTreeModel, GradientBoostedTreesModel, Node, Predict}
import org.apache.spark.{SparkConf, SparkContext}
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test
import testutil.JobTest

class UberClassifierTest {

  private val fields = "stubs/data/classifiers/uber_fields"
  /**
   * Fourteen labelled libsvm lines on features 1 to 3: the first 8 have label 1 and the last 6
   * have label 0. One line has no feature 2.
   */
  private val labelled = List(
    "1 1:9 2:12 3:0.5", "1 1:8 2:10 3:0.4", "1 1:10 2:8 3:0.6", "1 1:7 3:0.5", "1 1:9 2:11 3:0.3",
    "1 1:8 2:9 3:0.5", "1 1:6 2:10 3:0.4", "1 1:10 2:12 3:0.6", "0 1:2 2:11 3:0.5", "0 1:1 2:9 3:0.4",
    "0 1:3 2:12 3:0.6", "0 1:2 2:10 3:0.3", "0 1:3 2:8 3:0.5", "0 1:1 2:11 3:0.5")

  private def prepare(dir: String): Unit = {
    JobTest.hive("stubs/classifiers.sql")
    JobTest.clean(dir)
  }

  /** The train actions repartition to 960: Java serialization and two reduce partitions keep the
    * thousands of local tasks quick. */
  private def quickly(body: => Unit): Unit = {
    // Keeps any serializer already set, so that the finally block can restore it or clear it when
    // none was set.
    val serializer = Option(System.getProperty("spark.serializer"))
    System.setProperty("spark.serializer", "org.apache.spark.serializer.JavaSerializer")
    System.setProperty("spark.default.parallelism", "2")
    try body finally {
      serializer.fold(System.clearProperty("spark.serializer"))(System.setProperty("spark.serializer", _))
      System.clearProperty("spark.default.parallelism")
    }
  }

  private def read(path: String): String = new String(Files.readAllBytes(Paths.get(path)), "UTF-8")

  @Test
  def uberClassifierLabelsSamplesTrainsAndScoresTheUnlabelledRowsOnAllTheirFeatures(): Unit = {
    val dir = "target/test-out/classifiers/uber"
    prepare(dir)
    // The app lists go to data/apps, beside the data/feature_num and data/weights files that later
    // asserts read, all relative to the working directory.
    Files.createDirectories(Paths.get("data"))
    Files.copy(Paths.get("stubs/data/classifiers/uber_apps"), Paths.get("data/apps"), StandardCopyOption.REPLACE_EXISTING)
    def run(args: String*): Unit = UberClassifier.main(args.toArray)

    run("--action", "prepare_data", "--vdate", "20160530", "--fields_list", fields, "--libsvm_path", dir + "/libsvm")
    assertEquals("app_feature_num=4", read("data/feature_num"))
    // The app features each pid gains after its three base features. Indexes run from 4 to 7,
    // matching the four app features counted above.
    val apps = Map("101" -> " 4:1 7:1", "102" -> " 4:1", "103" -> " 4:1 6:1", "105" -> " 4:1", "107" -> " 4:1 7:1",
      "108" -> " 6:1", "109" -> " 5:1", "110" -> " 5:1 7:1", "112" -> " 7:1", "113" -> " 4:1", "114" -> " 5:1").withDefaultValue("")
    val pids = (101 to 114).map(_.toString)
    // Pids 101 to 114 pair in order with the labelled lines; 115 to 118 are rows with labels -1 or
    // -2.
    val expected = pids.zip(labelled).map { case (pid, line) => pid + "\t" + line + apps(pid) } ++
      List("115\t-1 1:9 2:10 3:0.5 4:1", "116\t-1 1:2 2:9 3:0.4 7:1", "117\t-1 1:8 2:11 3:0.5", "118\t-2 1:9 2:10 3:0.6")
    val libsvm = JobTest.lines(dir + "/libsvm")
    assertEquals(expected.sorted, libsvm)

    // 6 negatives are fewer than 8 positives times 2: every negative stays.
    run("--action", "sample_data", "--libsvm_path", dir + "/libsvm", "--sample_rate", "2", "--train_path", dir + "/train")
    // Training lines drop the pid column and keep only the 14 labelled rows.
    assertEquals(expected.take(14).map(_.split("\t")(1)).sorted, JobTest.lines(dir + "/train"))

    quickly(run("--action", "train", "--fields_list", fields, "--train_path", dir + "/train", "--model_path", dir + "/model"))
    assertTrue(new File(dir + "/model/metadata").isDirectory)
    val weights = read("data/weights").split(",").map(_.toDouble)
    // Seven weights: 3 base features plus 4 app features.
    assertEquals(7, weights.length)

    run("--action", "predict", "--fields_list", fields, "--libsvm_path", dir + "/libsvm", "--model_path", dir + "/model",
      "--result_path", dir + "/result")
    val result = JobTest.lines(dir + "/result").map(_.split("\t")).map(r => r(0) -> r(1)).toMap
    assertEquals((101 to 118).map(_.toString).toSet, result.keySet)
    pids.take(8).foreach(pid => assertEquals("1", result(pid)))
    pids.drop(8).foreach(pid => assertEquals("0", result(pid)))
    // Every pid has three digits, so the string sort matches numeric order and drop(14) leaves
    // exactly 115 to 118.
    libsvm.drop(14).foreach { line =>
      // tail drops the label token. Each index:value pair adds weights(index-1)*value; for 115
      // that is 9*w1 + 10*w2 + 0.5*w3 + 1*w4.
      val margin = line.split("\t")(1).split(" ").tail.map(_.split(":")).map(f => weights(f(0).toInt - 1) * f(1).toDouble).sum
      assertEquals(line, 1.0 / (1.0 + math.exp(-margin)), result(line.split("\t")(0)).toDouble, 1e-9)
    }
  }

  @Test
  def uberClassifierTakesTheAppListsOfTheGivenDay(): Unit = {
    val sql = UberClassifier.getSQL("20160529", fields)
    // The SQL goes in as the failure message; the date must appear in exactly three equality
    // conditions.
    assertEquals(sql, 3, "='20160529'".r.findAllIn(sql).size)
  }

  @Test
  def uberClassifierBakLabelsSamplesTrainsAGbdtAndPredictsTheOthersOnAllTheirFeatures(): Unit = {
    val dir = "target/test-out/classifiers/uber_bak"
    prepare(dir)
    def run(args: String*): Unit = UberClassifierBak.main(args.toArray)

    run("--action", "prepare_data", "--vdate", "20160530", "--fields_list", fields, "--libsvm_path", dir + "/libsvm")
    // The older job writes only the labelled lines, with no pid column and no app features.
    assertEquals(labelled.sorted, JobTest.lines(dir + "/libsvm"))
    // Sampling again keeps every line, because 6 negatives are fewer than 8 positives times 2.
    run("--action", "sample_data", "--libsvm_path", dir + "/libsvm", "--sample_rate", "2", "--train_path", dir + "/train")
    assertEquals(labelled.sorted, JobTest.lines(dir + "/train"))
    quickly(run("--action", "train", "--fields_list", fields, "--train_path", dir + "/train", "--model_path", dir + "/model"))
    run("--action", "predict", "--vdate", "20160530", "--fields_list", fields, "--model_path", dir + "/model",
      "--result_path", dir + "/result")
    // 115, 117 and 118 order as often as the positives (the first feature), 116 as the negatives.
    val expected = (101 to 108).map(_ + "\t1.0") ++ (109 to 114).map(_ + "\t0.0") ++
      List("115\t1.0", "116\t0.0", "117\t1.0", "118\t1.0")
    assertEquals(expected.toList, JobTest.lines(dir + "/result"))
  }

  @Test
  def gbdtEvaluationTakesPrecisionOverPredictedAndRecallOverActualPositives(): Unit = {
    val sc = new SparkContext(new SparkConf().setAppName("gbdt evaluation"))
    val log = new StringWriter()
    // The "%m%n" layout records each message on its own line, so the text can be matched below.
    val appender = new WriterAppender(new PatternLayout("%m%n"), log)
    Logger.getLogger("SimpleLogger").addAppender(appender)
    try {
      val leaf = new Node(1, new Predict(1.0), 0.0, true, None, None, None, None)
      // A single tree with weight 1.0 whose only node is a leaf predicting 1.0, so every point is
      // predicted positive.
      val alwaysPositive = new GradientBoostedTreesModel(Algo.Classification,
        Array(new DecisionTreeModel(leaf, Algo.Regression)), Array(1.0))
      // Two actual positives and one negative: 3 predicted positives with 2 correct give precision
      // 2/3; 2 of 2 actual positives found give recall 1.0.
      val test = sc.parallelize(Seq(LabeledPoint(1.0, Vectors.dense(1.0)), LabeledPoint(1.0, Vectors.dense(2.0)),
        LabeledPoint(0.0, Vectors.dense(3.0))))
      new GBDTModelEvaluationTool().modelEvaluation(alwaysPositive, test)
    } finally {
      Logger.getLogger("SimpleLogger").removeAppender(appender)
      sc.stop()
    }
    assertTrue(log.toString, log.toString.contains("Precision:0.6666666666666666\n      Recall:1.0\n"))
  }
}
