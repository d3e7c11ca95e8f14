/*
 * Predicts one of five age classes per passenger with semi-supervised label propagation over a
 * weighted similarity graph on Spark. run gets vertex class vectors, the labeled subset, a test
 * set and weighted edges from DataPreProcessSemi, and broadcasts the labeled and test lookups.
 * Each round spreads every vertex's vector along its edges, normalizes the sums and resets labeled
 * vertices to their known vectors. Rounds stop at maxIterations or once the share of changed
 * unlabeled labels is no longer above minThreshold; every round is saved and scored against the
 * test labels. The final vectors, flagged by whether they were labeled, go to text and object
 * files, and main parses the command line into Params before calling run.
 */
package passenger.profile.stable.age_ensemble

import java.text.{DecimalFormat, SimpleDateFormat}

import breeze.linalg._
import log.SimpleLogger
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.log4j.{Level, Logger}
import org.apache.spark.rdd.RDD
import org.apache.spark.{SparkConf, SparkContext}
import passenger.profile.stable.age_ensemble.feature.DataPreProcessSemi
import scopt.OptionParser

/* 基于标签传播的semi-supervised年龄段预测 */

object AgeLabelPropagation {

  val dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
  val decFormat = new DecimalFormat("0.00")

  /**
   * Every field has a matching option marked required in getParamsParser, so when starting from
   * main these defaults only seed the copy chain; a Params built by hand and passed to run can
   * still carry them.
   */
  case class Params(passengerInfo: String = null, userInfo: String = null, input: String = null, inputAge: String = null,
                    inputDrIdNo: String = null, inputApps: String = null, affinityNetwork: String = null, phone2pidMap: String = null,
                    output: String = null, minThreshold: Double = 1e-3, maxIterations: Int = 10, filterFriendNumber: Int = 2000,
                    takeNum: Int = 80, outputSource: String = null, outputTest: String = null, outputObj: String = null, nPartitions: Int = 500)

  /**
    * get init class probability vectors
    */
  def getInitClassVector(): DenseVector[Double] = {
    // Prior over the five classes is 0.1, 0.1, 0.1, 0.5, 0.2, which sums to 1.0 and puts most
    // weight on the fourth class. run compares each new vector against this one to count vertices
    // that are still at the prior.
    val v = 0.1
    DenseVector(v, v, v, 5*v, 2*v)
  }

  /**
    * save rdd data as text file
    * @param dataSet  a rdd dataSet with (pid, DenseVector) as element
    * @param filePath path to save file
    * @param nPartitions # partitions to save, default 300
    */
  def savePidClassVectors(dataSet: RDD[(Long, DenseVector[Double])], filePath: String, nPartitions: Int = 300) = {
    // Writes one tab-separated line per pair: the pid, the five probabilities at two decimals, the
    // 1-based winning class and its probability. For example, pid 42 with the initial vector gives
    // 42, then 0.10,0.10,0.10,0.50,0.20, then 4, then 0.5. Vectors need at least five elements.
    dataSet.map{
      case (pid, vector) =>
        pid + "\t" + decFormat.format(vector(0)) + "," + decFormat.format(vector(1)) + "," + decFormat.format(vector(2)) + "," +
          decFormat.format(vector(3)) + "," + decFormat.format(vector(4)) + "\t" +
          (argmax(vector) + 1) + "\t" + vector.valueAt(argmax(vector))
    }.coalesce(nPartitions).saveAsTextFile(filePath)
  }

  /**
   * Uses the same line layout as savePidClassVectors, with the labeled flag (true or false)
   * inserted as the second column.
   */
  def savePidFlaggedClassVectors(dataSet: RDD[(Long, Boolean, DenseVector[Double])], filePath: String, nPartitions: Int = 300) = {
    dataSet.map{
      case (pid, labelFlag, vector) =>
        pid + "\t" + labelFlag + "\t" +
          decFormat.format(vector(0)) + "," + decFormat.format(vector(1)) + "," + decFormat.format(vector(2)) + "," +
          decFormat.format(vector(3)) + "," + decFormat.format(vector(4)) + "\t" +
          (argmax(vector) + 1) + "\t" + vector.valueAt(argmax(vector))
    }.coalesce(nPartitions).saveAsTextFile(filePath)
  }

