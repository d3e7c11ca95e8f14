package passenger.profile.stable.age_ensemble.model

import breeze.linalg._
import log.SimpleLogger
import org.apache.spark.SparkContext
import org.apache.spark.mllib.classification.{LogisticRegressionModel, LogisticRegressionWithLBFGS}
import org.apache.spark.mllib.evaluation.MulticlassMetrics
import org.apache.spark.mllib.linalg.{Vector, Vectors}
import org.apache.spark.mllib.optimization._
import org.apache.spark.mllib.regression.LabeledPoint
import org.apache.spark.rdd.RDD
import org.apache.spark.rmLR.{RmLogRegSolver, RmLogRegUtils}
import passenger.profile.stable.age_ensemble.AgeParams
import passenger.profile.stable.age_ensemble.feature.FeatureProcessor
import org.apache.spark.storage._
import scopt.OptionParser

/**
  * class for model fitting / test / prediction
  * @param sc
  * @param params
  */
class ModelEnsemble(sc: SparkContext, params: AgeParams) extends Serializable {
  /**
   * Every label vector, vote array and gamma matrix is sized by this value, so labels must be
   * 0-based indices in [0, numLabels).
   */
  val numLabels = params.nLabels

  /**
    * replace a vector with NaN as its 1st element by zeros, resetting its count
    * @param vec
    * @param count
    * @return
    */
  def checkNanVector(vec: DenseVector[Double], count: Int): (DenseVector[Double], Int) = {
    // A NaN first element marks the whole vector as unusable. Returning zeros with count 0 lets it
    // be summed without changing a total, e.g. (0.3, 0.7, count 2) + (zeros, 0) stays (0.3, 0.7,
    // 2).
    if (vec(0).isNaN) (DenseVector.zeros[Double](numLabels), 0) else (vec, count)
  }

  /**
    * estimation of mat Gamma, as P(Lp_Label | True_label)
    * @param lpClassVectors
    * @param gammaTestLabels
    * @return
    */
  def estimateMatGamma(
      lpClassVectors: RDD[(Long, DenseVector[Double])],
      gammaTestLabels: RDD[(Long, Double)]
    ): Array[Vector] = {
    // 1. filter out non-semi-supervised instance ids
    // 2. join with propagated labels
    // 3. calculate estimated distributions for all classes
    var gammaTestClassVectors = gammaTestLabels
      .join(lpClassVectors)
      .map { case (pid, (label, probs)) =>
        (label, (probs, 1))  // label => (class prob vector, count)
      }.cache()
    // The count forces the cached join to run once, so the take and the reduce below reuse it.
    SimpleLogger.info(s"Got gammaTestClassVectors: ${gammaTestClassVectors.count}")
    gammaTestClassVectors.take(10).foreach(println)
    // filter out vectors with NaN as 1st elements
    gammaTestClassVectors = gammaTestClassVectors
      .filter { row =>
        val probs = row._2._1
        // Only the first element is tested; a NaN elsewhere in the vector passes through into the
        // sums.
        !probs(0).isNaN
      }
    // Sums the probability vectors and the row counts per true label, so the mean can be taken in
    // one pass.
    val probsCountsByKey = gammaTestClassVectors
      .reduceByKey { case (x, y) =>
        (x._1.toDenseVector + y._1.toDenseVector, x._2 + y._2)
      }
    SimpleLogger.info(s"Got probsCountsByKey: ${probsCountsByKey.count}")
    probsCountsByKey.take(5).foreach(println)
    // Mean LP distribution per true label, e.g. (0.2, 0.8) and (0.4, 0.6) sum to (0.6, 1.4) with
    // count 2, giving (0.3, 0.7).
    val trueLabelProbs = probsCountsByKey
      .map { case (label, (probs, keyCount)) =>
        (label, probs / keyCount.toDouble)
      }.cache()
    SimpleLogger.info(s"Got trueLabelProbs: ${trueLabelProbs.count}")
    trueLabelProbs.take(5).foreach(println)

    // estimated mat_Gamma, as Array of column Vectors: P(Lp_Label | True_label)
    var matGammaTmp = Array.ofDim[Double](numLabels, numLabels)
    // Pulls the few per-label rows to the driver one partition at a time instead of collecting
    // everything.
    val probsItr = trueLabelProbs.toLocalIterator
    while (probsItr.hasNext) {
      val labeledProbs = probsItr.next
      val label = labeledProbs._1.toInt
      val probs = labeledProbs._2
      for (k <- 0 until numLabels) {
        // Cell (k)(label) holds P(LP label k | true label). A true label with no test rows leaves
        // its cells at 0.0. A label at or above numLabels throws an index error.
        matGammaTmp(k)(label) = probs(k)
      }
    }
    // matGamma(k) is indexed by LP label k and holds values across all true labels; hybridPredict
    // relies on this layout.
    var matGamma = new Array[Vector](numLabels)
    for (k <- 0 until numLabels) {
      matGamma(k) = Vectors.dense(matGammaTmp(k))
    }
    matGamma.foreach(println)
    matGamma
  }

