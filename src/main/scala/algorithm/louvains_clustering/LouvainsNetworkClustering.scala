/*
 * Clusters a weighted graph by modularity on Spark GraphX, using the Louvain method. The class
 * constructor loads edges from Hive SQL rows or comma-separated text into a cached graph.
 * updateGraph fills each VertexData with its incident weight K_i, its community total and its
 * weight towards each neighbouring community. runOnePass repeatedly lets vertices move towards the
 * best neighbour, merges those moves with connected components and refreshes the sums.
 * runAlgorithm then collapses communities into vertices and starts again, recording each original
 * node's chain of community ids in nodeCommMap before writing the results.
 */
package algorithm.louvains_clustering

import java.text.SimpleDateFormat
import java.util.Date

import breeze.linalg.DenseVector
import log.SimpleLogger
import org.apache.log4j.{Level, Logger}
import org.apache.spark.graphx._
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.{SparkConf, SparkContext}

import scala.util.{Failure, Success, Try}

/**
  * An implementation of Louvain community detection algorithm in Scala that runs on the Apache Spark distributed data processing runtime.
  */
object LouvainsNetworkClustering extends Serializable {

  /**
   * Shared formatter for the log timestamps built on the driver by runAlgorithm and eta.
   */
  val tFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")

  val verticesStr = "Vertices"
  val edgesStr = "Edges"
  val commHierarchyStr = "CommHierarchy"

  /**
   * Integer division drops the milliseconds, and hours or minutes are printed only when non-zero.
   * For 3725 s: hours=1, remainder 125, minutes=2, remainder 5, so the result is "1 hours 2
   * minutes 5 seconds".
   */
  def pass_time(start_time: Date, end_time: Date): String = {
    var ret: String = ""
    var seconds: Long = (end_time.getTime - start_time.getTime) / 1000
    var hours: Long = seconds / 3600
    if (hours > 0) {
      ret += hours + " hours "
      seconds = seconds % 3600
    }
    var minutes: Long = seconds / 60
    if (minutes > 0) {
      ret += minutes + " minutes "
      seconds = seconds % 60
    }
    ret += seconds + " seconds"
    return ret
  }

  /**
   * Gives the current timestamp, the time elapsed since start_time and the time elapsed since
   * last_time, all formatted by pass_time.
   */
  def eta(start_time: Date, last_time: Date) = {
    val now_time = new Date()
    tFormat.format(now_time) + "; total: " + pass_time(start_time, now_time) + "; mid: " + pass_time(last_time, now_time)
  }

  /**
    * Construct an edge from a hive query result row
    **/
  def constructEdge(line: Row) = {
    // Columns 0–2 are read as strings. A non-string or non-numeric value throws here, and
    // loadEdgesFromHive catches that and drops the row.
    val edgeAttr = new EdgeData(line.getString(2).toDouble)
    Edge(line.getString(0).toLong, line.getString(1).toLong, edgeAttr)
  }

  /**
   * Expects "src,dst,weight", for example "1,2,0.5" gives Edge(1, 2, EdgeData(0.5)). Extra fields
   * are ignored, and a malformed line throws and fails the text load.
   */
  def constructEdge(line: String): Edge[EdgeData] = {
    val splits = line.split(",")
    val edgeAttr = new EdgeData(splits(2).toDouble)
    Edge(splits(0).toLong, splits(1).toLong, edgeAttr)
  }

  /**
    * Compute the weighted sum of edges for each vertex
    **/
  def computeNodeIncidentSum(graph: Graph[VertexData, EdgeData]): VertexRDD[Double] = {
    // Each edge weight is added at both endpoints, so a self-loop counts twice at its vertex and
    // the K_i values sum to twice the total edge weight.
    graph.aggregateMessages[Double](
      ctx => { // map function
        val weightSum = ctx.attr.attr
        ctx.sendToDst(weightSum)
        ctx.sendToSrc(weightSum)
      },
      (m1, m2) => m1 + m2 // reduce function
    )
  }

