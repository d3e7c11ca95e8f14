package grid_clustering

/**
  * A GPS point: x is the longitude, y the latitude.
  */
class Point extends Serializable {
  private var x: Float = 0f
  private var y: Float = 0f

  def getX: Float = x

  def setX(x: Float): Unit = this.x = x

  def getY: Float = y

  def setY(y: Float): Unit = this.y = y
}
