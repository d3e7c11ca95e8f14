package lbs.geodecoder.homecompanyresidence

/**
 * 离线计算常驻地、家、单位位置数据
 *
 */
case class Config(
                   needCoordinatePath: String = null,
                   geoDecoderInfoPath: String = null,
                   outputPath: String = null
                 )