  /**
    * train one sampling classifier
    * @param labeledPoints
    * @param samplePct
    * @param matGamma
    * @return (model, matGammaFinal)
    */
  def sampleTrain(
      labeledPoints: RDD[(Long, (Boolean, Double, Vector))],
      samplePct: Double,
      matGamma: Array[Vector],
      sampleIdx: Int
    ): (LogisticRegressionModel, Array[Vector]) = {
    SimpleLogger.info("Using rmLR solver for classification")
    // split semi-supervised data set
    val semiLabeledPointsTrain = labeledPoints
      .filter(!_._2._1)
      .randomSplit(Array(samplePct, 1 - samplePct), seed = 11L + sampleIdx)(0)
      .cache()
    SimpleLogger.info(s"Got semiLabeledPointsTrain: ${semiLabeledPointsTrain.count}")
    semiLabeledPointsTrain.take(2).foreach(println)
    // training set composed of both true labels and semi-labels
    val labeledPointsTrain: RDD[(Double, Vector)] = FeatureProcessor.trimLabeledPoints(
      labeledPoints
        .filter(_._2._1)
        .union(semiLabeledPointsTrain)
    ).cache()

    SimpleLogger.info(s"Got labeledPointsTrain: ${labeledPointsTrain.count}")
    labeledPointsTrain.take(2).foreach(println)

    // start rmLR estimation
    val solver = new RmLogRegSolver(numLabels, labeledPointsTrain)
    // The feature count comes from the first row, so an empty training set throws here, and all
    // rows must have the same length.
    val numFeatures = labeledPointsTrain.take(1).toVector(0)._2.size
    // One weight block per label, e.g. 100 features and 5 labels give 500 starting weights, all
    // zero.
    val numWElements = numFeatures * numLabels
    SimpleLogger.info(s"no. features (with intercept): $numFeatures, no. W elements: $numWElements")
    val initWeightsArray = Array.fill(numWElements)(0.0)
    var initialWeightsWithIntercept = Vectors.dense(initWeightsArray)

    // start alternating steps
    val (weightsWithIntercept, matGammaFinal) = solver.alternatingMin(initialWeightsWithIntercept,
      matGamma, params.maxIters, params.lbfgsMaxIters, params.lbfgsTol)

    // making the model
    val slimWeightsVector = RmLogRegUtils.shortenWeights(weightsWithIntercept,
      numLabels, numFeatures - 1, numFeatures * numLabels)
    // The intercept argument is 0.0 because any bias term lives inside the weight vector.
    val model = new LogisticRegressionModel(slimWeightsVector, 0.0, numFeatures, numLabels)
    model.clearThreshold
    (model, matGammaFinal)
  }

