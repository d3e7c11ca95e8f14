/*
 * Trains and scores one gradient-boosted-tree model for home addresses and one for company
 * addresses, using passenger location records. main parses the options and hands them to run2,
 * which loads the home and company samples separately. Each sample goes through the shared curried
 * run with its own feature generator and its own 500 m and 1 km match predicates. run splits the
 * data, trains the model and returns the evaluation text, and run2 then saves both trained models
 * and prints both results.
 */
package passenger.profile.stable.address

import org.apache.spark.rdd.RDD
import org.apache.spark.{SparkContext, SparkConf}


object RunEvaluateModel {

  def main(args: Array[String]){

    val parser = Util.getOptPaser

    // parse returns an Option, so run2 runs only when the arguments parse.
    parser.parse(args, Util.defaultParams).map{
      param =>
        run2(param)
    }
  }

  def run2(param:Config): Unit = {
    val conf = new SparkConf().setAppName("home company GBT")
    val sc = new SparkContext(conf)
    val rawRddHome = SampleGenerator.loadRawData(sc, param, param.passengerInfoSampleHome)
    val rawRddCompany = SampleGenerator.loadRawData(sc, param, param.passengerInfoSampleCompany)
    val modelHome = new GBTModel(15, 7)
    val modelCompany = new GBTModel(15, 7)
    val resultHome = runHome(modelHome)(rawRddHome, s"${param.outPutDir}/home")
    val resultCompany = runCompany(modelCompany)(rawRddCompany, s"${param.outPutDir}/company")
    // Saving must follow runHome and runCompany, because those calls initialise and train the
    // models.
    modelHome.save(sc,s"${param.modelDir}/home")
    modelCompany.save(sc,s"${param.modelDir}/company")
    println("{home:%s\ncompany:%s}".format(resultHome, resultCompany))
  }

  /**
   * The trailing underscore partially applies run, so runHome takes a model, then the data and the
   * output directory.
   */
  def runHome = run(SampleGenerator.generateFeatureAndLabelHome, Evaluation.predictMatchHome500M, Evaluation.predictMatchHome1KM)_
  def runCompany = run(SampleGenerator.generateFeatureAndLabelCompany, Evaluation.predictMatchCompany500M, Evaluation.predictMatchCompany1KM)_

  def run(featureLableGenerator:(RDD[(String, (PassengerAddress, Array[PassengerLocationRecord]))])=>RDD[List[Double]],
          predictMatch500:(PassengerAddress, ModelResult)=>Boolean,
          predictMatch1000:(PassengerAddress, ModelResult)=>Boolean)(model: Model)
         (rdd:RDD[(String, (PassengerAddress, Array[PassengerLocationRecord]))], outPutDir:String) ={
    import Evaluation._
    val result = scala.collection.mutable.HashMap[String, Any]()
    // 划分训练数据和测试数据
    val splitData = rdd.randomSplit(Array(0.6, 0.4), seed = 11L)
    val training = splitData(0)
    // The test split is cached because feature generation and both evaluateModel passes read it.
    val test = splitData(1).cache()

    val trainLabelFeature = featureLableGenerator(training)
    val testLabelFeature = featureLableGenerator(test)
    model.init()
    model.train(trainLabelFeature)
    val res = evaluateModel(test, model, predictMatch500).cache()
    val res1KM = evaluateModel(test, model, predictMatch1000).cache()
    val totalNum = res.count()

    // Gives 21 thresholds from 0.0 to 1.0 in steps of 0.05, for example 3/20 = 0.15.
    val thresholds = (0 to 20).toList.map(_/20.0)
    val accuracyResult = thresholds.zip(thresholds.map(accuracyWithThreshold(res, _)))
    val accuracyResult1KM = thresholds.zip(thresholds.map(accuracyWithThreshold(res1KM, _)))

    result += ("model result" -> model.evaluate(testLabelFeature))
    result += ("total passenger number" -> totalNum.toString)
    result += ("evaluate result 0.5KM" -> accuracyResult.map(_.toString()).reduce(_ + "\n" + _))
    result += ("evaluate result 1KM" -> accuracyResult1KM.map(_.toString()).reduce(_ + "\n" + _))

    result.toString()

  }

}
