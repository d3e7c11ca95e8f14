/*
 * Prepares inputs for age classification over a social graph. Phone-to-phone relation weights and
 * pid/phone pairs are read from Hive, and transformPhoneToPid maps both ends of each relation to
 * pids. bulidCorrelationsVectors then keeps each pid's strongest links, and bulidOriginVectors
 * gives every vertex a uniform five-class vector. getLabeledData builds one-hot age labels, and
 * bulidLabeledVector keeps only those whose pid is a graph vertex.
 */
package passenger.profile.stable.age.classify.feature

import breeze.linalg.DenseVector
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.SparkContext
import passenger.profile.stable.age.classify.AgeSemi.Params

import scala.util.Try

object DataPreProcesss {

  val upper = Set("10000000001",
    "10000000002", "10000000003", "10000000004")
  val topFriendsNum = 80

  /**
    * input data:the social relation data
    * output:the coupons cophone relations
    */
  def getCorrelationsOfCoupon(sc: SparkContext, relationSql: String): RDD[(String, String, Float)] = {
    val hiveContext = new HiveContext(sc)
    val relationsInput = hiveContext.sql(relationSql).
      map(x => (x.getString(0), x.getString(1), x.getString(2).toFloat)).cache()
    // A relation is dropped if either end is in upper.
    val relationsData = relationsInput.filter(x => !upper.contains(x._1) && !upper.contains(x._2)).cache()
    relationsData
  }

  /**
   * Rows are keyed by column 1 (phone), with column 0 parsed to a Long pid; a non-numeric pid
   * makes toLong throw.
   */
  def getPidAndPhone(sc: SparkContext, passengerSql: String): RDD[(String, Long)] = {
    val hiveContext = new HiveContext(sc)
    val passengeMap = hiveContext.sql(passengerSql).map(x =>
      (x.getString(1), {
        x.getString(0).toLong
      })
    ).cache()
    passengeMap
  }

 def transformPhoneToPid(passengerMap:RDD[(String,Long)],relationsData:RDD[(String,String,Float)]):RDD[(Long,Long,Float)]={
   //transform the phone number to Pid
   val correlationsPid = passengerMap.rightOuterJoin(relationsData.map(x => (x._1, x))).map { case (phone, (pidOpt, v)) =>
     (pidOpt.isDefined, (pidOpt.getOrElse(-1L), v._2, v._3))
   }.filter(_._1).map(_._2).cache()
   val corelations = passengerMap.rightOuterJoin(correlationsPid.map(x => (x._2, x))).map { case (phone, (pidOpt, v)) =>
     (pidOpt.isDefined, (v._1, pidOpt.getOrElse(-1L), v._3))
   }.filter(_._1).map(_._2).cache()

   corelations
 }
  
  def bulidCorrelationsVectors(corelations:RDD[(Long,Long,Float)]):RDD[(Long,Long)]={
    //select the top friends and bulid the social vertex
    val corelationsVectors = corelations.groupBy(_._1).flatMap { x =>
      val pid = x._1
      // Neighbours are sorted by weight, largest first, and at most 80 are kept as reversed
      // (neighbour, pid) edges. A self-edge is always added, so a pid with 100 neighbours yields
      // 81 pairs.
      val top = x._2.map(x => (x._2, x._3)).toArray.sortWith(_._2 > _._2).take(topFriendsNum).map(_._1).map((_, pid))
      top :+ (pid, pid)
    }.cache()
    corelationsVectors
  }


    def bulidOriginVectors(corelaitonsVectors:RDD[(Long,Long)]):RDD[(Long, DenseVector[Double])]={
      val v = 1.0 / 5
      val originVector = DenseVector(v, v, v, v, v)
      // Every pid on either end of an edge gets, once, the vector 0.2 in each of five classes.
      val pidAll=corelaitonsVectors.flatMap(x=>Seq(x._1,x._2)).distinct().map { pid => (pid, originVector) }.cache()
      pidAll
    }

  def bulidLabeledVector(userinfoSource:RDD[(Long, DenseVector[Double])],pidAll:RDD[(Long, DenseVector[Double])]):RDD[(Long, DenseVector[Double])]= {

    val userinfoAll = userinfoSource.join(pidAll).map(x => (x._1, x._2._1)).cache()
    userinfoAll
  }

 def getLabeledData(sc:SparkContext,params: Params):RDD[(Long, DenseVector[Double])]={
   val hiveContext = new HiveContext(sc)
   val v=1.0/5
   val originVector = DenseVector(v,v,v,v,v)
   //get the age label from the age data
   val ageLevel = hiveContext.sql(params.inputAge).map { x =>
     val pid = x.getLong(0)
     val age = x.getInt(1)
     val prob = new Array[Double](5)
     // Ages outside 1 to 5 throw here.
     prob(age-1) = 1.0
     (pid, DenseVector(prob))
   }
  //get the age label from the birth year in the user info data
   val userinfoSource= hiveContext.sql(params.userInfo).map { x => Try {
     val pid = x.getLong(0)
     // Characters 6 to 9 are read as the birth year, e.g. 1975 gives (1975-1940)/10 = 3. Only
     // years 1950 to 1999 map into levels 1 to 5, and parse failures are dropped by Try.
     val year = x.getString(1).substring(6, 10).toInt
     val ageLevel = (year - 1940) / 10
     (pid, ageLevel) }.toOption}.filter(_.isDefined).map(_.get).filter(x=>x._2>=1 && x._2<=5).map { x =>
       val prob = new Array[Double](5)
       prob(x._2-1) = 1.0
       (x._1, DenseVector(prob))
   }.fullOuterJoin(ageLevel).map{ case (pid, (userOpt, ageOpt)) =>
     var prob = originVector
     (userOpt,ageOpt) match  {
       case (Some(label1), Some(_)) => prob = label1
       case (Some(label1), None) => prob = label1
       case (None, Some(label2)) => prob = label2
     }
     (pid,prob)
   }.cache()
   userinfoSource
 }

}
