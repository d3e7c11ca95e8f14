/*
 * Runs the Louvain clustering job on two small weighted edge lists and checks the sorted lines
 * pairing each vertex with its community label.
 */
package algorithm.louvains_clustering

import java.nio.file.{Files, Paths}

import org.apache.spark.SparkContext
import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.JobTest

class LouvainsNetworkClusteringTest {

  @Test
  def twoTrianglesJoinedByOneLightEdgeGiveTwoCommunities(): Unit = {
    val out = "target/test-out/misc/louvain"
    // The job also writes hierarchy, vertex and edge directories beside the output, so all four
    // are cleared before a run.
    JobTest.clean(out, out + "_CommHierarchy", out + "_Vertices", out + "_Edges")
    // Stopping the context in finally lets the next test create its own, even when main throws.
    try LouvainsNetworkClustering.main(Array("--resolution", "1.0", "--minThreshold", "0.01",
      "--inputGraphTxt", "stubs/data/misc/louvain_edges.txt", "--output", out))
    finally SparkContext.getOrCreate().stop()
    assertEquals(List("(1,1)", "(1,2)", "(1,3)", "(4,4)", "(4,5)", "(4,6)"), JobTest.lines(out))
  }

  /** The first round makes {1,2} and {3,4}; later moves weigh the totals of these whole communities, so they stay apart. */
  @Test
  def laterRoundsWeighTheTotalsOfWholeCommunities(): Unit = {
    val out = "target/test-out/misc/louvain_chain"
    JobTest.clean(out, out + "_CommHierarchy", out + "_Vertices", out + "_Edges")
    Files.createDirectories(Paths.get("target/test-out/misc"))
    // Each edge is written as "a,b,weight": 1-2 and 1-3 weigh 5, 2-3 weighs 1, and 3-4 weighs 3.
    Files.write(Paths.get(out + ".txt"), "1,2,5\n1,3,5\n2,3,1\n3,4,3\n".getBytes("UTF-8"))
    try LouvainsNetworkClustering.main(Array("--resolution", "1.0", "--minThreshold", "0.01",
      "--inputGraphTxt", out + ".txt", "--output", out))
    finally SparkContext.getOrCreate().stop()
    assertEquals(List("(1,1)", "(1,2)", "(3,3)", "(3,4)"), JobTest.lines(out))
  }
}
