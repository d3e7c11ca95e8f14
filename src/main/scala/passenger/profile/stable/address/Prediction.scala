/*
 * Runs a Spark job that groups passenger location records by passenger id and uses two loaded GBT
 * models to pick a home, company and residence point for each passenger. run loads both models,
 * calls predict, writes the full results and a subset for selected ids, then stores the passenger
 * count in the shared result map and prints it.
 */
package passenger.profile.stable.address

import org.apache.log4j.{Level, Logger}
import org.apache.spark.rdd.RDD
import org.apache.spark.{SparkConf, SparkContext}

import scala.collection.mutable

/**
  * Prediction of passengers' home, company, residence
  *
  */
object Prediction {

  /**
   * Driver-side summary map: run adds the total passenger count and prints it at the end.
   */
  var result = new mutable.HashMap[String, String]()

  val MaxClusteringLocationsNum = 700

  def main(args: Array[String]): Unit = {
    val parser = Util.getOptPaser()
    // If the arguments fail to parse, only a message is printed and no Spark context is created.
    parser.parse(args, Util.defaultParams) match {
      case Some(param) =>
         run(param)
      case None =>
        println("parse args error")
    }
  }

  def run(param: Config) {
    val conf = new SparkConf().setAppName(s"home analysis")

    val sc = new SparkContext(conf)

    Logger.getRootLogger.setLevel(Level.ERROR)

    // Load all location records of the passengers
    val locationInfoRdd = LocationInfoGetter.getLocation(sc, param)

    val modelHome = new GBTModel(15, 7)
    val modelCompany = new GBTModel(15, 7)
    modelHome.load(sc, s"${param.modelDir}/home")
    modelCompany.load(sc, s"${param.modelDir}/company")
    val homeCompany = predict(locationInfoRdd, modelHome, modelCompany)

    // take(20) runs a job and collects these ids to the driver, so the filter below carries this
    // small array in its closure.
    val vip = homeCompany.map(_.pid).take(20) ++ Array("114045367", "102334481", "1110413737984", "108875270", "103115062")

    homeCompany.map(_.toString).coalesce(1000).saveAsTextFile(s"${param.outPutDir}/homecompanyresult")
    homeCompany.filter(location => vip.find(_ == location.pid) != None).coalesce(240).saveAsTextFile(s"${param.outPutDir}/homecompanyresultvip")
    val passengerNumber = homeCompany.count()
    result += ("total passenger number" -> passengerNumber.toString)
    println()
    println(result)
  }

  def predict(addressRdd: RDD[PassengerLocationRecord], modelHome: Model, modelCompany: Model): RDD[PassengerAddress] = {
    addressRdd.map(location => (location.pid, location)).groupByKey().map {
      case (pid, locationIter) =>
        // Clamp the confidence into [0, 1]
        def reformatConfidence(confidence: Double): Double = {
          if (confidence > 1) 1.0 else if (confidence < 0) 0.0 else confidence
        }

        // Caps input per passenger, e.g. 1000 records become 700; groupByKey gives no order, so
        // which records remain can vary.
        val locations = locationIter.toArray.slice(0, MaxClusteringLocationsNum)

        val (home, company, residence) = LocationChooser.chooseHomeCompanyResidence(locations, modelHome, modelCompany)

        PassengerAddress(pid,
            homeLng = Some(home.lng), homeLat = Some(home.lat), homeConfidence = Some(reformatConfidence(home.confidence)),
            companyLng = Some(company.lng), companyLat = Some(company.lat), companyConfidence = Some(reformatConfidence(company.confidence)),
            residenceLng = Some(residence.lng), residenceLat = Some(residence.lat), residenceConfidence = Some(reformatConfidence(residence.confidence)))
    }
  }

}