  /**
    * train using LogisticRegressionWithLBFGS
    * @param labeledPoints
    * @param samplePct
    * @param sampleIdx
    * @return
    */
  def sampleTrainLR(
      labeledPoints: RDD[(Long, (Boolean, Double, Vector))],
      samplePct: Double,
      sampleIdx: Int
  ): LogisticRegressionModel = {
    SimpleLogger.info("Using Spark MLlin LogisticRegression model for classification")
    // training set composed of true labels only
    var labeledPointsFiltered = labeledPoints.filter(_._2._1)
    if (samplePct < 1.0) {        // down sampling
      // Sampling is without replacement and the fraction is expected, not exact. At 1.0 or above,
      // no sampling is done.
      labeledPointsFiltered = labeledPointsFiltered.sample(false, samplePct, 11L + sampleIdx)
    }
    val labeledPointsTrain: RDD[LabeledPoint] = FeatureProcessor.trimLabeledPoints(labeledPointsFiltered)
      .map(ins => new LabeledPoint(ins._1, ins._2))
      .cache()

    SimpleLogger.info(s"Got labeledPointsTrain: ${labeledPointsTrain.count}")
    labeledPointsTrain.take(2).foreach(println)

    // Labels in the training set must lie in [0, numLabels) or MLlib rejects them.
    val model = new LogisticRegressionWithLBFGS().setNumClasses(numLabels).run(labeledPointsTrain)

    model
  }

  /**
    * train using LBFGS with mllib's LogisticGradient
    * @param labeledPoints
    * @param samplePct
    * @param sampleIdx
    * @return
    */
  def sampleTrainLR2(
      labeledPoints: RDD[(Long, (Boolean, Double, Vector))],
      samplePct: Double,
      sampleIdx: Int
    ): LogisticRegressionModel = {
    SimpleLogger.info("Using LogisticGradient + LBFGS for classification")
    // training set composed of true labels only
    var labeledPointsFiltered = labeledPoints.filter(_._2._1)
    if (samplePct < 1.0) {        // down sampling
      labeledPointsFiltered = labeledPointsFiltered.sample(false, samplePct, 11L + sampleIdx)
    }
    val labeledPointsTrain: RDD[(Double, Vector)] = FeatureProcessor.trimLabeledPoints(labeledPointsFiltered).cache()

    SimpleLogger.info(s"Got labeledPointsTrain: ${labeledPointsTrain.count}")
    labeledPointsTrain.take(2).foreach(println)

    val numFeatures = labeledPointsTrain.take(1).toVector(0)._2.size
    // One class is the pivot with no weights, so 100 features and 5 labels give 400 weights. This
    // is the layout the companion predict decodes.
    val numWElements = numFeatures * (numLabels - 1)
    SimpleLogger.info(s"no. features (with intercept): $numFeatures, no. W elements: $numWElements")
    val initWeightsArray = Array.fill(numWElements)(0.0)
    var initialWeightsWithIntercept = Vectors.dense(initWeightsArray)

    // *Basic* Estimation of MLOR model using LBFGS
    val numCorrections = 10       // no. of corrections in LBFGS history
    val convergenceTol = 1e-4     // convergence tolerance in iterations
    val maxNumIterations = 100    // MAXIMUM no. of iterations in LBFGS
    // With regParam 0.0 the SquaredL2Updater adds no penalty, so this is unregularised.
    val regParam = 0.0            // regularization parameter, currently set to 0.0

    // runLBFGS returns (weights, loss history); only the weights are kept.
    val (weightsWithIntercept, _) = LBFGS.runLBFGS (
      labeledPointsTrain,
      new LogisticGradient(numLabels),
      new SquaredL2Updater(),
      numCorrections,
      convergenceTol,
      maxNumIterations,
      regParam,
      initialWeightsWithIntercept
    )

    val model = new LogisticRegressionModel(weightsWithIntercept, 0.0, numFeatures, numLabels)
    model.clearThreshold
    model
  }

  /**
    * train ensemble models and run tests on test set
    * @param labeledPoints training data
    * @param matGamma
    * @param testSet D[(trueLabel, featureVector, lpLabel)]
    * @return
    */
  def ensembleTrainTest(
      labeledPoints: RDD[(Long, (Boolean, Double, Vector))],
      matGamma: Array[Vector],
      testSet: RDD[(Double, Vector, Double)]
    ): (Array[LogisticRegressionModel], Array[Array[Vector]], RDD[(Double, Double)]) = {
    // Members are trained one after another on the driver. Each gets seed 11 + idx, so reruns
    // reproduce the same ensemble.
    val resArray = (0 until params.nSampling).map{ idx =>
      sampleTrain(labeledPoints, params.samplePct, matGamma, idx)
    }.toArray
    val modelsArray = new Array[LogisticRegressionModel](resArray.length)
    val gammaArray = new Array[Array[Vector]](resArray.length)
    (0 until params.nSampling).foreach{ k =>
      modelsArray(k) = resArray(k)._1
      gammaArray(k) = resArray(k)._2
    }

    SimpleLogger.info("Start ensemble test")
    // Testing blends with the input matGamma, not with the per-member matrices in gammaArray.
    val predAndLabels = hybridTest(modelsArray, matGamma, testSet)
    (modelsArray, gammaArray, predAndLabels)
  }

