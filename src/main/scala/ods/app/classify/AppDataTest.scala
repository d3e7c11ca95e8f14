/*
 * Builds labeled examples from Hive query results and per-user app and game preference text files,
 * keyed by a numeric phone id, then trains and scores an LBFGS logistic regression with Spark
 * MLlib. Label rows come from genAgeLabel or genSexLabel. Feature rows come from
 * combineAppSecThird plus genGameFeature, left-joined by phone and then inner-joined with the
 * labels. makeInstance turns the (phone, (label, features)) pairs into sparse LabeledPoints over
 * one shared feature index, and evalAgeModel or evalSexModel prints metrics. run drives the age
 * path through evalAge.
 */
package ods.app.classify

import org.apache.log4j.{Level, Logger}
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.mllib.classification.LogisticRegressionWithLBFGS
import org.apache.spark.mllib.evaluation.{BinaryClassificationMetrics, MulticlassMetrics}
import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.mllib.regression.LabeledPoint
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row
import scopt.OptionParser
import passenger.profile.stable.age.classify.model.FeatureUnit
import org.apache.spark.sql.hive.HiveContext
import scala.util.{Failure, Success, Try}

import scala.collection.mutable.ArrayBuffer

object AppDataTest {

  /**
   * The prefixes put app and game ids in separate namespaces, so the same raw id from both sources
   * becomes two distinct slots in makeInstance's index.
   */
  val appPrefix = "App_"
  val gamePrefix = "Game_"

  /**
   * inputCardid and inputSex hold SQL text passed to hiveContext.sql, while outputData and
   * inputGame are text file paths; every field defaults to null and none is marked required.
   */
  case class Params(
    inputCardid: String = null,
    inputSex: String = null,
    outputData: String = null,
    inputGame:String=null)

  def main(args: Array[String]): Unit = {
    val defaultParams = Params()

    val parser = new OptionParser[Params]("app") {
      head("app--feature test")
      opt[String]("inputCardid")
        .text("input feature of cardid")
        .action((x, c) => c.copy(inputCardid = x))
      opt[String]("inputSex")
        .text("input feature of sex info")
        .action((x, c) => c.copy(inputSex = x))
      opt[String]("outputData")
        .text("feature of user app favor")
        .action((x, c) => c.copy(outputData = x))
      opt[String]("inputGame")
        .text("input data of user app game favor")
        .action((x, c) => c.copy(inputGame = x))
    }
    // parse yields None when the arguments are rejected, and the process then exits with status 1.
    parser.parse(args, defaultParams).map { params =>
      run(params)
    }.getOrElse {
      sys.exit(1)
    }
  }

