package algorithm.louvains_clustering

import org.apache.spark.SparkContext
import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.JobTest

class LouvainsNetworkClusteringTest {

  @Test
  def twoTrianglesJoinedByOneLightEdgeGiveTwoCommunities(): Unit = {
    val out = "target/test-out/misc/louvain"
    JobTest.clean(out, out + "_CommHierarchy", out + "_Vertices", out + "_Edges")
    try LouvainsNetworkClustering.main(Array("--resolution", "1.0", "--minThreshold", "0.01",
      "--inputGraphTxt", "stubs/data/misc/louvain_edges.txt", "--output", out))
    finally SparkContext.getOrCreate().stop()
    assertEquals(List("(1,1)", "(1,2)", "(1,3)", "(4,4)", "(4,5)", "(4,6)"), JobTest.lines(out))
  }
}
