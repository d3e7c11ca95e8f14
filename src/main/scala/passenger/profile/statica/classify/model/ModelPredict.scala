/*
 * Trains a five-class logistic regression on labeled text records and writes a predicted class and
 * score for each unlabeled record. Labeled lines are parsed into tuples of id, label and weighted
 * features, and parse failures are dropped. The distinct feature ids are collected to the driver,
 * and a feature's position in that array becomes its vector index. Training and prediction vectors
 * are both built against this one array, so their indexes line up. Each output line holds a uid,
 * the predicted class plus one, and a score.
 */
package passenger.profile.statica.classify.model

import java.text.DecimalFormat

import org.apache.spark.SparkContext
import org.apache.spark.mllib.classification.LogisticRegressionWithLBFGS
import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.mllib.regression.LabeledPoint
import passenger.profile.stable.age.classify.AgePredict.Params
import passenger.profile.stable.age.classify.feature.FeatureProcess
import passenger.profile.stable.age.classify.model.ModelTools

class ModelPredict extends Serializable {

    /**
     * Scores are written with six decimals, so 0.5 becomes 0.500000.
     */
    val df = new DecimalFormat("0.000000")

    def predictAge(sc: SparkContext, params: Params): Unit = {
        val labeledData = sc.textFile(params.labledIns)
            .map(line => {
                FeatureProcess.genLabelData(line)
            })
            .filter(_.isDefined)
            .map(_.get)
            .cache()

        /**
         * get feature list from labeledData
         */
        val labeledList = labeledData
            .flatMap(_._3.map(eachw => eachw.id))
            .distinct()
            .collect()

        /**
         * generate Feature Vector
         */
        val insData = labeledData.map(x => {
            // If a record repeats a feature id, the later weight replaces the earlier one in this
            // map.
            var sparseMap = Map[Int, Double]()
            val label = x._2
            x._3.foreach(f => {
                // The index is the id's position in labeledList; for the list (a, b, c), b goes to
                // index 1.
                sparseMap += (labeledList.indexOf(f.id) -> f.weight)
            })

            LabeledPoint(label, Vectors.sparse(labeledList.size, sparseMap.toIndexedSeq))
        }).cache()

        // With five classes, LBFGS expects training labels from 0 to 4.
        val model = new LogisticRegressionWithLBFGS()
            .setNumClasses(5)
            .run(insData)

        val feature_data = sc.textFile(params.insPath)
            .map(line => {
                FeatureProcess.genIns(line)
            })
            .filter(_.isDefined)
            .map(_.get)
            .cache()

        feature_data.map(x => {

            var sparseMap = Map[Int, Double]()
            val uid = x._1
            // features not seen in the labeled data are skipped
            x._2.foreach(f => {
                if (labeledList.contains(f.id))
                    sparseMap += (labeledList.indexOf(f.id) -> f.weight)
            })
            (uid, Vectors.sparse(labeledList.size, sparseMap.toIndexedSeq))
        }).map(x => {

            // The first element of the returned pair is written plus one, so class 0 appears as 1.
            val label = ModelTools.predict(model, x._2)
            (x._1, label)
        }).map(x => s"${x._1}\t${x._2._1 + 1}\t${df.format(x._2._2)}")
            .saveAsTextFile(params.output)
    }
}
