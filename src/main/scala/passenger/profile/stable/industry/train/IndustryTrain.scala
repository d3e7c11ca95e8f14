/*
 * Trains a multiclass logistic-regression industry classifier with Spark MLlib, then assigns an
 * industry to each passenger id. run builds features with IndustryFeatureMerge.generateFeature and
 * joins them with the pid-to-industry labels. The joined rows are written as LibSVM text, which
 * must be saved before loadLibSVMFile reads it back for a 90/10 train/test split. After training
 * it prints test precision at ten confidence cut-offs. It then rebuilds features with rate 1.0,
 * scores every pid through the shared predict helper and lets a known label override the model.
 */
package passenger.profile.stable.industry.train

import org.apache.log4j.{Level, Logger}
import org.apache.spark.mllib.classification.LogisticRegressionWithLBFGS
import org.apache.spark.mllib.evaluation.MulticlassMetrics
import org.apache.spark.mllib.util.MLUtils
import org.apache.spark.rdd.RDD
import org.apache.spark.{SparkConf, SparkContext}
import passenger.profile.stable.industry.Common
import scopt.OptionParser

object IndustryTrain extends Common {

  /**
   * Every field defaults to null, but main marks all ten options required, so run only receives a
   * filled instance.
   */
  case class Params(
                     companyIndustryPath: String = null,
                     geohashIndustryPath: String = null,
                     friendIndustryPath: String = null,
                     labelPath: String = null, // pid \t industry, used as label

                     outputTrainFeaturePath: String = null,
                     outputPredictFeaturePath: String = null,
                     outputPredictInsPath: String = null,
                     outputTrainInsPath: String = null,
                     outputIndustryPath: String = null,
                     outputHighConfidentIndustryPath: String = null
                   )

  def run(params: Params) {

    Logger.getRootLogger.setLevel(Level.WARN)

    val conf = new SparkConf().setAppName(s"industry train")

    val sc = new SparkContext(conf)

    // 生成特征
    val industryTrainFeatureRdd: RDD[(String, String)] = IndustryFeatureMerge.generateFeature(sc, params.companyIndustryPath,
      params.geohashIndustryPath, params.friendIndustryPath, params.outputTrainFeaturePath,
      COMPANY_NAME_INDUSTRY_RATE)

    // 合并特征与标注以生成实例
    val pidIndustryLabelRdd: RDD[(String, Int)] = sc.textFile(params.labelPath)
      .map(x => {
        // Each label line needs at least two tab-separated fields and an integer second field;
        // otherwise the split or toInt throws and the Spark task fails.
        val parts = x.split("\t")
        (parts(0), parts(1).toInt)
      })

    // The inner join keeps only pids that have both a label and a feature. Each line becomes
    // "label feature", which loadLibSVMFile later parses as a label followed by index:value pairs.
    pidIndustryLabelRdd.join(industryTrainFeatureRdd)
      .map({case(pid, (industry, feature)) => {
        s"$industry $feature"
      }})
      .saveAsTextFile(params.outputTrainInsPath)

    /**
      * 分类模型训练与评估
      */
    val dataSet = MLUtils.loadLibSVMFile(sc, params.outputTrainInsPath).randomSplit(Array(0.9, 0.1), seed = 11L)
    // The fixed seed 11 makes the split repeatable between runs. Training is cached because LBFGS
    // passes over it many times.
    val training = dataSet(0).cache()
    val testing = dataSet(1)

    // With TRAIN_INDUSTRY_NUM classes, labels must lie in 0 to TRAIN_INDUSTRY_NUM - 1.
    val model = new LogisticRegressionWithLBFGS()
      .setNumClasses(TRAIN_INDUSTRY_NUM)
      .run(training)

    // Pass i scores only test points whose confidence bucket is at least i, so the output shows
    // how precision changes as the threshold rises from 0.0 to 0.9.
    for (i <- 0 until 10) {
      val predictionAndLabels = testing.map {
        case point => {
          val label = point.label
          val features = point.features
          val prediction = model.predict(features)
          // The second value from predict is scaled by 10 and truncated, so 0.37 gives 3. That
          // point is counted in passes i = 0 through 3.
          val predictedWeight = (predict(model, features)._2 * 10).toInt
          (prediction, label, predictedWeight)
        }
      }.filter(x => {
        // Predictions of class 0 are also dropped, so they never enter the precision figures.
        x._3 >= i && x._1 != 0
      })
        .map(x => (x._1, x._2))

      // 准确率
      val metrics = new MulticlassMetrics(predictionAndLabels)
      val precision = metrics.precision
      println(s"weight:0.$i,Precision = $precision")

      // 每个类型的准确率
      val labels = metrics.labels
      // These labels come from the filtered pairs, so a class that had no surviving points prints
      // no per-class line.
      labels.foreach{l=>
        println(s"Precision($l) = " + metrics.precision(l))
      }

      // 权重
      println(s"weight 0.$i,Weighted precision: ${metrics.weightedPrecision}")
    }

    /**
      * 预测实例
      */

    val industryPredictFeatureRdd = IndustryFeatureMerge.generateFeature(sc, params.companyIndustryPath, params.geohashIndustryPath,
      params.friendIndustryPath, params.outputPredictFeaturePath, 1.0)

    // The pid takes the label slot of each line, so the same "first token, then features" layout
    // serves for prediction.
    val predictFeatureRdd = industryPredictFeatureRdd.map {
      case (pid, feature) => {
        pid + " " + feature
      }
    }

    predictFeatureRdd.saveAsTextFile(params.outputPredictInsPath)

    // model.numFeatures is passed so the prediction vectors have the same size as the trained
    // weights.
    val industryLabelPointRdd = generateLabelPoint(predictFeatureRdd, model.numFeatures)

    var industryPredictResult = industryLabelPointRdd.map {
      case (pid, labelPoint) => {
        val predicted = predict(model, labelPoint.features)
        (pid, (predicted._1, predicted._2, "model"))
      }
    }.fullOuterJoin(pidIndustryLabelRdd).map {
      // The full outer join keeps pids from either side. A pid with a label gets that label with
      // probability 1.0 and source "label", even if it has no features. Otherwise it keeps the
      // model's (industry, probability, "model") result.
      case (pid, (modelIndustryOption, labelIndustryOption)) => {
        labelIndustryOption match {
          case Some(label) => (pid, (label, 1.0d, "label")) // 优先使用标注的label
          case None => {
            modelIndustryOption match {
              case Some(mode) => (pid, mode)
              case None => (pid, (0, 0.0d, "none")) // 无结果用户，默认分为第一个类型
            }
          }
        }
      }
    }.cache()

    // Each output row is pid, industry, probability and source, separated by tabs. The cache above
    // stops both saves from recomputing the join and predictions.
    industryPredictResult.map(x => s"${x._1}\t${x._2._1}\t${x._2._2}\t${x._2._3}").saveAsTextFile(params.outputIndustryPath)

    // Label-sourced rows carry probability 1.0, so they pass this filter whenever
    // HIGH_CONFIDENT_PROB is at most 1.
    industryPredictResult.filter(x => x._2._2 >= HIGH_CONFIDENT_PROB)
      .map(x => s"${x._1}\t${x._2._1}\t${x._2._2}\t${x._2._3}")
      .saveAsTextFile(params.outputHighConfidentIndustryPath)

    sc.stop()
  }

