/*
 * Predicts one of five age classes for each passenger id by label propagation over a relation
 * graph, using Spark. run reads relation, passenger and labelled data through DataPreProcesss,
 * splits the labelled vectors into a clamped training set and a held-out test set, and seeds every
 * other id with its origin vector. Each round replaces an id's vector by the normalised mean of
 * its neighbours' vectors and counts how many unlabelled ids changed their top class. Rounds stop
 * at an iteration cap or a low change rate, and one more round is then saved as text. main parses
 * the command line into Params and calls run.
 */
package passenger.profile.stable.age.classify

import java.text.DecimalFormat

import breeze.linalg.{DenseVector => BDV, argmax => brzArgmax}
import org.apache.log4j.{Level, Logger}
import org.apache.spark.{SparkContext, SparkConf}
import passenger.profile.stable.age.classify.feature.DataPreProcesss
import scopt.OptionParser

object AgeSemi {

  /**
   * Formats each class probability with two decimals in the saved lines.
   */
  val df = new DecimalFormat("0.00")
  /**
   * minThreshold is the change rate at or below which propagation stops, and maxIterations caps
   * the number of rounds.
   */
  case class Params(
                         passengerInfo:String = null,
                         userInfo:String =null,
                         input: String = null,
                         inputAge: String = null,
                         output: String = null,
                         minThreshold: Double = 0.001,
                         maxIterations: Int = 10) extends Serializable

  def run(params: Params): Unit = {
    val conf = new SparkConf().setAppName("user profile-age")
    val sc = new SparkContext(conf)
    Logger.getRootLogger.setLevel(Level.WARN)

    val relationsData = DataPreProcesss.getCorrelationsOfCoupon(sc, params.input)
    val passengerMap = DataPreProcesss.getPidAndPhone(sc, params.passengerInfo)
    val correlations = DataPreProcesss.transformPhoneToPid(passengerMap,relationsData)
    //获取带标签的数据
    val userinfoSource = DataPreProcesss.getLabeledData(sc, params)

    // build vectors
    val corelationsVectors = DataPreProcesss.bulidCorrelationsVectors(correlations)
    val pidAll = DataPreProcesss.bulidOriginVectors(corelationsVectors)
    val userinfoAll = DataPreProcesss.bulidLabeledVector(userinfoSource,pidAll)

    //切分训练集和测试集
    val dataSet = userinfoAll.randomSplit(Array(0.9, 0.1), seed = 11L)
    // The fixed seed gives the same split on every run; the 90 percent part stays clamped during
    // propagation, while the 10 percent part only measures accuracy.
    val userInfo = dataSet(0).cache()
    val userInfoTest = dataSet(1).cache()
    // Test labels are stored as a class index (argmax), so they can be compared directly with the
    // argmax of a predicted vector; both maps are broadcast because every task in each round reads
    // them.
    val testBroadcast = sc.broadcast(userInfoTest.map(x => (x._1, brzArgmax(x._2))).collectAsMap())
    val userBroadcast = sc.broadcast(userInfo.collectAsMap())

    // label profogation
    var labelAll = userInfo.rightOuterJoin(pidAll).map { case (pid, (label, vec)) =>
      // rightOuterJoin keeps every id in pidAll; training ids start from their label, and all
      // others start from their origin vector.
      val labelVector = label match {
        case Some(label) => label
        case None => vec
      }
      (pid, labelVector)
    }.cache()

    //为了计算改变率
    val pidCount = labelAll.count()
    //设置最大迭代次数和最小改变率
    val maxiterations = params.maxIterations
    val minthreshold = params.minThreshold
    var iterations = 0
    var changeRate = 1.0
    val v = 1.0 / 5
    //初始化标签向量
    val originVector = BDV(v, v, v, v, v)
    // changeRate starts at 1.0 so that the first round runs; with 1,000,000 ids and a threshold of
    // 0.001, the loop ends after a round in which at most 1,000 ids changed class.
    while (iterations < maxiterations && changeRate > minthreshold) {
      iterations += 1

      //累加器计算改变率和准确率
      var changeCount = sc.accumulator(0L)
      var allCount = sc.accumulator(0L)
      val correctCount = sc.accumulator(0L)
      println(s"开始第${iterations}轮迭代")
      // Each relation row sends an id's current vector to the related id, so after groupByKey
      // every id holds (sender id, vector) pairs from its neighbours; ids that receive no pair
      // drop out of labelAll.
      labelAll = labelAll.join(corelationsVectors).map(x => (x._2._2, (x._1, x._2._1)))
        .groupByKey().map { case (pid, vectors) =>

        //labeled和test是带有标签的用户画像
        val labeled = userBroadcast.value
        val test = testBroadcast.value

        //var hight_conf为高置信度用户标志
        var high_conf = false
        //一度好友数目大于等于4，则将其设为高置信度用户
        val size = vectors.size
        if (size >= 4)
          high_conf = true

        var count = 0.0
        // Example: neighbour vectors (1,0,0,0,0) and (0,0,1,0,0) average to (0.5,0,0.5,0,0);
        // dividing by the element sum keeps the probabilities summing to 1.
        var res = vectors.map(x => x._2).reduce(_ + _).map(x => x / size.toDouble)
        var sum = res.toArray.sum
        res = res.map(_ / sum)
        // Training ids are reset to their known label each round, so they keep spreading it to
        // neighbours and are never counted as changes.
        if (labeled.contains(pid)) {
          res = labeled(pid)
        } else {
          var labelNew = brzArgmax(res)
          // The old class is read from the pair whose sender is the id itself, or from the uniform
          // prior if there is no such pair.
          var labelOld = brzArgmax(vectors.toMap.getOrElse(pid, originVector))
          if (labelNew != labelOld) {
            changeCount += 1L
          }
        }

        //查看测试集的准确率
        if (test.contains(pid)) {
          // Accuracy counts only the test ids reached in this round, comparing each stored class
          // with the predicted argmax.
          allCount += 1
          if (test(pid) == brzArgmax(res))
            correctCount += 1
        }
        (pid, res)
      }.cache()
      // The accumulators hold their counts only once an action has run the round.
      labelAll.count()
      // The rate divides by the id count taken before the loop, not by the number of unlabelled
      // ids.
      changeRate = changeCount.value.toDouble / pidCount.toDouble
      println("label改变率为", changeRate)
      println("准确率为", correctCount.value.toDouble / allCount.value.toDouble)
    }
    //重新初始化累加器
    var changeCount = sc.accumulator(0L)
    var allCount = sc.accumulator(0L)
    val correctCount = sc.accumulator(0L)
    //计算最后的结果
        val result = labelAll.join(corelationsVectors).map(x => (x._2._2, (x._1, x._2._1))).groupByKey()
          .map { case (pid, vectors) =>
            // The final pass repeats one round's update on the last labelAll.
            val labeled = userBroadcast.value
            val test = testBroadcast.value

            //var hight_conf为高置信度用户标志
            var high_conf = false
            //一度好友数目大于等于4，则将其设为高置信度用户
            val size = vectors.size
            if (size >= 4)
              high_conf = true

            var res = vectors.map(x => x._2).reduce(_ + _).map(x => x / size.toDouble)
            var sum = res.toArray.sum
            res = res.map(_ / sum)
            var preFlag = false
            if (labeled.contains(pid)) {
              res = labeled(pid)
            } else {
              preFlag = true
              var labelNew = brzArgmax(res)
              var labelOld = brzArgmax(vectors.toMap.getOrElse(pid, originVector))
              if (labelNew != labelOld) {
                changeCount += 1L
              }
            }
            if (test.contains(pid)) {
              allCount += 1
              if (test(pid) == brzArgmax(res))
                correctCount += 1
            }
            (preFlag, pid, res)
          }.map(x => (x._2, x._3)).cache()
    // This count runs the final pass before the accumulators are read and caches the result that
    // is saved below.
    result.count()
    changeRate = changeCount.value.toDouble / pidCount.toDouble
    println("label改变率为", changeRate)
    // Each saved line holds the id, the five probabilities, the 1-based class and its unformatted
    // probability; for example (0.1,0.2,0.4,0.2,0.1) gives id\t0.10,0.20,0.40,0.20,0.10\t3\t0.4.
    println("准确率为", correctCount.value.toDouble / allCount.value.toDouble)

    //输出预测的概率
    result.map(x => s"${x._1}\t${df.format(x._2(0))},${df.format(x._2(1))},${df.format(x._2(2))},${df.format(x._2(3))},${df.format(x._2(4))}\t${brzArgmax(x._2) + 1}\t${x._2.valueAt(brzArgmax(x._2))}").saveAsTextFile(params.output)
  }

