package lib.algorithm

import breeze.linalg.DenseVector
import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.JobTest

class LabelPropagationTest {

  @Test
  def spreadsTheTrainLabelsAndStopsWhenNoLabelChanges(): Unit = {
    // Two triangles 1-2-3 and 4-5-6 joined by a weak edge 3-4; node 1 is trained as label 0 and
    // node 6 as label 1. Round 1 changes 3 of 6 labels, round 2 none, so the loop stops after two
    // of the ten rounds it may run.
    val result = JobTest.withSparkContext("LabelPropagationTest") { sc =>
      val edges = sc.parallelize(Seq((1L, 2L, 1.0), (2L, 3L, 1.0), (1L, 3L, 1.0), (4L, 5L, 1.0), (5L, 6L, 1.0),
        (4L, 6L, 1.0), (3L, 4L, 0.5)).flatMap { case (a, b, w) => Seq((a, (b, w)), (b, (a, w))) })
      val origin = DenseVector(0.5, 0.5)
      val train = Seq((1L, DenseVector(1.0, 0.0)), (6L, DenseVector(0.0, 1.0)))
      val labels = sc.parallelize(train ++ (2L to 5L).map(id => (id, origin)))
      LabelPropagation.init(10, 0.1, origin)
      LabelPropagation.modelTrain(sc, edges, labels, sc.parallelize(train),
        sc.parallelize(Seq((3L, DenseVector(1.0, 0.0)), (4L, DenseVector(0.0, 1.0)))))
        .collect().map { case (id, label) => (id, label.toArray.toList) }.toMap
    }
    val expected = Map(1L -> List(1.0, 0.0), 2L -> List(0.85, 0.15), 3L -> List(0.76, 0.24),
      4L -> List(0.24, 0.76), 5L -> List(0.15, 0.85), 6L -> List(0.0, 1.0))
    assertEquals(expected.keySet, result.keySet)
    for ((id, label) <- expected; (value, got) <- label.zip(result(id))) assertEquals(value, got, 1e-9)
  }
}