  def main(args: Array[String]) {

    val defaultParams = Params()

    val parser = new OptionParser[Params]("industry train") {

      head("industry train")

      opt[String]("company_industry_path")
        .required()
        .text(s"company_industry_path required")
        .action((x, c) => c.copy(companyIndustryPath = x))

      opt[String]("label_path")
        .required()
        .text(s"label_path required")
        .action((x, c) => c.copy(labelPath = x))

      opt[String]("geohash_industry_path")
        .required()
        .text(s"geohash_industry_path, required")
        .action((x, c) => c.copy(geohashIndustryPath = x))

      opt[String]("friend_industry_path")
        .required()
        .text(s"friend_industry_path, required")
        .action((x, c) => c.copy(friendIndustryPath = x))

      opt[String]("output_train_ins_path")
        .required()
        .text("output_train_ins_path")
        .action((x, c) => c.copy(outputTrainInsPath = x))

      opt[String]("output_predict_ins_path")
        .required()
        .text("output_predict_ins_path")
        .action((x, c) => c.copy(outputPredictInsPath = x))

      opt[String]("output_predict_feature_path")
        .required()
        .text("output_predict_feature_path")
        .action((x, c) => c.copy(outputPredictFeaturePath = x))

      opt[String]("output_train_feature_path")
        .required()
        .text("output_train_feature_path")
        .action((x, c) => c.copy(outputTrainFeaturePath = x))

      opt[String]("output_industry_path")
        .required()
        .text("output_industry_path")
        .action((x, c) => c.copy(outputIndustryPath = x))

      opt[String]("output_high_confident_industry_path")
        .required()
        .text("output_high_confident_industry_path")
        .action((x, c) => c.copy(outputHighConfidentIndustryPath = x))
    }

    // parse returns None when a required option is missing or an argument is invalid, and the job
    // then exits with status 1 without starting Spark.
    parser.parse(args, defaultParams).map { params =>
      run(params)
    }.getOrElse {
      sys.exit(1)
    }
  }
}