  def main(args: Array[String]) {
    val defaultParams = Params()
    val parser = new OptionParser[Params]("graphx_sample") {
      head("gs_graphx : an graphx app for gulfstream feature.")
      opt[Double]("minThreshold")
        .required()
        .text(s"number of minThreshold(changeRate), required")
        .action((x, c) => c.copy(minThreshold = x))
      // This option is not marked required, so leaving it out keeps the default of 10.
      opt[Int]("maxIterations")
        .text(s"number of maxIterations, required")
        .action((x, c) => c.copy(maxIterations = x))
      opt[String]("input")
        .text("input feature of relations")
        .action((x, c) => c.copy(input = x))
      opt[String]("inputAge")
        .text("input feature of age_level")
        .action((x, c) => c.copy(inputAge = x))
      opt[String]("output")
        .text("output path of portrait feature")
        .required()
        .action((x, c) => c.copy(output = x))
      opt[String]("passengerInfo")
        .text("input feature of passengerinfo")
        .required()
        .action((x, c) => c.copy(passengerInfo = x))
      opt[String]("userInfo")
        .text("input feature of userInfo")
        .required()
        .action((x, c) => c.copy(userInfo = x))
    }
    // parse returns None when an option is malformed or a required one is missing, and the process
    // then exits with status 1.
    parser.parse(args, defaultParams).map { params =>
      run(params)
    }.getOrElse {
      sys.exit(1)
    }
  }

}
