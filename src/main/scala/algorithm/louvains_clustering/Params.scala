/*
 * Run settings: input, SQL and text graph sources, an output, a line-split pattern, numeric limits
 * and thresholds, and an initialization mode drawn from the Random or Parallel enumeration.
 */
package algorithm.louvains_clustering

import algorithm.louvains_clustering.InitializationMode.InitializationMode

object InitializationMode extends Enumeration {
  type InitializationMode = Value
  val Random, Parallel = Value
}

/**
 * Input and output fields default to null; split defaults to a regex matching runs of whitespace.
 */
case class Params(
             input: String = null,
             inputGraphSql: String = null,
             inputGraphTxt: String = null,
             output: String = null,
             split: String = "\\s+",
             delNum: Int = 0,
             resolution: Double = 1.0,
             minThreshold: Double = 0.01,
             maxIterations: Int = 8,
             maxPasses: Int = 5,
             initializationMode: InitializationMode = InitializationMode.Parallel)