  /**
    * run prediction on one instance by committee vote
    * @param modelsArray
    * @param features feature instance
    * @return
    */
  def ensemblePredict(
      modelsArray: Array[LogisticRegressionModel],
      features: Vector
    ): Double = {
    // Each member casts one vote. argmax returns the first maximum, so ties go to the lowest label
    // index.
    val predCommittee = DenseVector.zeros[Int](numLabels)
    modelsArray.foreach{ model =>
      // A predicted label outside [0, numLabels) throws an index error here.
      val label = model.predict(features).toInt
      predCommittee(label) += 1
    }
    argmax(predCommittee)
  }

  /**
    * run predictions on a data set
    * @param modelsArray
    * @param predictionSet D[featureVector]
    * @return D[prediction]
    */
  def ensemblePredict(
      modelsArray: Array[LogisticRegressionModel],
      predictionSet: RDD[Vector]
    ): RDD[Double] = {
    val predLabels = predictionSet
      .map { features =>
        ensemblePredict(modelsArray, features)
      }
    predLabels
  }

  /**
    * run tests on test set
    * @param modelsArray committee members
    * @param testSet D[(trueLabel, featureVector, lpLabel)]
    * @return D[(prediction, trueLabel)]
    */
  def ensembleTest(
      modelsArray: Array[LogisticRegressionModel],
      testSet: RDD[(Double, Vector, Double)]
    ): RDD[(Double, Double)] = {
    // lpLabel is ignored; this is the model-only score.
    val predAndLabels = testSet
      .map { case (label, features, lpLabel) =>
        val prediction = ensemblePredict(modelsArray, features)
        (prediction, label)
      }
    // predAndLabels is not persisted here, so the metrics and the label summary each rerun every
    // member's predictions.
    val metrics = new MulticlassMetrics(predAndLabels)
    ModelEnsemble.displayMulticlassMetrics(metrics)
    ModelEnsemble.summarizeLabelStats(predAndLabels)
    predAndLabels
  }

  /**
    * run tests on test set
    * @param modelsArray committee members
    * @param testSet D[(trueLabel, featureVector, lpLabel)]
    * @return D[(prediction, trueLabel)]
    */
  def hybridTest(
      modelsArray: Array[LogisticRegressionModel],
      matGamma: Array[Vector],
      testSet: RDD[(Double, Vector, Double)]
    ): RDD[(Double, Double)] = {
    val predAndLabels = testSet
      .map { case (label, features, lpLabel) =>
        val prediction = ModelEnsemble.hybridPredict(modelsArray, matGamma, features, lpLabel, params)
        (prediction, label)
      }.persist(StorageLevel.MEMORY_AND_DISK)
    val metrics = new MulticlassMetrics(predAndLabels)
    ModelEnsemble.displayMulticlassMetrics(metrics)
    ModelEnsemble.summarizeLabelStats(predAndLabels)
    predAndLabels
  }

  /**
    * run tests on test set
    * @param modelsArray committee members
    * @param testSet D[(trueLabel, featureVector, lpLabel)]
    * @return D[(prediction, trueLabel)]
    */
  def hybridTest2(
      modelsArray: Array[LogisticRegressionModel],
      gammaArray: Array[Array[Vector]],
      testSet: RDD[(Double, Vector, Double)]
    ): RDD[(Double, Double)] = {
    val predAndLabels = testSet
      .map { case (label, features, lpLabel) =>
        val prediction = ModelEnsemble.hybridPredict2(modelsArray, gammaArray, features, lpLabel, params)
        (prediction, label)
      }.persist(StorageLevel.MEMORY_AND_DISK)
    val metrics = new MulticlassMetrics(predAndLabels)
    ModelEnsemble.displayMulticlassMetrics(metrics)
    ModelEnsemble.summarizeLabelStats(predAndLabels)
    predAndLabels
  }

}