  def evalSex(sc: SparkContext, params: Params): Unit = {
    val hiveContext = new HiveContext(sc)
    // Rows that genSexLabel cannot parse come back as None and are dropped here.
    var inputLabel = hiveContext.sql(params.inputCardid).map(genSexLabel).filter(_.isDefined).map(_.get)
    println("通过身份证获取，labeled feature size is ", inputLabel.count)
    // The sex query must return the phone as a string in column 0 and an int in column 1. Gender 1
    // becomes label 0 and any other value becomes 1. A row whose phone isn't numeric or whose
    // columns have other types is dropped.
    val inputLableWrite = hiveContext.sql(params.inputSex).map(x => {
      val nsex = Try {
        val gender = x.getInt(1)
        var sex = 0
        if (gender == 1) {
          sex = 0
        } else {
          sex = 1
        }
        (x.getString(0).toLong, sex)
      }
      nsex match {
        case Success(a) =>
          Some(a)
        case Failure(e) =>
          None
      }
    }).filter(_.isDefined).map(_.get)
    println("用户自己输入性别数据为", inputLableWrite.count())
    // fullOuterJoin never yields (None, None), so the three cases cover every row; when both
    // sources give a label, the card-id label wins.
    inputLabel = inputLabel.fullOuterJoin(inputLableWrite).map(x => {
      val phone = x._1
      var gender = -1
      x._2 match {
        case (Some(a), Some(b)) =>
          gender = a
        case (Some(a), None) =>
          gender = a
        case (None, Some(b)) =>
          gender = b
      }
      (phone, gender)
    }).cache()
    println("合并label后，label数目为，", inputLabel.count())
    inputLabel.take(10).foreach(println)
    // Game features are keyed by phone, and lines that fail to parse are dropped.
    val gameFavorInfo = sc.textFile(params.inputGame).map(genGameFeature).filter(_.isDefined).map(_.get).cache()
    // Feature lines are tab-separated, with the phone in column 0; the left join keeps users who
    // have no game line and then carry only app features.
    val appFavorInfo = sc.textFile(params.outputData).map(x => {
      (x.split("\t")(0).toLong, x)
    }).leftOuterJoin(gameFavorInfo).map(x => {
      val pid = x._1
      var res = combineAppSecThird(x._2._1)
      x._2._2 match {
        case Some(game) =>
          res ++= game
        case None =>
      }
      (pid, res)
    })
    // The inner join keeps only phones that have both features and a label, and reorders each row
    // to (label, features) as makeInstance expects.
    val labelFeature = appFavorInfo.join(inputLabel).map(x => {
      (x._1, (x._2._2, x._2._1))
    }).cache()
    // Classes are balanced by downsampling label 0 before the 90/10 split.
    var (training, test) = makeTrainAndPredIns(labelFeature)
    training.cache()
    println("测试数据大小为", test.count())
    println("训练数据大小为", training.count())
    val insData = makeInstance(training, test)
    evalSexModel(sc, params, insData._1, insData._2)
  }
  def evalAge(sc: SparkContext, params: Params): Unit = {
    val hiveContext = new HiveContext(sc)
    val inputLabel = hiveContext.sql(params.inputCardid).map(genAgeLabel).filter(_.isDefined).map(_.get)
    println("通过身份证获取，labeled feature size is ", inputLabel.count)
    inputLabel.take(10).foreach(println)
    val gameFavorInfo = sc.textFile(params.inputGame).map(genGameFeature).filter(_.isDefined).map(_.get).cache()
    val appFavorInfo = sc.textFile(params.outputData).map(x => {
      (x.split("\t")(0).toLong, x)
    }).leftOuterJoin(gameFavorInfo).map(x => {
      val pid = x._1
      var res = combineAppSecThird(x._2._1)
      x._2._2 match {
        case Some(game) =>
          res ++= game
        case None =>
      }
      (pid, res)
    })
    val labelFeature = appFavorInfo.join(inputLabel).map(x => {
      (x._1, (x._2._2, x._2._1))
    }).cache()
    // The age classes are not rebalanced; the fixed seed makes the 90/10 split repeatable.
    var Array(training, test) = labelFeature.randomSplit(Array(0.9, 0.1), seed = 11L)
    training.cache()
    println("测试数据大小为", test.count())
    println("训练数据大小为", training.count())
    val insData = makeInstance(training, test)
    evalAgeModel(sc, params, insData._1, insData._2)
  }

  /**
   * The distinct ids are collected to the driver, and an id's position in featureList becomes its
   * vector index. With featureList [App_a, Game_b], a user holding App_a with weight 0.5 becomes
   * sparse(2, [(0, 0.5)]). Test ids are included, so both sets share one dimension.
   */
  def makeInstance(training: RDD[(Long, (Int, Array[FeatureUnit]))], test: RDD[(Long, (Int, Array[FeatureUnit]))]): (RDD[LabeledPoint], RDD[LabeledPoint]) = {
    // Ids found in both training and test get one slot each.
    val featureList = (training.map(x => x._2).flatMap(x => x._2).map(x => x.id).distinct().collect() ++
      test.map(x => x._2).flatMap(x => x._2).map(x => x.id).distinct().collect()).distinct
    println("feature表大小为", featureList.length)
    val trainIns = training.map(x => x._2).map(x => {
      val label = x._1.toDouble
      // Keying by index means a repeated id within one user keeps only its last weight.
      var sparse_map = Map[Int, Double]()
      val features = x._2
      features.foreach(f => {
        sparse_map += (featureList.indexOf(f.id) -> f.weight)
      })
      // Vectors.sparse sorts the (index, value) pairs, so the Map's iteration order does not
      // matter.
      new LabeledPoint(label, Vectors.sparse(featureList.length, sparse_map.toIndexedSeq))
    }).cache()
    val testIns = test.map(x => x._2).map(x => {
      val label = x._1.toDouble
      val features = x._2
      var sparse_map = Map[Int, Double]()
      features.foreach(f => {
        sparse_map += (featureList.indexOf(f.id) -> f.weight)
      })
      new LabeledPoint(label, Vectors.sparse(featureList.length, sparse_map.toIndexedSeq))
    })
    (trainIns, testIns)
  }