  /**
    * Run label propagation
    * 运行基于标签传播的semi-supervised年龄段预测
    * @param params specified parameters
    */
  def run(params: Params): Unit = {
    // create spark instance
    val conf = new SparkConf().setAppName(s"Label Propagation - Age")
    val sc = new SparkContext(conf)
    Logger.getRootLogger.setLevel(Level.ERROR)

    // data preprocess, read training/test sets and affinity matrix
    var (trainingSet, trainingSetLabeled, testSet, affinityMat) = DataPreProcessSemi.run(sc, params)

    SimpleLogger.info("Start to broadcast vars")
    // broadcast test set data
    val testBroadcast = sc.broadcast(testSet.map{
      // Test vectors are reduced to their 0-based argmax index, so every later check compares
      // class indices directly with argmax of the propagated vector. The whole map is collected to
      // the driver and shipped to each executor.
      case (pid, probs) => (pid, argmax(probs))
    }.collectAsMap())
    SimpleLogger.info("Broadcast test set: " + testBroadcast.value.size)

    // broadcast labeled training set data
    val trainingLabeledBroadcast = sc.broadcast(trainingSetLabeled.collectAsMap())
    // Maps each labeled pid to a fixed class vector. Every round copies this vector back over the
    // propagated result, so labeled vertices never drift.
    SimpleLogger.info("Broadcast training set: " + trainingLabeledBroadcast.value.size)

    // get other parameters
    val maxIterations = params.maxIterations
    val minThreshold = params.minThreshold

    // label propagation iteration
    var iterations: Int = 0
    // Starting at 1.0 guarantees the first round runs whenever minThreshold is below 1 and
    // maxIterations is at least 1.
    var changeRate: Double = 1.0
    val initVector = getInitClassVector()
    while (iterations < maxIterations && changeRate > minThreshold) {
      iterations += 1

      // create statistic accumulator for the iteration
      val changeCount = sc.accumulator(0L)
      // These counters, together with changeCount, are created fresh each round so their counts
      // never carry over. They fill only when an action evaluates the lazy map below, which is the
      // foreach after it.
      val unlabeledCount = sc.accumulator(0L)
      val testHighCount = sc.accumulator(0L)
      val highCorrectCount = sc.accumulator(0L)
      val highCount = sc.accumulator(0L)
      val labeledCount = sc.accumulator(0L)
      val testCount = sc.accumulator(0L)
      val correctCount = sc.accumulator(0L)

      SimpleLogger.info("开始第" + iterations + "轮迭代")

      // join with affinity matrix ((n1,v1),(n2,s)) → (n2,s*v1), sum by key with the same vid on different machine
      trainingSet = trainingSet.join(affinityMat)
        .map{ case (pid, (vector, (nbr, sim))) => (nbr, (pid, vector.map(_ * sim)))}
        .groupByKey()
        .join(trainingSet)
        .map{ case (l, (vectors, vectorOld)) =>
          // get new label propagation vector by summing neighbors' vector and normalization
          var res = vectors.map(_._2).reduce(_ + _)
          // Each vertex receives sim-weighted copies of its neighbours' vectors; the reduce sums
          // them, and dividing by the total makes the entries sum to 1. For example, sums of
          // (0.2,0.2,0.2,1.0,0.4) total 2.0 and become (0.1,0.1,0.1,0.5,0.2). A vertex that
          // receives no weighted vector is absent after groupByKey and the inner join, so it
          // leaves trainingSet from this round on.
          val rowSum = res.toArray.sum
          res = res.map(_ / rowSum)

          // look up from broadcast dataset, assign labeled vector to labels that don't change
          val labeled = trainingLabeledBroadcast.value
          val test = testBroadcast.value
          val size = vectors.size
          // A vertex is high-confidence when at least four weighted vectors reached it, with
          // repeated edges counted separately.
          val highConf = if (size >= 4) true else false
          // Labeled vertices are clamped to their known vector and skipped by the change check, so
          // only unlabeled vertices can add to changeCount.
          if (labeled.contains(l)) {
            res = labeled(l)
            labeledCount += 1L
          } else {
            if (highConf) highCount += 1L
            val labelNew = argmax(res)
            // The old label comes from the vertex's vector of the previous round.
            val labelOld = argmax(vectorOld)
            if (labelNew != labelOld) {
              changeCount += 1L
            }
          }
          // The comparison is exact, element by element. A vertex is counted only if its final
          // vector, whether normalized or clamped, equals 0.1,0.1,0.1,0.5,0.2 exactly.
          if (res == initVector) {
            unlabeledCount += 1L
          }

          // calculate some statistics
          if (test.contains(l)) {
            // true label is in test set
            testCount += 1L
            // Both sides are 0-based class indices. A test pid stored as 3 counts as correct only
            // when the new vector also peaks at index 3.
            if (test(l) == argmax(res)){
              // correct prediction
              correctCount += 1L
            }
            if (highConf) {
              // high confidence
              testHighCount += 1L
              if (test(l) == argmax(res)) {
                highCorrectCount += 1L
              }
            }
          }
          (l, res)
        }.cache()

      // statistics for pre-labeled vertices
      val trainLabeledCount = sc.accumulator(0L)
      val testAllCount = sc.accumulator(0L)
      val testCorrectCount = sc.accumulator(0L)
      // This action is the first to evaluate the cached map, so it also fills the round's
      // accumulators that are read below. Its own counters recount labeled and test vertices over
      // the new vectors.
      trainingSet.foreach{ case (pid, probsVec) =>
        val labeled = trainingLabeledBroadcast.value
        val test = testBroadcast.value
        if (labeled.contains(pid)) {
          trainLabeledCount += 1L
        }
        if (test.contains(pid)) {
          testAllCount += 1L
          if (test(pid) == argmax(probsVec)) {
            testCorrectCount += 1L
          }
        }
      }
      SimpleLogger.info(s"Total no. labeled pts in training set: ${trainLabeledCount.value}")
      SimpleLogger.info(s"Total no. labeled pts in test set: ${testAllCount.value}")
      SimpleLogger.info(s"Correct pred pct: ${testCorrectCount.value.toDouble / testAllCount.value}")

      // saveAsTextFile fails if the directory already exists, so a rerun's round removes it first.
      FileSystem.get(sc.hadoopConfiguration).delete(new Path(s"/user/rd/dm/jdoe/age/age_semi/result_$iterations"), true)
      // Each round writes to its own directory numbered by the round, so files from earlier rounds
      // stay alongside later ones.
      savePidClassVectors(trainingSet, s"/user/rd/dm/jdoe/age/age_semi/result_$iterations")
      SimpleLogger.info(s"Saved training set to /user/rd/dm/jdoe/age/age_semi/result_$iterations")

      SimpleLogger.info(s"新label计算完成,输出${iterations}轮的部分label向量,总数大小为 ${trainingSet.count()}")
      SimpleLogger.info(s"label改变的数目为 ${changeCount.value}")
      SimpleLogger.info(s"无效label的数目为 ${unlabeledCount.value}")

      // calculate changeRate
      changeRate = changeCount.value.toDouble / trainingSet.count().toDouble
      SimpleLogger.info(s"label改变率为 $changeRate")

      // print statistics
      SimpleLogger.info(s"统计测试数据集准确性")
      SimpleLogger.info(s"高可信度的label数目为 ${highCount.value}")
      SimpleLogger.info(s"数据集中labeled数目为 ${labeledCount.value}")
      SimpleLogger.info(s"高可信度测试label数量大小为 ${testHighCount.value}")
      SimpleLogger.info(s"高可信度测试label准确数量为 ${highCorrectCount.value}")
      SimpleLogger.info(s"高可信度测试label准确率为 ${highCorrectCount.value.toDouble / testHighCount.value.toDouble}")
      SimpleLogger.info(s"完整测试label数量大小为 ${testCount.value}")
      SimpleLogger.info(s"完整测试label准确数量为 ${correctCount.value}")
      SimpleLogger.info(s"完整测试label准确率为 ${correctCount.value.toDouble / testCount.value.toDouble}")
    }

    // save final flagged trainingSet result as text file
    val trainingSetFlagged = trainingSet.map{
      case (pid, classVector) =>
        val labeled = trainingLabeledBroadcast.value
        // The flag records whether the pid appears in the labeled broadcast, so the saved output
        // separates known labels from propagated ones.
        val labeledFlag = if (labeled.contains(pid)) true else false
        (pid, labeledFlag, classVector)
    }
    // The text output uses savePidFlaggedClassVectors' default of 300 partitions, while the object
    // file below uses params.nPartitions.
    savePidFlaggedClassVectors(trainingSetFlagged, params.output)
    SimpleLogger.info("Saved final flagged trainingSet to " + params.output)

    // save final flagged trainingSet result as object file
    trainingSetFlagged.coalesce(params.nPartitions).saveAsObjectFile(params.outputObj)
    // trainingSetFlagged is not cached, so this second save runs the flagging map again over the
    // cached trainingSet.
    SimpleLogger.info("Saved final flagged trainingSet obj to " + params.outputObj)

    // save final testSet result
    savePidClassVectors(testSet, params.outputTest)
    // testSet is written exactly as preprocessing returned it, without propagation, using the same
    // line layout as the per-round files.
    SimpleLogger.info("Saved testSet to " + params.outputTest)

  }