object ModelEnsemble extends Serializable {
  /**
    * display multi-class classifier evaluation metrics
    * @param metrics
    */
  def displayMulticlassMetrics(metrics: MulticlassMetrics): Unit = {
    val precision = metrics.precision
    val recall = metrics.recall // same as true positive rate
    val f1Score = metrics.fMeasure
    SimpleLogger.info("Summary Statistics")
    SimpleLogger.info(s"Precision = $precision")
    SimpleLogger.info(s"Recall = $recall")
    SimpleLogger.info(s"F1 Score = $f1Score")

    // Precision by label
    val labels = metrics.labels
    labels.foreach(l => SimpleLogger.info(s"Precision($l) = " + metrics.precision(l)))

    // Recall by label
    labels.foreach(l => SimpleLogger.info(s"Recall($l) = " + metrics.recall(l)))

    // False positive rate by label
    labels.foreach(l => SimpleLogger.info(s"FPR($l) = " + metrics.falsePositiveRate(l)))

    // F-measure by label
    labels.foreach(l => SimpleLogger.info(s"F1-Score($l) = " + metrics.fMeasure(l)))

    // Weighted stats
    SimpleLogger.info(s"Weighted precision: ${metrics.weightedPrecision}")
    SimpleLogger.info(s"Weighted recall: ${metrics.weightedRecall}")
    SimpleLogger.info(s"Weighted F1 score: ${metrics.weightedFMeasure}")
    SimpleLogger.info(s"Weighted false positive rate: ${metrics.weightedFalsePositiveRate}")
  }

  /**
    * summarize label statistics
    * @param predAndLabels RDD of (prediction, label)
    */
  def summarizeLabelStats(predAndLabels: RDD[(Double, Double)]): Unit = {
    // Counts rows per predicted label (the first element), not per true label.
    predAndLabels
      .map{ labelPair => (labelPair._1, 1) }
      .reduceByKey(_ + _)
      .collect
      .foreach { case (label, count) =>
        SimpleLogger.info(s"label $label \t $count")
      }
  }

  /**
    * model ensemble params from cml
    * @return
    */
  def getParamsParser: OptionParser[AgeParams] = {
    // Options without required() keep the AgeParams defaults when absent. Numeric options arrive
    // as strings and are converted inside the action.
    val parser = new OptionParser[AgeParams]("user profile") {
      head("user profile--user age")
      opt[String]("workDir")
        .text("path to main work dir")
        .required()
        .action((x, c) => c.copy(workDir = x))
      opt[String]("inputApps")
        .text("path to apps raw data")
        .required()
        .action((x, c) => c.copy(inputApps = x))
      opt[String]("inputPassenger")
        .text("path to passenger (phone, pid) map data")
        .required()
        .action((x, c) => c.copy(inputPassenger = x))
      opt[String]("labeledIns")
        .text("labeled instance feature")
        .required()
        .action((x, c) => c.copy(labeledIns = x))
      opt[String]("testLabels")
        .text("test labels data from Label Propagation")
        .required()
        .action((x, c) => c.copy(testLabels = x))
      opt[String]("inputLabels")
        .text("labels/semi labels data from Label Propagation")
        .required()
        .action((x, c) => c.copy(inputLabels = x))
      opt[String]("inputLabelsObj")
        .text("labels/semi labels obj data from Label Propagation")
        .required()
        .action((x, c) => c.copy(inputLabelsObj = x))
      opt[String]("rawLabels")
        .text("raw labels data from passengers info")
        .required()
        .action((x, c) => c.copy(rawLabels = x))
      opt[String]("insPath")
        .text("path to processed features")
        .required()
        .action((x, c) => c.copy(insPath = x))
      opt[String]("output")
        .text("path to output predicted labels for all")
        .required()
        .action((x, c) => c.copy(output = x))
      opt[String]("nLabels")
        .text("no. labels for Age classification")
        .action((x, c) => c.copy(nLabels = x.toInt))
      opt[String]("nSampling")
        .text("no. training samplings for ensemble training")
        .action((x, c) => c.copy(nSampling = x.toInt))
      opt[String]("samplePct")
        .text("pct in ensemble sampling")
        .action((x, c) => c.copy(samplePct = x.toDouble))
      opt[String]("nPartitions")
        .text("no. parallel partitions")
        .action((x, c) => c.copy(nPartitions = x.toInt))
      opt[String]("maxIters")
        .text("max no. alternating min iters")
        .action((x, c) => c.copy(maxIters = x.toInt))
      opt[String]("lbfgsMaxIters")
        .text("max no. L-BFGS iters")
        .action((x, c) => c.copy(lbfgsMaxIters = x.toInt))
      opt[String]("lbfgsTol")
        .text("LBFGS tolerance")
        .action((x, c) => c.copy(lbfgsTol = x.toDouble))
      opt[String]("includeIntercept")
        .text("flag for whether or not to include intercept in classification model")
        .action((x, c) => c.copy(includeIntercept = x.toBoolean))
      opt[String]("skipLevel")
        .text("workflow skip level")
        .action((x, c) => c.copy(skipLevel = x.toInt))
    }
    parser
  }

