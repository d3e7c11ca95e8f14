/*
 * Holds one passenger's inferred home, company and residence locations and renders them as
 * tab-separated lines. toString and formatToHive each build a fixed 17-column line, writing absent
 * text as \N, the default null marker of Hive text tables. toString prints absent numbers as
 * 0.00000 and leaves out the area fields, while formatToHive joins each coordinate pair into one
 * column and adds filler columns.
 */
package passenger.profile.stable.address

/**
 * Every field but pid is optional, so an instance can be built from whatever location data is
 * known.
 */
case class PassengerAddress(pid: String
                            , phone: Option[String] = None
                            , homeLng: Option[Double] = None
                            , homeLat: Option[Double] = None
                            , homeConfidence: Option[Double] = None
                            , homePoi: Option[String] = None
                            , homeName: Option[String] = None
                            , companyLng: Option[Double] = None
                            , companyLat: Option[Double] = None
                            , companyConfidence: Option[Double] = None
                            , companyPoi: Option[String] = None
                            , companyName: Option[String] = None
                            , residenceLng: Option[Double] = None
                            , residenceLat: Option[Double] = None
                            , residenceConfidence: Option[Double] = None
                            , residencePoi: Option[String] = None
                            , residenceName: Option[String] = None
                            , homeArea: Option[String] = None
                            , companyArea: Option[String] = None
                           ) {
  /**
   * A missing longitude prints as 0.00000, so it cannot be told apart from a real zero.
   */
  override def toString(): String = List(
    pid
    , phone.getOrElse("\\N")
    , "%.5f".format(homeLng.getOrElse(0D))
    , "%.5f".format(homeLat.getOrElse(0D))
    , "%.5f".format(homeConfidence.getOrElse(0D))
    , homePoi.getOrElse("\\N")
    , homeName.getOrElse("\\N")
    , "%.5f".format(companyLng.getOrElse(0D))
    , "%.5f".format(companyLat.getOrElse(0D))
    , "%.5f".format(companyConfidence.getOrElse(0D))
    , companyPoi.getOrElse("\\N")
    , companyName.getOrElse("\\N")
    , "%.5f".format(residenceLng.getOrElse(0D))
    , "%.5f".format(residenceLat.getOrElse(0D))
    , "%.5f".format(residenceConfidence.getOrElse(0D))
    , residencePoi.getOrElse("\\N")
    , residenceName.getOrElse("\\N")
  ).mkString("\t")

  /**
   * Yields a value only when both parts exist: (Some(116.4), Some(39.9)) gives 116.40000#39.90000,
   * while a lone longitude gives \N.
   */
  def mergeLngLat(lng: Option[Double], lat: Option[Double]): String = {
    (lng, lat) match {
      case (Some(llng), Some(llat)) => "%.5f#%.5f".format(llng, llat)
      case _ => "\\N"
    }
  }

  /**
   * A missing number stays \N here rather than becoming 0.00000 as in toString.
   */
  def formatNumber(value: Option[Double]): String = {
    value match {
      case Some(v) => "%.5f".format(v)
      case _ => "\\N"
    }
  }

  /**
   * The bare \N entries fill columns this class never sets, keeping later positions fixed;
   * residence has no such filler after its name.
   */
  def formatToHive(): String = List(
    pid
    , "\\N"
    , mergeLngLat(homeLng, homeLat)
    , homeName.getOrElse("\\N")
    , "\\N"
    , formatNumber(homeConfidence)
    , mergeLngLat(companyLng, companyLat)
    , companyName.getOrElse("\\N")
    , "\\N"
    , formatNumber(companyConfidence)
    , mergeLngLat(residenceLng, residenceLat)
    , residenceName.getOrElse("\\N")
    , formatNumber(residenceConfidence)
    , homePoi.getOrElse("\\N")
    , companyPoi.getOrElse("\\N")
    , homeArea.getOrElse("\\N")
    , companyArea.getOrElse("\\N")
  ).mkString("\t")
}
