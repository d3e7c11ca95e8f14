/*
 * Turns per-user text and Hive inputs into tab-separated feature lines, and parses those lines
 * back. Each gen parser returns None for a line that fails to parse, and makeInstanceData drops
 * those lines. makeInstanceData moves game and app features from phone keys to pid keys through
 * the passenger table. It then merges POI, consume and SEMI features by successive full outer
 * joins. It writes every merged pid to insPath and the labelled subset to labledIns, and genIns
 * and genLabelData read those two formats back.
 */
package passenger.profile.stable.age.classify.feature

import org.apache.spark.SparkContext
import org.apache.spark.sql.hive.HiveContext
import passenger.profile.stable.age.classify.AgePredict.Params
import passenger.profile.stable.age.classify.model.FeatureUnit

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer
import scala.util.{Success, Try}

object FeatureProcess {
  /**
   * Rounds POI weights to six decimals; genPOIFeature parses the formatted string back to a
   * Double.
   */
  val df = new java.text.DecimalFormat("0.000000")

  /**
   * Expects a phone followed by repeated id, name, weight triples, all tab-separated. Ids get the
   * prefix, so prefix "game" and id 7 give "game_7". A trailing group of fewer than three fields
   * is ignored, but a non-numeric phone or weight turns the whole line into None.
   */
  def genAppFeature(line: String, prefix: String): Option[(Long, mutable.ArrayBuffer[FeatureUnit])] = {
    Try {
      val parts = line.split("\t")
      val feature_list = new mutable.ArrayBuffer[FeatureUnit]()
      val phone = parts(0).toLong
      var index = 1
      while (index + 2 < parts.length) {
        val id = prefix + "_" + parts(index)
        val name = parts(index + 1)
        val weight = parts(index + 2).toDouble
        feature_list += FeatureUnit(id, name, weight)
        index += 3
      }
      (phone, feature_list)
    } match {
      case Success(feature) => Some(feature)
      case _ => None
    }
  }

  def genPOIFeature(line: String): Option[(Long, mutable.ArrayBuffer[FeatureUnit])] = {
    Try {
      val parts = line.split("\t")
      val pid = parts(0).toLong
      // The second field holds space-separated name,value pairs, and each name serves as both id
      // and name of its feature.
      val pois = parts(1).split(" ")
      val features = new mutable.ArrayBuffer[FeatureUnit]()
      var sum = pois.map(_.split(",")(1).toDouble).reduce((a, b) => a + b)
      for (x <- pois) {
        val info = x.split(",")
        // The sum cancels, so the weight is sqrt(value / 10) up to rounding. For pairs a,4 and b,6
        // the sum starts at 10 and is 14 by the second step, giving sqrt(0.4) = 0.632456 and
        // sqrt(0.6) = 0.774597.
        val weight = math.sqrt(sum / 10 * (info(1).toDouble / sum))
        features += FeatureUnit(info(0), info(0), df.format(weight).toDouble)
        sum += info(1).toDouble
      }
      (pid, features)
    } match {
      case Success(feature) => Some(feature)
      case _ => None
    }
  }

  def genSEMIFeature(line: String): Option[(Long, mutable.ArrayBuffer[FeatureUnit])] = {
    Try {
      val parts = line.split("\t")
      val pid = parts(0).toLong
      val probs = parts(1).split(",")
      val features = new mutable.ArrayBuffer[FeatureUnit]()
      // Probabilities map to 1-based ids, so "0.2,0.8" gives semi_1 = 0.2 and semi_2 = 0.8.
      for (index <- 1 to probs.length) {
        val id = "semi_" + index
        features += FeatureUnit(id, id, probs(index - 1).toDouble)
      }
      (pid, features)
    } match {
      case Success(feature) => Some(feature)
      case _ => None
    }
  }

  /**
   * Each Row yields one feature: column 0 is the pid as a long, column 1 is both id and name, and
   * column 2 is a string holding the weight.
   */
  def genConsumeFeature(line: org.apache.spark.sql.Row): Option[(Long, FeatureUnit)] = {
    Try {
      val pid = line.getLong(0)
      (pid, FeatureUnit(line.getString(1), line.getString(1), line.getString(2).toDouble))
    } match {
      case Success(feature) => Some(feature)
      case _ => None
    }
  }

  /**
   * Reads the pid from field 0 and the age level from field 2; field 1 is not used.
   */
  def genLabeledData(line: String): Option[(Long, Int)] = {
    Try {
      val parts = line.split("\t")
      val pid = parts(0).toLong
      val age_level = parts(2).toInt
      (pid, age_level)
    } match {
      case Success(a) => Some(a)
      case _ => None
    }
  }

