/*
 * Groups points by density peaks: rho accumulates kernel-weighted pair densities, then points
 * sorted by descending rho are scanned. Each point's delta becomes its distance to the nearest
 * denser point, and a delta above distanceThreshold starts a new cluster centred on that point.
 */
package passenger.profile.stable.address

import scala.collection.mutable.ArrayBuffer

// rho: local density, delta: distance to the nearest point of higher density
case class Point[T](data: T, var rho: Double = 0.0, var delta: Double = 0.0)

case class Cluster[T](center: Point[T], points: Array[Point[T]])

class DensityPeakCluster[T](dc: Double, pointData: Array[Point[T]], distanceFun: (Point[T], Point[T]) => Double, distanceThreshold: Double) {
  /**
   * Pairs farther apart than this get zero Gaussian weight.
   */
  val GaussianKernelThresholdDistance = 4 * dc

  def run() = {
    caculateRho()
    clusterGroup()
  }

  /**
   * Calling caculateRho() runs the Gaussian density pass.
   */
  def caculateRho = caculateRhoWithKernel(gaussianKernel) _

  // Accumulates the kernel-weighted density of every pair of points into both points' rho
  def caculateRhoWithKernel(kernelFun: (Double, Double) => Double)() = {
    // Each pair is visited once and credited to both points; rho is added to, not reset.
    for (i <- 0 to pointData.length - 1) {
      for (j <- i + 1 to pointData.length - 1) {
        val distance = distanceFun(pointData(i), pointData(j))
        val rho = kernelFun(distance, dc)
        pointData(i).rho = pointData(i).rho + rho
        pointData(j).rho = pointData(j).rho + rho
      }
    }
  }

  def cutoffKernel(distance: Double, cutoffDistance: Double) = {
    if (distance < cutoffDistance) 1.0 else 0.0
  }

  def gaussianKernel(distane: Double, cutoffDiscance: Double) = {
    if (distane > GaussianKernelThresholdDistance)
      0.0
    else
      // With dc = 2 and distance 2, the weight is exp(-1) ≈ 0.37.
      math.exp(-(distane / cutoffDiscance) * (distane / cutoffDiscance))
  }

  // Walks the points by descending density; a point far enough from every denser point starts a new cluster
  private def clusterGroup(): Array[Cluster[T]] = {
    // Index 0 is read unconditionally, so at least one point is needed.
    val pointDataSorted = pointData.sortWith(_.rho > _.rho)
    val clusters = new ArrayBuffer[Cluster[T]]()

    var center = pointDataSorted(0)
    var points = new ArrayBuffer[Point[T]]
    points.append(pointDataSorted(0))
    for (i <- 1 to pointDataSorted.length - 1) {
      var minIndex = 0
      var minDistance = Double.MaxValue
      for (j <- 0 to i - 1) {
        val distance = distanceFun(pointDataSorted(i), pointDataSorted(j))
        if (distance < minDistance) {
          minIndex = j
          minDistance = distance
        }
      }
      pointDataSorted(i).delta = minDistance
      // Later points join whichever cluster is open, not their nearest denser point's cluster.
      if (minDistance > distanceThreshold) {
        clusters.append(Cluster(center, points.toArray))
        center = pointDataSorted(i)
        points = new ArrayBuffer[Point[T]]
      }
      points.append(pointDataSorted(i))
    }
    // Closes the last open cluster.
    clusters.append(Cluster(center, points.toArray))
    clusters.toArray
  }

}
