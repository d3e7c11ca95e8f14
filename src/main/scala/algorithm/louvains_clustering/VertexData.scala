package algorithm.louvains_clustering

import scala.collection.mutable

/**
 * toString labels commIndicentWeightSum as Sum_tot, incidentWeightSum as K_i and
 * nodeToCommsWeightSum as K_(i,in), so log readers must map those names back.
 */
class VertexData(var community: Long = 0,   //社区编号
                 var communitySize: Long = 1,
                 var resolution: Double = -1.0,
                 var edgesWeightSum: Double = -1.0,
                 var commIndicentWeightSum: Double = -1.0,   //社区内链接权重和For all i, j belong to C, sum_in := sum A_i,j 这也是图中社区内边权重和 sigma in
                 var incidentWeightSum: Double = -1.0,   //A_i,i + sum_{i != j} A_i,j, commIndicentWeightSum + incidentWeightSum = k_i + A_i,i
                 var nodeToCommsWeightSum:mutable.Map[Long,Double] = mutable.Map(),
                 var weight: Double = 0.0,   //A_i,i
                 var connectedNode: Long = 0,   //connectedNode个数
                 var debugStr: String = "") extends Serializable {
  var degree: Int = 0   // 带权度
  var isShow: Boolean = false

  override def toString(): String = {
  s"community:${community},isShow:${isShow},Sum_tot:${commIndicentWeightSum},K_i:${incidentWeightSum},K_(i,in):${
      nodeToCommsWeightSum.toString()},resolution:${resolution},edgesWeightSum:${edgesWeightSum.toString()}"
  }

  def toCommunity: String = {
    s",community:${community}"
  }

  /**
   * One output row per vertex, e.g. community 7 with sum 2.5 gives "7, 2.5".
   */
  def toLine: String = {
    s"${community}, ${incidentWeightSum.toString()}"
  }

}