  /**
   * Used on the first build of each level. The argument order matches the other overload, so every
   * vertex starts in a community named by its own id, with size 1 and with its community total
   * equal to its own K_i.
   */
  def updateNodeIncidentSum(graph: Graph[VertexData, EdgeData], kiVals: VertexRDD[Double],
                            resolution: Double, edgeWeightsSum: Double): Graph[VertexData, EdgeData] = {
    graph.joinVertices(kiVals)((vid, vdata, optValue) => new VertexData(
      vid, 1L, resolution, edgeWeightsSum, optValue, optValue)
    ).cache()
  }

  /**
   * Replaces the incident sum and sets the community total to the sum of the K_i's of the vertex's
   * community; community and size are kept.
   */
  def updateNodeIncidentSum(graph: Graph[VertexData, EdgeData], kiVals: VertexRDD[Double]): Graph[VertexData, EdgeData] = {
    // The totals are collected to the driver as a map and captured in the closure. They are built
    // from the vertices' current incidentWeightSum, before the new K_i values are joined in.
    val commTotals = computeCommIncidentSum(graph)
    graph.joinVertices(kiVals)(
      (vid, vdata, optValue) => new VertexData(
        vdata.community, vdata.communitySize,
        vdata.resolution, vdata.edgesWeightSum, commTotals(vdata.community), optValue
      )
    )
  }

  /**
    * Compute the weighted sum of edges from each node to nodes in different communities
    **/
  def computeNodeCommIncidentSum(graph: Graph[VertexData, EdgeData]): VertexRDD[scala.collection.mutable.Map[Long, Double]] = {
    // Each endpoint receives a one-entry map of the other endpoint's community to the edge weight.
    // The reduce merges maps by adding the values of shared keys, e.g. {5→1.0} and {5→2.0, 7→1.0}
    // give {5→3.0, 7→1.0}.
    graph.aggregateMessages[scala.collection.mutable.Map[Long, Double]](
      ctx => { // map function
        val weightSum = ctx.attr.attr
        ctx.sendToDst(scala.collection.mutable.Map(ctx.srcAttr.community -> weightSum))
        ctx.sendToSrc(scala.collection.mutable.Map(ctx.dstAttr.community -> weightSum))
      },
      (m1, m2) => m1 ++ m2.map { case (k, v) => k -> (v + m1.getOrElse(k, 0.0)) } // reduce function
    )
  }

  /**
   * Only the per-community weight map changes. Every other field is copied over, so the K_i values
   * must already be current.
   */
  def updateNodeCommIncidentSum(graph: Graph[VertexData, EdgeData], kiInVals: VertexRDD[scala.collection.mutable.Map[Long, Double]]
                               ): Graph[VertexData, EdgeData] = {
    graph.joinVertices(kiInVals)(
      (id, vdata, optValue) => new VertexData(
        vdata.community, vdata.communitySize,
        vdata.resolution, vdata.edgesWeightSum, vdata.commIndicentWeightSum, vdata.incidentWeightSum, optValue)
    )
  }

  /**
   * This is the plain sum over all edges, each counted once. reduce throws on an empty edge set,
   * and the assert rejects a total that is zero or negative.
   */
  def computeEdgeWeightsSum(graph: Graph[VertexData, EdgeData]): Double = {
    val edgeWeightsSum = graph.edges.map(edge => edge.attr.attr).reduce(_ + _)
    assert(edgeWeightsSum > 0, s"error: edgeWeightsSum=$edgeWeightsSum, should >0!!!")
    edgeWeightsSum
  }