  /**
   * Columns 1 and 2 hold comma-separated "id score" entries. A line missing either column, or an
   * entry without a score, throws.
   */
  def combineAppSecThird(line: String): Array[FeatureUnit] = {
    val level2 = line.split("\t")(1).split(",").map(x => genAppFeature(x))
    val level3 = line.split("\t")(2).split(",").map(x => genAppFeature(x))
    level2 ++ level3
  }
  /**
   * Given "123 0.8", this yields FeatureUnit("App_123", "123", 0.8).
   */
  def genAppFeature(x: String): FeatureUnit = {
    val id = appPrefix + x.split(" ")(0)
    val name = x.split(" ")(0)
    val score = x.split(" ")(1).toDouble
    new FeatureUnit(id, name, score)
  }

  def genAgeLabel(line: Row): Option[(Long, Int)] = {
    val res = Try {
      // create_date and cardid are read only for their types, so a row whose column 1 isn't a long
      // is dropped.
      val phone = line.getString(0).toLong
      val create_date = line.getLong(1)
      val cardid = line.getString(2)
      // Birth year is characters 6 to 9 of the card id, bucketed by decade from 1950: 1987 gives
      // (1987 - 1950) / 10 = 3, and 1945 gives -1.
      val year = line.getString(2).substring(6, 10).toInt
      // floorDiv rounds toward negative infinity, so years before 1950 give negative buckets
      // rather than 0.
      val label = Math.floorDiv(year - 1950, 10)
      (phone, label)
    }
    val label = res match {
      case Success(f) =>
        // Only buckets 0 to 4 are kept, which covers birth years 1950 to 1999 and matches the five
        // classes in evalAgeModel.
        if (f._2 >= 0 && f._2 <= 4) {
          Some(f)
        } else {
          None
        }
      case Failure(e) =>
        None
    }
    label
  }
  def genSexLabel(line: Row): Option[(Long, Int)] = {

    val res = Try {
      val phone = line.getString(0).toLong
      val create_date = line.getLong(1)
      val cardid = line.getString(2)
      var label = -1;
      // Index 16 is the seventeenth character, and toInt gives its char code. Digit codes start at
      // 48, so code parity equals digit parity: '4' gives label 1 and '7' gives 0. Shorter ids
      // throw and are dropped.
      if (cardid(16).toInt % 2 == 0) {
        label = 1
      } else {
        label = 0
      }
      (phone, label)
    }
    val label = res match {
      case Success(f) =>
        Some(f)
      case Failure(e) =>
        None
    }
    label
  }

  def evalAgeModel(sc: SparkContext, params: Params, training: RDD[LabeledPoint], test: RDD[LabeledPoint]): Unit = {
    // Five classes match the age buckets 0 to 4.
    val model = new LogisticRegressionWithLBFGS().setNumClasses(5).run(training)
    val predictionAndLabels = test.map {
      case LabeledPoint(label, features) =>
        val prediction = model.predict(features)
        (prediction, label)
    }
    predictionAndLabels.take(10).foreach(println)

    // Instantiate metrics object
      val metrics = new MulticlassMetrics(predictionAndLabels)

      // Confusion matrix
      println("Confusion matrix:")
      // Rows are actual labels and columns are predicted labels, both in ascending label order.
      println(metrics.confusionMatrix)

      // Overall Statistics
      val precision = metrics.precision
      // With no label argument these are overall figures and equal the overall accuracy.
      val recall = metrics.recall // same as true positive rate
      val f1Score = metrics.fMeasure
      println("Summary Statistics")
      println(s"Precision = $precision")
      println(s"Recall = $recall")
      println(s"F1 Score = $f1Score")

      // Precision by label
      val labels = metrics.labels
      // metrics.labels lists only label values present in predictionAndLabels.
      labels.foreach { l =>
        println(s"Precision($l) = " + metrics.precision(l))
      }

      // Recall by label
      labels.foreach { l =>
        println(s"Recall($l) = " + metrics.recall(l))
      }

      // False positive rate by label
      labels.foreach { l =>
        println(s"FPR($l) = " + metrics.falsePositiveRate(l))
      }

      // F-measure by label
      labels.foreach { l =>
        println(s"F1-Score($l) = " + metrics.fMeasure(l))
      }

      // Weighted stats
      println(s"Weighted precision: ${metrics.weightedPrecision}")
      // These weighted averages weight each label by its share of the true labels.
      println(s"Weighted recall: ${metrics.weightedRecall}")
      println(s"Weighted F1 score: ${metrics.weightedFMeasure}")
      println(s"Weighted false positive rate: ${metrics.weightedFalsePositiveRate}")
  }