  /**
    * run predictions for one instance
    * @param model trained model
    * @param dataMatrix Vector of features
    * @return (predLabel, Array of probs for all labels)
    */
  def predict(model: LogisticRegressionModel, dataMatrix: Vector): (Double, DenseVector[Double]) = {
    // Weights hold numClasses - 1 blocks of equal length. For example, 3 classes with 10 weights
    // give blocks of 5.
    val dataWithBiasSize: Int = model.weights.size / ( model.numClasses - 1 )
    val weightsArray: Array[Double] = model.weights match {
      case dv: org.apache.spark.mllib.linalg.DenseVector => dv.values
      case _ =>
        throw new IllegalArgumentException(s"weights only supports dense vector but got type ${model.weights.getClass}.")
    }

    var marginSum = 0.0
    // A block one longer than the features carries an intercept in its last slot, e.g. 4 features
    // with a block of 5.
    val withBias = (dataMatrix.size + 1 == dataWithBiasSize)
    val marginArray = DenseVector.zeros[Double](model.numClasses)
    (0 until model.numClasses - 1).foreach { i =>
      var margin = 0.0
      (0 until dataMatrix.size).foreach { index =>
        val value = dataMatrix(index)
        // Zero entries are skipped, so sparse inputs cost only their non-zero values.
        if (value != 0.0) margin += value * weightsArray(i * dataWithBiasSize + index)
      }
      // Intercept is required to be added into margin.
      if (withBias) {
        margin += weightsArray((i * dataWithBiasSize) + dataMatrix.size)
      }
      marginSum += math.exp(margin)
      // Slot 0 stays at margin 0 as the pivot class, and slots 1.. take the computed margins.
      marginArray(i + 1) = margin
    }

    for (idx <- 0 until marginArray.length) {
      // Softmax with the pivot's exp(0) = 1 in the denominator. Margins (0, ln 2, ln 1) give
      // marginSum 3 and probs (0.25, 0.5, 0.25). There is no max shift, so a margin above about
      // 709 overflows to Infinity and yields NaN.
      marginArray(idx) = math.exp(marginArray(idx))  / (1.0 + marginSum)
    }

    val predLabel = argmax(marginArray)
    (predLabel.toDouble, marginArray)
  }

  /**
    * a baseline model, MLOR with LBFGS
    * @param params
    * @param labeledPoints
    * @param labeledPointsTest
    */
  def baseline(
    params: AgeParams,
    labeledPoints: RDD[(Long, (Boolean, Double, Vector))],
    labeledPointsTest: RDD[(Double, Vector, Double)]
  ): Unit = {
    val trainingSet = labeledPoints
        .filter(_._2._1)
        .map{ ins => new LabeledPoint(ins._2._2, ins._2._3) }
        .cache()
    val model = new LogisticRegressionWithLBFGS()
      .setNumClasses(params.nLabels)
      .run(trainingSet)
    // make predictions on test set
    val predictionAndLabels = labeledPointsTest.map {
      case (label, features, lpLabel) =>
        // The threshold is not cleared on this model, so predict returns a class index.
        val prediction = model.predict(features)
        (prediction, label)
    }
    // display performance metrics
    val metrics = new MulticlassMetrics(predictionAndLabels)
    displayMulticlassMetrics(metrics)
    summarizeLabelStats(predictionAndLabels)
  }