  /**
    * Fast computation of the edge-community connections
    *
    * This is the method that should be called to update a graph (the community sums and k_i_in after a move is made
    *
    **/
  def updateGraph(graph: Graph[VertexData, EdgeData], initialize: Boolean = false, resolution: Double = 0.0, edgeWeightsSum: Double = 0.0) = {
    // Without initialize, the resolution and weight total already held by the vertices are kept,
    // and communities are not reset.
    if (initialize) require(resolution > 0.0 && edgeWeightsSum > 0.0)

    val kiVals = computeNodeIncidentSum(graph)
    var newGraph = if (initialize) {
      updateNodeIncidentSum(graph, kiVals, resolution, edgeWeightsSum)
    } else {
      updateNodeIncidentSum(graph, kiVals)
    }
    SimpleLogger.info("Computed K_i's")

    // This step must follow the K_i join, because it reads communities from newGraph and its input
    // feeds updateNodeCommIncidentSum.
    val kiInVals = computeNodeCommIncidentSum(newGraph)
    newGraph = updateNodeCommIncidentSum(newGraph, kiInVals)
    SimpleLogger.info("Computed K_i,in's")

    SimpleLogger.info("Edges:")
    newGraph.edges.take(10).foreach(row => { SimpleLogger.info(row.toString) })
    SimpleLogger.info("Vertices:")
    newGraph.vertices.take(10).foreach(row => { SimpleLogger.info(row.toString) })

    newGraph
  }

  /**
    * @return a map of communityId to sum of incident weights for that community
    **/
  def computeCommIncidentSum(graph: Graph[VertexData, EdgeData]): scala.collection.Map[Long, Double] = {
    // Sums the K_i of all members of each community, giving the sigmaTot read by computeDeltaQ.
    graph.vertices.mapValues(
      vdata => (vdata.community, vdata.incidentWeightSum)
    ).values.reduceByKey(_ + _).collectAsMap()
  }

  /**
    * @return a map of communityId to sum of within-comm edge weights
    **/
  def computeCommInsideSum(graph: Graph[VertexData, EdgeData]): RDD[(Long, Double)] = {
    // Only edges whose endpoints share a community contribute, and each is sent once, to its
    // source. Every message a vertex gets carries its own community, so keeping m1's key is
    // consistent. The second reduce then totals the values per community.
    graph.aggregateMessages[(Long, Double)](
      ctx => { // map function
        val weight = ctx.attr.attr
        if (ctx.srcAttr.community == ctx.dstAttr.community)
          ctx.sendToSrc(ctx.dstAttr.community, weight) // towards reduce
      },
      (m1, m2) => (m1._1, m1._2 + m2._2) // reduce function
    ).values.reduceByKey(_ + _)
  }

  /**
    * Returns the change in modularity that would result from a vertex moving to a specified community.
    *
    * Does not change state of the vertex data.
    */
  def computeDeltaQ(ctx: EdgeContext[VertexData, EdgeData, (Long, Double, Long, Double)]) = {
    // Proposes, for each endpoint, a move into the other endpoint's community. A message is
    // (target community, deltaQ, neighbour vertex id, edge weight) and is sent only when deltaQ is
    // positive. A missing map entry throws, because the map should list every neighbour's
    // community.
    var deltaQ = 0.0
    if (ctx.srcAttr.community != ctx.dstAttr.community) {
      // For source vertex
      val kiIn_C = ctx.srcAttr.nodeToCommsWeightSum.getOrElse(ctx.srcAttr.community, 0.0)
      val kiIn_D = ctx.srcAttr.nodeToCommsWeightSum.get(ctx.dstAttr.community) match {
        case Some(x) => x
        case None => {
          SimpleLogger.info("ctx.srcAttr.connectedCommunitiesWeightSum.get(ctx.srcAttr.community) was None")
          SimpleLogger.info(s"ctx.srcAttr.community = ${ctx.srcAttr.community}")
          SimpleLogger.info(ctx.srcAttr.toString)
          throw new Exception("ctx.srcAttr.connectedCommunitiesWeightSum.get(ctx.srcAttr.community) was None")
        }
      }
      val sigmaTot_C = ctx.srcAttr.commIndicentWeightSum
      val sigmaTot_D = ctx.dstAttr.commIndicentWeightSum
      val ki = ctx.srcAttr.incidentWeightSum
      val twoM = ctx.srcAttr.edgesWeightSum
      // Worked example: with kiIn_D=3, kiIn_C=1, twoM=10, ki=4, sigmaTot_D=6 and sigmaTot_C=4, we
      // get 0.2 − 4·6/100/2 = 0.2 − 0.12 = 0.08, so a proposal is sent to the source.
      deltaQ = ((kiIn_D - kiIn_C) / twoM) - (ki * (sigmaTot_D - sigmaTot_C + ki) / (twoM * twoM) / 2)

      if (deltaQ > 0) {
        ctx.sendToSrc(ctx.dstAttr.community, deltaQ, ctx.dstId, ctx.attr.attr)
      }

      // dst vertex data change
      // For destination vertex
      val kjInOption_C = ctx.dstAttr.nodeToCommsWeightSum.get(ctx.srcAttr.community)
      // Mirror of the source case, with C and D swapped so the destination weighs a move into the
      // source's community.
      val kjIn_D = ctx.dstAttr.nodeToCommsWeightSum.getOrElse(ctx.dstAttr.community, 0.0)
      val kjIn_C = kjInOption_C match {
        case Some(x) => x
        case None => {
          SimpleLogger.info("ctx.dstAttr.connectedCommunitiesWeightSum.get(ctx.srcAttr.community) was None")
          SimpleLogger.info(s"ctx.srcAttr.community = ${ctx.srcAttr.community}")
          SimpleLogger.info(ctx.dstAttr.toString)
          throw new Exception("ctx.dstAttr.connectedCommunitiesWeightSum.get(ctx.srcAttr.community) was None")
        }
      }
      val sigmaTot_C_ = ctx.srcAttr.commIndicentWeightSum
      val sigmaTot_D_ = ctx.dstAttr.commIndicentWeightSum
      val kj = ctx.dstAttr.incidentWeightSum
      val twoM_ = ctx.dstAttr.edgesWeightSum
      deltaQ = ((kjIn_C - kjIn_D) / twoM_) - (kj * (sigmaTot_C_ - sigmaTot_D_ + kj) / (twoM_ * twoM_) / 2)

      if (deltaQ > 0) {
        ctx.sendToDst(ctx.srcAttr.community, deltaQ, ctx.srcId, ctx.attr.attr)
      }
    }
  }