  def evalSexModel(sc: SparkContext, params: Params, training: RDD[LabeledPoint], test: RDD[LabeledPoint]): Unit = {
    // With the default threshold of 0.5, predict returns 0.0 or 1.0.
    val model = new LogisticRegressionWithLBFGS().setNumClasses(2).run(training)
    val predictionAndLabels = test.map {
      case LabeledPoint(label, features) =>
        val prediction = model.predict(features)
        (prediction, label)
    }
    predictionAndLabels.take(10).foreach(println)

    // Instantiate metrics object
    val metrics = new BinaryClassificationMetrics(predictionAndLabels)
    // This is the precision of class 1: the share of rows predicted 1 whose true label is 1. If no
    // row is predicted 1, the ratio is 0/0.0, which is NaN.
    var classPredictions = predictionAndLabels.filter(x => x._1 == 1.0)
    println("测试1分类")
    var p = classPredictions.filter(x => x._1 == x._2).count() / classPredictions.count().toDouble
    println(p)
    println("测试2分类")
    // The same ratio is computed for predictions of 0.
    classPredictions = predictionAndLabels.filter(x => x._1 == 0.0)
    p = classPredictions.filter(x => x._1 == x._2).count() / classPredictions.count().toDouble
    println(p)

    // AUPRC
    val auPRC = metrics.areaUnderPR
    // The metrics were built from the predicted classes, not raw scores.
    println("Area under precision-recall curve = " + auPRC)

    // ROC Curve
    val roc = metrics.roc

    // AUROC
    val auROC = metrics.areaUnderROC
    // The area under the ROC curve is computed from the same 0/1 predictions.
    println("Area under ROC = " + auROC)

  }

  /**
   * Label 1 counts as positive and label 0 as negative. Any other label is dropped from the
   * sampled set, though it is still counted in the printed statistics.
   */
  def makeTrainAndPredIns(data: RDD[(Long, (Int, Array[FeatureUnit]))]): (RDD[(Long, (Int, Array[FeatureUnit]))], RDD[(Long, (Int, Array[FeatureUnit]))]) = {
    println("统计label数量")
    val statLabeledCount = data.map(x => (x._2._1, 1)).reduceByKey(_+_).collect()
    statLabeledCount.foreach(println)
    //正负比例进行采样
    val p_data = data.filter(_._2._1 == 1)
    val n_data = data.filter(_._2._1 == 0)
    // Negatives are sampled down to the positive count: 3000 positives and 12000 negatives give
    // frac 0.25, about 3000 negatives kept. Sampling without replacement needs frac no greater
    // than 1, so with no more negatives than positives all of them are kept.
    val frac = math.min(1.0, p_data.count().toDouble / n_data.count().toDouble)
    // Every positive is kept, and the sample seed matches the split seed below.
    val ins_data = p_data.union(n_data.sample(false, frac, seed = 11L))
    println("抽样后，样本大小为", ins_data.count())
    //切分训练测试数据
    var Array(training, test) = ins_data.randomSplit(Array(0.9, 0.1), seed = 11L)
    (training, test)
  }

  /**
   * A line that fails any parse step, such as a non-numeric phone or weight, yields None. A line
   * holding only a phone yields an empty buffer.
   */
  def genGameFeature(line: String): Option[(Long, ArrayBuffer[FeatureUnit])] = {
    val feature = Try {
      // Tab-separated: phone, then triples of game id, game name and weight
      val parts = line.split("\t")
      var feature_list = ArrayBuffer[FeatureUnit]()
      val phone = parts(0).toLong
      var index = 1
      // Only complete triples are read, so a trailing partial group is ignored. Given
      // "138\tg1\tx\t0.5\tg2", the result is (138, [Game_g1]).
      while (index + 2 < parts.length) {
        val id = gamePrefix + parts(index)
        val name = parts(index + 1)
        val weight = parts(index + 2).toDouble
        feature_list += FeatureUnit(id, name, weight)
        index = index + 3
      }
      (phone, feature_list)
    }
    feature match {
      case Success(feature) =>
        Some(feature)
      case Failure(e) =>
        None
    }
  }

  def run(params: Params): Unit = {
    val conf = new SparkConf().setAppName(s"app feature eval")
    val sc = new SparkContext(conf)
    // Only the root logger is set to WARN after the context starts, so startup logs still print at
    // their configured level.
    Logger.getRootLogger.setLevel(Level.WARN)
    evalAge(sc, params)
  }

}
