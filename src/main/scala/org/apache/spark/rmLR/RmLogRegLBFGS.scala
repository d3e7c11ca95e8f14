/*
 * Trains a multi-class model with Spark's L-BFGS optimizer, using RmLogRegGradient built from the
 * class count and matGamma, and SquaredL2Updater for the penalty. runLBFGS wraps the optimizer
 * with fixed settings and no penalty, and returns the final weights with the per-iteration loss
 * history. main loads samples through RmLogRegUtils, relabels even classes, and trains with
 * regParam 0.5 for ten iterations. It then shortens the weights and scores them on the test set.
 */
package org.apache.spark.rmLR

import org.apache.log4j.{ Level, Logger => ApacheLogger }
import org.apache.spark.mllib.linalg.{ Vector, Vectors }
import org.apache.spark.mllib.optimization.{ LBFGS, SquaredL2Updater }
import org.apache.spark.rdd.RDD
import org.apache.spark.{ SparkConf, SparkContext }
import log.SimpleLogger

object RmLogRegLBFGS{

	def runLBFGS( data:RDD[(Double, Vector)],
                numClasses:Int, matGamma:Array[Vector],
      	        initialWeightsWithIntercept: Vector,
                maxNumIterations: Int):(Vector, Array[Double])={

   		// Run training algorithm to build the model.
		val numCorrections = 10
		val convergenceTol = 1e-4
		// With regParam 0.0, SquaredL2Updater adds no L2 penalty.
		val regParam = 0.0

		val (weightsWithIntercept, loss) = LBFGS.runLBFGS(
		data,
		new RmLogRegGradient(numClasses, matGamma),
		new SquaredL2Updater(),
		numCorrections,
		convergenceTol,
		maxNumIterations,
		regParam,
		initialWeightsWithIntercept)

		// Only the first ten weights are logged; slice also accepts shorter vectors.
		SimpleLogger.info(s"Final weights with intercept: "+
		s"${Vectors.dense(weightsWithIntercept.toArray.slice(0,10))}")

		SimpleLogger.info(s"Loss of each step in training process")
		// loss has one entry per optimizer iteration and is logged only at debug level.
		loss.foreach(x => SimpleLogger.debug(x.toString))

		return (weightsWithIntercept, loss)

  }

  def main(args: Array[String]): Unit = {
	
	// Load and parse the data
	val conf = new SparkConf().setAppName("RmLogReg-LBFGS")
	val sc = new SparkContext(conf)
	ApacheLogger.getRootLogger().setLevel(Level.ERROR);
	val (numClasses, numFeatures, numWElements, training,
	 test, initialWeightsWithIntercept, matGamma) = RmLogRegUtils.loadMultiClassSamples(sc)

	/**
	Test even number labels
	**/

	val training1 = training.map( x=>{
		// Even labels get 0.1 added, so 0.0 becomes 0.1 and 2.0 becomes 2.1, while 3.0 stays 3.0.
		if(x._1%2 ==0) {
			(x._1+0.1, x._2) 
		}
		else{
		(x._1, x._2)
		}
	})

	// count() runs a Spark job, which evaluates the label map.
	SimpleLogger.info("Size of training data set: "+training1.count().toString());

	// Run training algorithm to build the model.
	val numCorrections = 10
	val convergenceTol = 1e-4
	val maxNumIterations = 10
	val regParam = 0.5

	SimpleLogger.info(initialWeightsWithIntercept.toString)

	val (weightsWithIntercept, loss) = LBFGS.runLBFGS(
	training1,
	new RmLogRegGradient(numClasses, matGamma),
	new SquaredL2Updater(),
	numCorrections,
	convergenceTol,
	maxNumIterations,
	regParam,
	initialWeightsWithIntercept)

	// The Breeze slice 0 until 10 needs at least ten weights.
	SimpleLogger.info(s"Final weights with intercept: "+
	s"${weightsWithIntercept.toBreeze(0 until 10).toDenseVector}}")

	SimpleLogger.info(s"Loss of each step in training process")
	loss.foreach(x => SimpleLogger.info(x.toString) )

   		/**
  		  * get a slim version of weights, which will be used
  		  * in the test data set.
  		  */

  	val slimWeightsVector = RmLogRegUtils.shortenWeights(
		weightsWithIntercept, numClasses, numFeatures, numWElements)

	// numFeatures+1 counts the intercept column as part of each class block.
	RmLogRegUtils.computePredMetrics(slimWeightsVector, numClasses, numFeatures+1, test)
	
	}

}
