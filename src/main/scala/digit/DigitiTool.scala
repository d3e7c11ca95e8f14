package digit

import java.math.RoundingMode

/**
  * Number formatting.
  */
object DigitiTool {

  /** d rounded half up to n decimals, e.g. formatNumber(116.40449, 3) is "116.404". */
  def formatNumber(d: Double, n: Int): String =
    new java.math.BigDecimal(d.toString).setScale(n, RoundingMode.HALF_UP).toPlainString
}
