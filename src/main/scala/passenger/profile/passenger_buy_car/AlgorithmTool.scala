/*
 * Hashes strings into Long values with the time33 scheme.
 */
package passenger.profile.passenger_buy_car

class AlgorithmTool {

  /**
   * time33
   */
  def time33(str: String): Long = {
    var result = 0L
    for (i <- 0 to (str.length() - 1)) {
      // The shift plus add multiplies by 33 and then adds the character: "ab" gives 97, then
      // 97*33+98=3299, and large values wrap around silently.
      result += (result << 5) + str.charAt(i)
    }
    result
  }
}
