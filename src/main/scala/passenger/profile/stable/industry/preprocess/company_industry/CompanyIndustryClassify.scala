/*
 * Trains a multiclass logistic-regression classifier on LibSVM-formatted company examples and
 * prints its precision on a held-out test file. It then scores a raw predict file and writes one
 * pid and industry line per record. run_train_prediction owns the SparkContext throughout:
 * training, test scoring, model save to a fixed HDFS path, metrics, batch prediction, then stop.
 * main only parses four required paths into Params before calling it.
 */
package passenger.profile.stable.industry.preprocess.company_industry

import org.apache.hadoop.fs.Path
import org.apache.spark.mllib.classification.LogisticRegressionWithLBFGS
import org.apache.spark.mllib.evaluation.MulticlassMetrics
import org.apache.spark.mllib.regression.LabeledPoint
import org.apache.spark.mllib.util.MLUtils
import org.apache.spark.{SparkConf, SparkContext}
import passenger.profile.stable.industry.Common

object CompanyIndustryClassify extends Common {

  // logistic regression
  def run_train_prediction(params: Params): Unit = {
    val conf = new SparkConf().setAppName(s"company industry")
    val sc = new SparkContext(conf)

    // Multinomial LBFGS expects each label to be a class index from 0 to ACTUAL_INDUSTRY_NUM minus
    // one.
    val training = MLUtils.loadLibSVMFile(sc, params.companyTrainPath)

    // Run training algorithm to build the model
    val model = new LogisticRegressionWithLBFGS()
      .setNumClasses(ACTUAL_INDUSTRY_NUM)
      .run(training)

    // Load the test set with the model's feature count.
    val test = MLUtils.loadLibSVMFile(sc, params.companyTestPath, model.numFeatures)

    // Compute raw scores on the test set.
    val predictionAndLabels = test.map { case LabeledPoint(label, features) =>
      // This map is lazy, so the test set is scored only when MulticlassMetrics consumes the RDD
      // below.
      val prediction = model.predict(features)
      (prediction, label)
    }

    // save model, in place of an earlier run's
    val modelPath = new Path("/user/rd/dm/user/passenger/profile/stable/industry/company/company_model")
    // Hadoop's delete returns false, without throwing, when the path is absent, so a first run
    // also proceeds; true makes it recursive.
    modelPath.getFileSystem(sc.hadoopConfiguration).delete(modelPath, true)
    model.save(sc, modelPath.toString)

    // Get evaluation metrics.
    val metrics = new MulticlassMetrics(predictionAndLabels)

    // Overall Precision
    val precision = metrics.precision
    println("Precision = " + precision)

    // Precision by label
    val labels = metrics.labels
    labels.foreach { l =>
      println("Precision(" + l + ") = " + metrics.precision(l))
    }

    // Weighted stats
    println(s"Weighted precision: ${metrics.weightedPrecision}")

    val industryData = sc.textFile(params.industryPredictPath)
    // Passing the model's feature count keeps predict vectors the same size as the training
    // vectors.
    val industryPredictRdd = generateLabelPoint(industryData, model.numFeatures)
    val industryPredictResult = industryPredictRdd.map { case (pid, point) =>
      // predict yields the class index as a Double, for example 3.0, which toInt turns into 3.
      val predictedIndustry = model.predict(point.features)
      (pid, predictedIndustry.toInt)
    }.map(x => x._1 + "\t" + x._2)
    // Unlike the model path, this output directory is not cleared first, and Spark refuses to
    // write into an existing one.
    industryPredictResult.saveAsTextFile(params.outputPredictPath)

    sc.stop()

  }

  def main(args: Array[String]): Unit = {
    val defaultParams = Params()
    val parser = new scopt.OptionParser[Params]("company_industry") {
      head("company industry prediction")
      opt[String]("company_train_path")
        .required()
        .text(s"train company_industry_instance")
        .action((x, c) => c.copy(companyTrainPath = x))
      opt[String]("company_test_path")
        .required()
        .text(s"test company_industry_instance")
        .action((x, c) => c.copy(companyTestPath = x))
      opt[String]("industry_predict_path")
        .required()
        .text(s"predict company_industry_instance")
        .action((x, c) => c.copy(industryPredictPath = x))
      opt[String]("output_predict_path")
        .text("output path of pid industry from company")
        .required()
        .action((x, c) => c.copy(outputPredictPath = x))
    }

    // parse gives None when a required option is missing or an argument is unknown, and the job
    // then exits with status 1.
    parser.parse(args, defaultParams).map { params =>
      run_train_prediction(params)
    } getOrElse {
      sys.exit(1)
    }

  }

  /**
   * The null defaults never reach training, because every option is marked required.
   */
  case class Params(
                     companyTrainPath: String = null,
                     companyTestPath: String = null,
                     industryPredictPath: String = null,
                     outputPredictPath: String = null
                   )

}
