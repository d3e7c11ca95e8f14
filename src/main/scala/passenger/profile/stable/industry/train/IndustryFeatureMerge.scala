/*
 * Builds one sparse feature line per passenger id from three tab-separated inputs: precomputed
 * geohash features, a randomly sampled company industry label, and friend-derived industry with
 * weight and confidence flag. Geohash and company rows are full-outer-joined first, then joined
 * the same way with friend rows, so an id present in any source gets output. Added features are
 * appended as "id:value " pairs, with ids placed after the geohash range using MAX_INDUSTRY_NUM.
 * The result is saved as "pid\tfeatures" text and also returned.
 */
package passenger.profile.stable.industry.train

import java.text.DecimalFormat

import passenger.profile.stable.industry.Common
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD

import scala.util.Random

object IndustryFeatureMerge extends Common {

  /**
   * Formats friend weights to two decimals, so 0.456 is written as 0.46.
   */
  val df = new DecimalFormat("0.00")

  def generateFeature(sc: SparkContext, companyIndustryPath: String, geohashIndustryPath: String, friendIndustryPath: String, outputPath: String, companyIndustrySelectRate: Double): RDD[(String, String)] = {

    // Feature ids after the geohash features: company industry, then friend industry weight, then friend confidence flag
    val geohash_industry_featureid = MAX_INDUSTRY_NUM * 2 + 1

    val geohashIndustryRdd = sc.textFile(geohashIndustryPath).map(x => {
      val parts = x.split("\t")
      // Rows with fewer than three fields get an empty pid and are dropped by the filter below.
      if (parts.size < 3) {
        ("", "")
      } else {
        val pid = parts(0)
        val features = parts(2)
        (pid, features)
      }
    }).filter(x => x._1.length > 0).cache()
    // Keep each company industry label only with probability companyIndustrySelectRate
    val compapyIndustryRdd = sc.textFile(companyIndustryPath).map(x => {
      val parts = x.split("\t")
      val pid = parts(0)
      val industry = parts(1)
      // The draw is made per line, so the kept subset differs from run to run.
      val random = Random.nextDouble()
      if (random < companyIndustrySelectRate)
        (pid, industry)
      else
        (pid, "")
    }).filter(x => x._2.length > 0).cache()
    val friendIndustryRdd = sc.textFile(friendIndustryPath).map(x => {
      val parts = x.split("\t")
      val pid = parts(0)
      val industry = parts(1)
      val weight = parts(2)
      // The fourth field must parse as true or false, and it becomes a flag of 1 or 0.
      val high_conf = if (parts(3).toBoolean) 1 else 0
      (pid, (industry.toInt, weight.toDouble, high_conf))
    })
    val mergedInsRdd = geohashIndustryRdd.fullOuterJoin(compapyIndustryRdd).map(x => {
      val pid = x._1
      val features = x._2._1
      val companyIndustry = x._2._2
      val output_ins = (features, companyIndustry) match {
        case (Some(geohash_feature), Some(companyIndustry)) =>
          // The company feature id is base plus industry; if MAX_INDUSTRY_NUM were 10, the base is
          // 21 and industry 3 gives "24:1 ".
          geohash_feature + s"${geohash_industry_featureid + companyIndustry.toInt}:1 "
        case (Some(geohash_feature), None) =>
          geohash_feature
        case (None, Some(companyIndustry)) =>
          s"${geohash_industry_featureid + companyIndustry.toInt}:1 "
        case (None, None) => ""
      }
      (pid, output_ins)
    }).fullOuterJoin(friendIndustryRdd).map(x => {
      val pid = x._1
      val features = x._2._1
      val friendIndustry = x._2._2
      val output_ins = (features, friendIndustry) match {
        case (Some(merged_feature), Some((industry, weight, high_conf))) =>
          // With base 21 and MAX_INDUSTRY_NUM 10, friend industry 3 with weight 0.5 and high
          // confidence gives "34:0.50 42:1 ".
          merged_feature + s"${geohash_industry_featureid + MAX_INDUSTRY_NUM + industry}:${df.format(weight)} ${geohash_industry_featureid + MAX_INDUSTRY_NUM * 2 + high_conf}:1 "
        case (Some(merged_feature), None) =>
          merged_feature
        case (None, Some((industry, weight, high_conf))) =>
          s"${geohash_industry_featureid + MAX_INDUSTRY_NUM + industry}:${df.format(weight)} ${geohash_industry_featureid + MAX_INDUSTRY_NUM * 2 + high_conf}:1 "
        case (None, None) => ""
      }
      (pid, output_ins)
    })
    mergedInsRdd.map(x => x._1 + "\t" + x._2).saveAsTextFile(outputPath)
    mergedInsRdd
  }
}
