package distribution.spark

import org.apache.spark.mllib.linalg.Vector

/**
  * Vector arithmetic for the model tools.
  */
class MatrixTool extends Serializable {

  /** The dot product of two vectors of the same size, dense or sparse. */
  def dot(a: Vector, b: Vector): Double = {
    require(a.size == b.size, s"vector sizes differ: ${a.size} and ${b.size}")
    var sum = 0.0
    b.foreachActive((i, v) => sum += a(i) * v)
    sum
  }
}