  def collapseNodesInComm(graph: Graph[VertexData, EdgeData], newIdComm: VertexRDD[Long], defaultV: VertexData) = {
    // collapse nodes in comm, and update graph
    // 1. map edges to new communities
    var newGraph = graph

    // Keys each edge by its source so the first join can look up the source's community.
    var edgeRdd = newGraph.edges.map(edge => (
      edge.srcId, (edge.dstId, edge.attr.attr)
    )).cache()

    // Two left joins map each endpoint to its community, with a missing entry becoming 0. Weights
    // are then summed per ordered pair. For example, edges (1,2,1.0) and (2,3,2.0) with 1,2 in
    // community 1 and 3 in community 3 give (1,1,1.0) and (1,3,2.0). Edges inside a community
    // become self-loops, and the total weight is unchanged.
    var commEdgeRdd = edgeRdd.leftOuterJoin(newIdComm)
      .map { case (srcId, ((dstId, weight), srcComm)) => (dstId, (srcComm.getOrElse(0L), weight)) }
      .leftOuterJoin(newIdComm)
      .map { case (dstId, ((srcComm, weight), dstComm)) => ((srcComm, dstComm.getOrElse(0L)), weight) }
      .reduceByKey(_ + _)
    var commEdges = commEdgeRdd.map { case ((srcComm, dstComm), weight) =>
      val edgeAttr: EdgeData = new EdgeData(weight)
      Edge(srcComm, dstComm, edgeAttr)
    }
    // Vertex ids of the collapsed graph are the community ids, which lets runAlgorithm join
    // nodeCommMap on them in the next pass.
    newGraph = Graph.fromEdges[VertexData, EdgeData](commEdges, defaultV).cache()
    newGraph
  }

  /**
   * Building the class instance loads the input graph at once, before runAlgorithm starts.
   */
  def run(params: Params) {
    SimpleLogger.info(params.toString)
    val conf = new SparkConf().setAppName("Louvains Network Clustering")
    val sc = new SparkContext(conf)
    Logger.getRootLogger.setLevel(Level.WARN)

    val louvainsAlg = new LouvainsNetworkClustering(sc, params)
    louvainsAlg.runAlgorithm()
  }

