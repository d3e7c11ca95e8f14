/*
 * Serializable per-edge record holding a weight, a count, a text field and two long totals,
 * rendered as text by toString and toLine.
 */
package algorithm.louvains_clustering

class EdgeData(var weight: Double = 0D, var edge_co: Int = 1, var dis: String = "",
               var amount: Long = 0L, var voucher: Long = 0L) extends Serializable {
  /**
   * Set once at construction from the starting values, e.g. weight 6.0 with edge_co 3 gives 2.0;
   * later changes to either field leave it unchanged.
   */
  var avg_w: Double = weight / edge_co
  var attr: Double = weight

  override def toString: String = "weight:" + weight + ",edge_co:" + edge_co +
    ",avg_w: " + avg_w + ",amount: " + amount + ",voucher: " + voucher

  def toLine: String = {
    s"$weight, $edge_co, $dis, $amount, $voucher"
  }
}