  /**
    * a hybrid model to predict on a given instance
    * @param modelsArray trained models array
    * @param matGamma mat for labels transition matrix
    * @param features feature instance
    * @param lpLabel predicted label from Label Propagation
    * @return
    */
  def hybridPredict(
      modelsArray: Array[LogisticRegressionModel],
      matGamma: Array[Vector],
      features: Vector,
      lpLabel: Double,
      params: AgeParams
    ): Double = {
    // use probs average
    var labelProbs = DenseVector.zeros[Double](params.nLabels)
    modelsArray.indices.foreach{ idx =>
      val (_, labelProbsTmp) = predict(modelsArray(idx), features)
      labelProbs = labelProbs + labelProbsTmp
    }
    // Averaging the members' probabilities keeps a total of 1 per instance.
    labelProbs = labelProbs / modelsArray.length.toDouble
    // A negative lpLabel means no LP label; predictAll passes -1.0 for such rows.
    if (lpLabel >= 0.0) {
      var lpProbs = DenseVector(matGamma(lpLabel.toInt).toArray)
      // need to normalize it to a distribution over labels, like PageRank transition mat
      lpProbs = lpProbs / sum(lpProbs)
      // Equal-weight blend, e.g. model 0.6 and LP 0.2 for a label give 0.4.
      labelProbs = (labelProbs + lpProbs) / 2.0
    }
    argmax(labelProbs)
  }

  /**
    * a hybrid model to predict on a given instance
    * @param modelsArray trained models array
    * @param gammaArray labels transition matrices, one per model
    * @param features feature instance
    * @param lpLabel predicted label from Label Propagation
    * @return
    */
  def hybridPredict2(
      modelsArray: Array[LogisticRegressionModel],
      gammaArray: Array[Array[Vector]],
      features: Vector,
      lpLabel: Double,
      params: AgeParams
    ): Double = {
    // Each member is paired with the gamma matrix estimated alongside it, by index.
    require(modelsArray.length == gammaArray.length)

    // case: use ensemble vote
    val predCommittee = DenseVector.zeros[Int](params.nLabels)
    (0 until modelsArray.length).foreach{ k =>
      val (label, labelProbs0) = predict(modelsArray(k), features)
      var labelProbs = labelProbs0
      if (lpLabel >= 0.0) {
        var lpProbs = DenseVector(gammaArray(k)(lpLabel.toInt).toArray)
        lpProbs = lpProbs / sum(lpProbs)
        labelProbs = (labelProbs + lpProbs) / 2.0
      }
      val best = argmax(labelProbs)
      // Each member votes with its own blended argmax, not with the averaged probabilities.
      predCommittee(best) += 1
    }
    argmax(predCommittee)
  }

  /**
   * These codes form the third output column and record how each label was obtained.
   */
  sealed trait LabelPredCode { def code: Int }
  case object TRUE_LABEL extends LabelPredCode { val code = 1; }
  case object HYB_PRED extends LabelPredCode { val code = 2; }
  case object NO_FEATURE_TRUE_LABEL extends LabelPredCode { val code = 3; }
  case object NO_FEATURE_SEMI_LABEL extends LabelPredCode { val code = 4; }
  case object LR_PRED extends LabelPredCode { val code = 5; }