  /**
   * Builds RDDs lazily, so parsing and joins run only when the two saveAsTextFile calls at the end
   * execute.
   */
  def makeInstanceData(sc: SparkContext, params: Params): Unit = {
    val inputGame = sc.textFile(params.inputGame)
      .map(line => genAppFeature(line, "game"))
      .filter(_.isDefined)
      .map(_.get)

    val inputApp = sc.textFile(params.inputApp)
      .map(line => genAppFeature(line, "app"))
      .filter(_.isDefined)
      .map(_.get)

    val inputPOI = sc.textFile(params.inputPOI)
      .map(line => genPOIFeature(line))
      .filter(_.isDefined)
      .map(_.get)

    val inputSemi = sc.textFile(params.inputSEMI)
      .map(line => genSEMIFeature(line))
      .filter(_.isDefined)
      .map(_.get)

    val hiveContext = new HiveContext(sc)
    val inputConsume = hiveContext.sql(params.inputConsume)
      .map(line => genConsumeFeature(line))
      .filter(_.isDefined)
      .map(_.get)

    val inputLabel = sc.textFile(params.inputLabel)
      .map(line => genLabeledData(line))
      .filter(_.isDefined)
      .map(_.get)

    // Maps column 1, the phone that app data is keyed by, to column 0, the pid; both are strings
    // that must parse as longs.
    val inputPassenger = hiveContext.sql(params.inputPassenger)
      .map(x => Try {
        (x.getString(1).toLong, x.getString(0).toLong)
      } match {
        case Success(a) => Some(a)
        case _ => None
      })
      .filter(_.isDefined)
      .map(_.get)

    // The later inner join with inputPassenger drops phones without a pid and emits one row per
    // matching pid. The swap then makes pid the key for the joins that follow.
    val appData = inputGame.fullOuterJoin(inputApp)
      .map(x => {
        val phone = x._1
        val appFeature = new ArrayBuffer[FeatureUnit]()
        x._2 match {
          case (Some(a), Some(b)) => {
            appFeature ++= a
            appFeature ++= b
          }
          case (Some(a), None) => appFeature ++= a
          case (None, Some(b)) => appFeature ++= b
          // fullOuterJoin never yields (None, None); this case only makes the match exhaustive.
          case _ =>
        }
        (phone, appFeature.toArray)
      })
      .join(inputPassenger)
      .map(x => (x._2._2, x._2._1))
      .cache()

    var insData = appData.fullOuterJoin(inputPOI)
      .map(x => {
        val pid = x._1
        val appFeature = new ArrayBuffer[FeatureUnit]()
        x._2 match {
          case (Some(a), Some(b)) => {
            appFeature ++= a
            appFeature ++= b
          }
          case (Some(a), None) => appFeature ++= a
          case (None, Some(b)) => appFeature ++= b
          case _ =>
        }
        (pid, appFeature.toArray)
      }).cache()

    // Consume features arrive one per row. A pid with k consume rows therefore comes out as k
    // rows, each repeating the earlier features plus one consume feature.
    insData = insData.fullOuterJoin(inputConsume)
      .map(x => {
        val pid = x._1
        val appFeature = new ArrayBuffer[FeatureUnit]()
        x._2 match {
          case (Some(a), Some(b)) => {
            appFeature ++= a
            appFeature += b
          }
          case (Some(a), None) => appFeature ++= a
          case (None, Some(b)) => appFeature += b
          case _ =>
        }
        (pid, appFeature.toArray)
      }).cache()

    // This result is not cached, so each of the two writes below recomputes it from the cached
    // step before.
    insData = insData.fullOuterJoin(inputSemi)
      .map(x => {
        val pid = x._1
        val appFeature = new ArrayBuffer[FeatureUnit]()
        x._2 match {
          case (Some(a), Some(b)) => {
            appFeature ++= a
            appFeature ++= b
          }
          case (Some(a), None) => appFeature ++= a
          case (None, Some(b)) => appFeature ++= b
          case _ =>
        }
        (pid, appFeature.toArray)
      })

    // Only pids with a label are written here; insData keeps every pid. Spaces and commas in ids
    // and names become "_", as they separate the entries and their fields.
    inputLabel.join(insData)
      .map(x => (x._1, x._2._1, x._2._2))
      .map(x => {
        var feature = ""
        for (f <- x._3) {
          feature += f.id.replaceAll("[ ,]", "_") + "," + f.name.replaceAll("[ ,]", "_") + "," + f.weight + " "
        }
        // dropRight drops the trailing space left by the loop; no feature leaves an empty string.
        x._1 + "\t" + x._2 + "\t" + feature.dropRight(1)
      })
      .saveAsTextFile(params.labledIns)

    // Writes every merged pid, labelled or not, as the pid, a tab, then the space-separated
    // id,name,weight entries that genIns parses.
    insData.map(x => {
      var feature = ""
      for (f <- x._2) {
        feature += f.id.replaceAll("[ ,]", "_") + "," + f.name.replaceAll("[ ,]", "_") + "," + f.weight + " "
      }
      x._1 + "\t" + feature.dropRight(1)
    }).saveAsTextFile(params.insPath)
  }

  /**
   * Reverses the insPath format. String.split drops trailing empty strings, so a pid written with
   * no features has no parts(1) and yields None. An entry with fewer than three comma fields also
   * yields None.
   */
  def genIns(line: String): Option[(Long, Array[FeatureUnit])] = {
    Try {
      val parts = line.split("\t")
      val pid = parts(0).toLong
      val featureList = parts(1).split(" ")
        .map(x => {
          val feature = x.split(",")
          FeatureUnit(feature(0), feature(1), feature(2).toDouble)
        })
      (pid, featureList)
    } match {
      case Success(ins) => Some(ins)
      case _ => None
    }
  }

  /**
   * Reverses the labledIns format and shifts labels to start at zero. Only stored labels 1 to 5
   * are kept, so 3 becomes 2, while 0 or 6 give None. A line with no features fails on parts(2)
   * and also gives None.
   */
  def genLabelData(line: String): Option[(Long, Int, Array[FeatureUnit])] = {
    Try {
      val parts = line.split("\t")
      val pid = parts(0).toLong
      val label = parts(1).toInt
      val featureList = parts(2).split(" ")
        .map(x => {
          val feature = x.split(",")
          FeatureUnit(feature(0), feature(1), feature(2).toDouble)
        })
      (pid, label - 1, featureList)
    } match {
      case Success(ins) => {
        if (ins._2 < 0 || ins._2 > 4) None
        else Some(ins)
      }
      case _ => None
    }
  }

}