  def main(args: Array[String]) {
    val defaultParams = new Params()

    // resolution, minThreshold and output are required, and the other options fall back to the
    // defaults in Params.
    val parser = new scopt.OptionParser[Params]("Louvains") {

      head("Louvains modularity-based network clustering algorithm")

      opt[Double]("resolution") required() text (s"number of clusters, required") action {
        (x, c) => c.copy(resolution = x)
      }
      opt[Double]("minThreshold") required() text (s"min threshold on changeRate, required") action {
        (x, c) => c.copy(minThreshold = x)
      }
      opt[Int]("maxIterations") text (s"max number of iterations, default; ${defaultParams.maxIterations}") action {
        (x, c) => c.copy(maxIterations = x)
      }
      opt[String]("inputGraphSql") text ("Hive SQL statement for the input graph") action {
        (x, c) => c.copy(inputGraphSql = x)
      }
      opt[String]("inputGraphTxt") text ("Path to the text file for the input graph") action {
        (x, c) => c.copy(inputGraphTxt = x)
      }
      opt[Int]("delNum") text (s"delete last column for SQL(year,month,day)  for example: 3 default is  : ${defaultParams.delNum}") action {
        (x, c) => c.copy(delNum = x)
      }
      opt[String]("input") text ("input paths to dataSet") action {
        (x, c) => c.copy(input = x)
      }
      opt[String]("output") text ("path to output clustering results") required() action {
        (x, c) => c.copy(output = x)
      }
    }

    // parse gives None on bad or missing arguments, and the process then exits with status 1.
    parser.parse(args, defaultParams).map { params =>
      SimpleLogger.info(s"params.resolution= ${params.resolution}")
      run(params)
    } getOrElse {
      sys.exit(1)
    }

  }
}