  /**
    * parser for cmd params
    */
  def getParamsParser: OptionParser[Params] = {
    // All seventeen options are required, so a missing or unparsable one makes parse return None
    // instead of a Params.
    new OptionParser[Params]("passenger_age_semi_jdoe") {
      head("Label propagation for passenger age classification")
      opt[Double]("minThreshold").required()
        .text(s"number of minThreshold(changeRate), required")
        .action((x, c) => c.copy(minThreshold = x))
      opt[Int]("maxIterations")
        .text(s"number of maxIterations, required")
        .required()
        .action((x, c) => c.copy(maxIterations = x))
      opt[String]("input").text("input data of relations")
        .required()
        .action((x, c) => c.copy(input = x))
      opt[String]("inputAge").text("input data of age_level")
        .required()
        .action((x, c) => c.copy(inputAge = x))
      opt[String]("inputDrIdNo").text("input data of drivers' ID card no.")
        .required()
        .action((x, c) => c.copy(inputDrIdNo = x))
      opt[String]("inputApps").text("raw apps data for features")
        .required()
        .action((x, c) => c.copy(inputApps = x))
      opt[String]("affinityNetwork").text("path to affinity network data")
        .required()
        .action((x, c) => c.copy(affinityNetwork = x))
      opt[String]("phone2pidMap").text("path to phone-pid map")
        .required()
        .action((x, c) => c.copy(phone2pidMap = x))
      opt[String]("output").text("output path of propagated labels data")
        .required()
        .action((x, c) => c.copy(output = x))
      opt[String]("outputSource").text("output path of all labels data")
        .required()
        .action((x, c) => c.copy(outputSource = x))
      opt[String]("outputTest").text("output path of test data")
        .required()
        .action((x, c) => c.copy(outputTest = x))
      opt[String]("outputObj").text("output path of propagated labels data in serialized objs")
        .required()
        .action((x, c) => c.copy(outputObj = x))
      opt[String]("passengerInfo").text("input data of passengerinfo")
        .required()
        .action((x, c) => c.copy(passengerInfo = x))
      opt[String]("userInfo").text("input data of userinfo")
        .required()
        .action((x, c) => c.copy(userInfo = x))
      opt[Int]("filterFriendNumber").text("input data of userinfo")
        .required()
        .action((x, c) => c.copy(filterFriendNumber = x))
      opt[Int]("takeNum").text("input data of userinfo")
        .required()
        .action((x, c) => c.copy(takeNum = x))
      opt[Int]("nPartitions").text("no. parallel partitions for read-write")
        .required()
        .action((x, c) => c.copy(nPartitions = x))
    }
  }

  def main(args: Array[String]) {
    val defaultParams = Params()
    val parser = getParamsParser
    // A successful parse yields Some(params) and runs the job; None falls through to getOrElse,
    // which exits the process with status 1.
    parser.parse(args, defaultParams).map {
      params => run(params)
    }.getOrElse {
      sys.exit(1)
    }
  }

}