  /**
    * get age labels for all
    * @param sc
    * @param modelsArray
    * @param matGamma
    * @param params
    * @return RDD[(pid, label, codeFlag)]
    */
  def predictAll(
      sc: SparkContext,
      modelsArray: Array[LogisticRegressionModel],
      matGamma: Array[Vector],
      params: AgeParams
    ): RDD[(Long, Double, Int)] = {
    // true labels
    val rawLabels = sc.textFile(params.rawLabels)
      .map { line =>
        FeatureProcessor.genRawLabels(line)
      }.filter(_.isDefined)
      .map(_.get)
    SimpleLogger.info(s"Got full labels set: ${rawLabels.count}")

    // LP labels / semi-supervised
    val lpLabels = sc.textFile(params.inputLabels)
      .map { line =>
        FeatureProcessor.genLabels(line)
      }.filter(_.isDefined)
      .map(_.get)
      .filter(!_._2._1)
    SimpleLogger.info(s"Got labels/semi labels: ${lpLabels.count}")

    // all labels, both true and LP-semi
    val labels = lpLabels
      .fullOuterJoin(rawLabels)
      .map { case (pid, labelsPair) =>
        // When a pid has both a raw label and an LP label, the raw label (b) wins.
        val newPair = labelsPair match {
          case (Some(a), Some(b)) => b
          case (Some(a), None) => a
          case (None, Some(a)) => a
          // The (false, -1) placeholder is removed by the label >= 0 filter that follows.
          case (None, None) => (false, -1)    // weird, won't happen
        }
        (pid, newPair)
      }.filter(_._2._2 >= 0)
      .persist(StorageLevel.MEMORY_AND_DISK)
    SimpleLogger.info(s"Merged labels sets: ${labels.count}")
    labels.take(5).foreach(println)

    val featureVectors = sc.objectFile[(Long, Vector)](params.insPath)
      .persist(StorageLevel.MEMORY_AND_DISK)
    SimpleLogger.info(s"Got unlabeled feature vectors: ${featureVectors.count}, partitions: ${featureVectors.getNumPartitions}")

    // ==========================================================
    // iterate over sub feature sets, cut it to 10 segments
    // ==========================================================
    val featuresSegs = featureVectors.randomSplit(Array.fill(10)(0.1), seed = 11L)
    var predSet: RDD[(Long, Double, Int)] = null
    var mappedLabels: RDD[(Long, (Boolean, Int))] = null
    // broadcast var of models array
    val modelsBroadcast = sc.broadcast(modelsArray)
    for (k <- featuresSegs.indices) {
      SimpleLogger.info(s"Working on segment $k")
      val featuresSeg = featuresSegs(k)
      // right outer join: all feature instances, with labels (true or semi) where present
      val predTmpRDD = labels
        .rightOuterJoin(featuresSeg)
        .cache()
      val predSetSeg = predTmpRDD.map { case (pid, (labelOption, features)) =>
        labelOption match {
          case Some((trueLabel, label)) =>
            if (trueLabel)  // already have true label
              (pid, (label + 1).toDouble, TRUE_LABEL.code)
            else  // semi supervised
              (pid, hybridPredict(modelsBroadcast.value, matGamma, features, label, params) + 1.0, HYB_PRED.code)
          case None =>  // no labels
            (pid, hybridPredict(modelsBroadcast.value, matGamma, features, -1.0, params) + 1.0, LR_PRED.code)
        }
      }
      SimpleLogger.info(s"Got predSetSeg: ${predSetSeg.count}")
      val mappedLabelsSeg = predTmpRDD
        .map{ row => (row._1, row._2._1) }
        .filter(_._2.isDefined)
        .map{ row => (row._1, row._2.get)}
      SimpleLogger.info(s"Got mappedLabelsSeg: ${mappedLabelsSeg.count}")
      if (k == 0) {
        predSet = predSetSeg
        mappedLabels = mappedLabelsSeg
      } else {
        // ++ is a plain union; the lineage grows by one branch per segment and duplicates are
        // kept.
        predSet ++= predSetSeg
        mappedLabels ++= mappedLabelsSeg
      }
    }

    // no features for these instances
    predSet = predSet
      .union(labels.subtract(mappedLabels)
        .map { case (pid, (labelFlag, label)) =>
          if (labelFlag)
            (pid, (label + 1).toDouble, NO_FEATURE_TRUE_LABEL.code)
          else
            (pid, (label + 1).toDouble, NO_FEATURE_SEMI_LABEL.code)
        })
    // persist only marks the RDD. Nothing runs until the caller's count.
    predSet.persist(StorageLevel.MEMORY_AND_DISK)
  }

}