class LouvainsNetworkClustering(sc: SparkContext,
                                params: Params
                               ) extends Serializable {

  /**
   * The text file is used whenever inputGraphTxt is set; otherwise the edges come from the Hive
   * SQL.
   */
  var edges: RDD[Edge[EdgeData]] = null
  if (params.inputGraphTxt == null) {
    edges = loadEdgesFromHive()
  } else {
    edges = loadEdgesFromText(params.inputGraphTxt)
  }

  // create graph
  val defaultV = new VertexData()
  /**
   * Vertices are created only from edge endpoints, so every vertex has at least one edge and
   * receives messages in updateGraph.
   */
  var graph: Graph[VertexData, EdgeData] = Graph.fromEdges[VertexData, EdgeData](
    edges, defaultV).cache()
  SimpleLogger.info("Finished constructing graph")

  /**
   * Both stay null until runAlgorithm sets them, and resetGraph returns them to null.
   */
  var nodeCommMap: RDD[(VertexId, Array[Long])] = null
  var newGraph: Graph[VertexData, EdgeData] = null

  /**
   * The assert stops construction when neither a text path nor SQL is given.
   */
  private def loadEdgesFromHive(): RDD[Edge[EdgeData]] = {
    assert(params.inputGraphSql != null, "Null input graph SQL statement is not supported!")
    val hiveContext = new HiveContext(sc)

    SimpleLogger.info("Get data by sql")
    SimpleLogger.info("sql: " + params.inputGraphSql)

    val inputGraphDF = hiveContext.sql(params.inputGraphSql).cache()
    inputGraphDF.schema.printTreeString()

    // Rows that fail to convert are dropped silently rather than failing the job.
    inputGraphDF.map(row => {
      Try(LouvainsNetworkClustering.constructEdge(row)) match {
        case Success(info) => Some(info)
        case Failure(ex: Throwable) =>
          None
      }
    }).filter(_.isDefined).map(_.get)
  }

  /**
   * Unlike the Hive loader, no conversion errors are caught here.
   */
  private def loadEdgesFromText(fileName: String): RDD[Edge[EdgeData]] = {
    sc.textFile(fileName).map(line => LouvainsNetworkClustering.constructEdge(line))
  }

  /**
   * Reloads the input and clears the results of runAlgorithm, so it can run again on a fresh
   * graph.
   */
  def resetGraph() {
    // create graph
    if (params.inputGraphTxt == null) {
      edges = loadEdgesFromHive()
    } else {
      edges = loadEdgesFromText(params.inputGraphTxt)
    }

    graph = Graph.fromEdges[VertexData, EdgeData](
      edges, defaultV).cache()
    nodeCommMap = null
    newGraph = null
  }

  /**
    * One pass of Louvains algorithm
    *
    * @param graph : graph following format of VertexData & EdgeData
    * @return newGraph : new graph after one pass
    *
    **/
  private def runOnePass(graph: Graph[VertexData, EdgeData]) = {
    var newGraph = graph
    var i = 0
    var changeRate = 1.0
    val minThreshold = params.minThreshold
    val maxIterations = params.maxIterations
    do {
      SimpleLogger.info(s"---Iter $i:")

      // For each vertex, keeps the proposal with the largest deltaQ, and on a tie the one from the
      // larger neighbour vertex id. Vertices with no positive proposal get no entry.
      val idCommunity = newGraph.aggregateMessages[(Long, Double, Long, Double)](
        ctx => { // map function
          LouvainsNetworkClustering.computeDeltaQ(ctx)
        },
        (a, b) => { // reduce function
          if (a._2 > b._2) {
            a
          } else if (a._2 < b._2) {
            b
          } else {
            if (a._3 > b._3) {
              a
            } else {
              b
            }
          }
        }
      ).cache()
      SimpleLogger.info("---Finished computing delta_Q for all vertices")
      SimpleLogger.info(s"idCommunity: ${idCommunity.count()}")
      idCommunity.take(10).foreach(row => {
        SimpleLogger.info(row.toString)
      })

      SimpleLogger.info("newGraph:")
      newGraph.edges.take(10).foreach(row => {
        SimpleLogger.info(row.toString)
      })
      newGraph.vertices.take(10).foreach(row => {
        SimpleLogger.info(row.toString)
      })

      val origIdComm = newGraph.vertices.mapValues(
        vdata => vdata.community
      )
      // Each vertex points at its chosen neighbour's vertex id. The right outer join keeps
      // vertices without a proposal, and those point at their current community instead.
      val rawIdComm = idCommunity.map({ case (vid, (commId, dQ, dstVertexId, wgt)) => {
        (vid, dstVertexId)
      }
      }).rightOuterJoin(origIdComm)
        .map { case (vid, (dstVertexId, dstCommId)) =>
          dstVertexId match {
            case Some(value) => (vid, value)
            case None => (vid, dstCommId)
          }
        }.cache()

      // Create a graph from rawIdComm
      val rawG = Graph.fromEdgeTuples(rawIdComm, 1)
      val connetedComponents = rawG.connectedComponents().vertices.cache()
      SimpleLogger.info(s"connecteComponents: ${connetedComponents.count()}")
      connetedComponents.take(10).foreach(entry => {
        SimpleLogger.info(entry.toString)
      })

      // The inner join keeps only the vertices of newGraph and drops any extra vertices that
      // fromEdgeTuples created for pointer targets.
      val newIdCommunity = rawIdComm.join(connetedComponents).map({ case (vid, (oldComm, newCommunity)) =>
        (vid, newCommunity)
      })

      SimpleLogger.info("newIdCommunity:")
      newIdCommunity.take(10).foreach(row => {
        SimpleLogger.info(row.toString)
      })

      // update vertex property
      var numChangeVertices = sc.accumulator(0L)
      // vdata is changed in place, and the accumulator counts every vertex whose community label
      // changed.
      newGraph = newGraph.joinVertices(newIdCommunity
      )((vid, vdata, newComm) => {
        if (vdata.community != newComm) {
          vdata.community = newComm
          numChangeVertices += 1
          vdata
        } else {
          vdata
        }
      }).cache()
      // These counts force the join to run, so the accumulator holds this iteration's total before
      // it is read below.
      SimpleLogger.info(s"newGraph: ${newGraph.edges.count()}, ${newGraph.vertices.count()}")

      // The sums are recomputed only when some vertex moved; otherwise the existing values still
      // hold.
      if (numChangeVertices.value > 0) {
        // Update the K_i's and K_i,in's
        newGraph = LouvainsNetworkClustering.updateGraph(newGraph)
      }

      i += 1
      SimpleLogger.info(s"---${numChangeVertices.value} nodes changed comm membership")
      SimpleLogger.info("---------------------------------------------------------------------------------------------")

      // The divisor is the vertex count of the graph the pass started with. For example, 30 moves
      // among 1000 vertices gives 0.03, which ends the loop when minThreshold is 0.05.
      changeRate = numChangeVertices.value.toDouble / graph.numVertices
    } while (changeRate > minThreshold && i < maxIterations)

    newGraph
  }

  /**
    * Run Louvains algorithm
    **/
  def runAlgorithm() {

    var start_time = new Date()
    var last_time = start_time
    SimpleLogger.info("start_time: " + LouvainsNetworkClustering.tFormat.format(start_time))
    SimpleLogger.info(LouvainsNetworkClustering.tFormat.format(start_time))

    val resolution = params.resolution
    SimpleLogger.info(s"resolution = $resolution")
    assert(resolution > 0, s"error: resolution=$resolution, should >0!!!")

    val minThreshold = params.minThreshold
    val maxIterations = params.maxIterations
    val maxPasses = params.maxPasses
    SimpleLogger.info(s"minThreshold = $minThreshold; maxIterations = $maxIterations; maxPasses = $maxPasses")

    // Computed once from the input graph and reused at every level. Collapsing only sums weights,
    // so the total stays the same.
    val edgeWeightsSum = LouvainsNetworkClustering.computeEdgeWeightsSum(graph)

    SimpleLogger.info(s"graph.numVertices: ${graph.numVertices}")
    SimpleLogger.info(s"graph.numEdges: ${graph.numEdges}")
    SimpleLogger.info(s"graph.edges.weight.sum: $edgeWeightsSum")

    newGraph = LouvainsNetworkClustering.updateGraph(graph, initialize = true, resolution, edgeWeightsSum).cache()
    // After initialization each community id is the vertex's own id, so element 0 of each array is
    // the original node id.
    nodeCommMap = newGraph.vertices.map({ case (vid, vdata) => (vid, Array(vdata.community)) }).cache()
    SimpleLogger.info(s"nodeCommMap: ${nodeCommMap.count()}")
    nodeCommMap.take(10).foreach(entry => {
      SimpleLogger.info(s"newCommId: ${entry._1}, commsArray: ${DenseVector(entry._2)}")
    })
    SimpleLogger.info("Graph initialization completed. " +
      s" Graph size: ${newGraph.numVertices}, ${newGraph.numEdges}")

    SimpleLogger.info("===============================================================================================")

    var numPasses = 0
    var numNodesChange = sc.accumulator(0)
    do {
      SimpleLogger.info("Pass " + numPasses + ":")

      // Updates the class field newGraph with the communities found in this pass.
      newGraph = runOnePass(newGraph)
      SimpleLogger.info(s"Graph after one pass: nodeCommMap.count()=${nodeCommMap.count()}, newGraph.numVertices=${newGraph.numVertices}")

      // update nodeCommMap
      // nodeCommMap: RDD[VertexId, Array[VertexId]], node to communities hierarchy relations
      val newIdComm = newGraph.vertices.mapValues(
        vdata => vdata.community
      ).cache()

      // Count the number of changes
      numNodesChange.setValue(0)
      // After initialization every vertex starts in a community named by its own id, so a vertex
      // whose community differs from its id was merged in this pass. This count controls the outer
      // loop.
      newIdComm.foreach(idComm => {
        // idComm: (VertexId, VertexId)
        if (idComm._1 != idComm._2) {
          numNodesChange += 1
        }
      })
      SimpleLogger.info(s"Num nodes changed after a pass: ${numNodesChange.value}")

      // Keys are the current level's vertex ids, so every original node whose chain ends at that
      // vertex picks up its new community. The entry is re-keyed by that community so it matches
      // the collapsed graph built next.
      nodeCommMap = nodeCommMap.join(newIdComm
      ).map({ case (vid, element) => {
        val (commsArray, newCommId) = element
        (newCommId, commsArray ++ Array(newCommId))
      }
      })

      SimpleLogger.info(s"nodeCommMap: ${nodeCommMap.count()}")
      nodeCommMap.take(10).foreach(entry => {
        SimpleLogger.info(s"newCommId: ${entry._1}, commsArray: ${DenseVector(entry._2)}")
      })

      SimpleLogger.info(s"Collapsing nodes to comms")
      // Collapsing must happen after nodeCommMap is updated, because it replaces newGraph's
      // vertices with one vertex per community.
      newGraph = LouvainsNetworkClustering.collapseNodesInComm(newGraph, newIdComm, defaultV)
      // Initialization puts each collapsed vertex in its own community and recomputes K_i, using
      // the same resolution and original weight total.
      newGraph = LouvainsNetworkClustering.updateGraph(newGraph, initialize = true, resolution, edgeWeightsSum).cache()
      SimpleLogger.info(s"graph.numVertices: ${newGraph.numVertices}")
      SimpleLogger.info(s"graph.numEdges: ${newGraph.numEdges}")
      SimpleLogger.info(s"graph.edges.weight.sum: $edgeWeightsSum")

      SimpleLogger.info("=============================================================================================")
      numPasses += 1
    } while (numPasses < maxPasses && numNodesChange.value > 0)

    /** ***********************
      * Save results
      * ************************/
    nodeCommMap.coalesce(500).saveAsObjectFile(s"${params.output}_${LouvainsNetworkClustering.commHierarchyStr}")
    // Output paths are the output path with a suffix. coalesce(500) caps the number of partitions,
    // and so of files, in each save.
    newGraph.vertices.coalesce(500).saveAsObjectFile(s"${params.output}_${LouvainsNetworkClustering.verticesStr}")
    newGraph.edges.coalesce(500).saveAsObjectFile(s"${params.output}_${LouvainsNetworkClustering.edgesStr}")
    SimpleLogger.info(s"Saved node comm map to ${params.output}_${LouvainsNetworkClustering.commHierarchyStr}")

    // Pairs each node's last community id, the final community, with the first, the original node
    // id. The text output holds these pairs.
    var clustersRdd = nodeCommMap.map({ case (nodeId, commIdsArray) => {
      var arrayLen = commIdsArray.length
      (commIdsArray(arrayLen - 1), commIdsArray(0))
    }
    }).cache()
    clustersRdd.coalesce(500).saveAsTextFile(params.output)

    SimpleLogger.info("================================= Communities Statistics ======================================")
    // Community sizes are counted in original nodes, not in collapsed vertices.
    var clusterSizes = clustersRdd.map(row => {
      (row._1, 1)
    }).reduceByKey(_ + _).cache()
    var numClusters = clusterSizes.count()
    SimpleLogger.info(s"Number of communities in the final pass = $numClusters")
    SimpleLogger.info("The largest communities are:")
    clusterSizes.sortBy(_._2, ascending = false).take(10).foreach(entry => SimpleLogger.info(entry.toString))

    // In the last collapsed and re-initialized graph, each vertex is its own community, so only
    // the self-loops made from internal edges are counted here.
    var commInWeights = LouvainsNetworkClustering.computeCommInsideSum(newGraph).cache()
    SimpleLogger.info(s"Got within-cluster weights: ${commInWeights.count()}")
    commInWeights.take(10).foreach(entry => SimpleLogger.info(entry.toString))

    // The right outer join keeps communities that have no internal edge, with a weight of 0.0. The
    // fourth field is the internal weight per original node, for example 12.0 over 4 nodes gives
    // 3.0.
    var commInAvgWeights = commInWeights.rightOuterJoin(clusterSizes
    ).map({ case (commId, (commTtlWt_, commSize)) => {
      val commTtlWt = commTtlWt_ match {
        case Some(ttlWeight) => ttlWeight
        case None => 0.0
      }
      (commId, commTtlWt, commSize, commTtlWt / commSize)
    }
    })
    SimpleLogger.info("The strongest communities are:")
    commInAvgWeights.sortBy(_._4, ascending = false).take(10).foreach(entry => SimpleLogger.info(entry.toString))
  }

}
