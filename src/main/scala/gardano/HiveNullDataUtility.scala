package gardano

import global_constants.GlobalConstants.HIVE_NULL_STRING

object HiveNullDataUtility {

  /**
    * 判断处理字符串
    *
    * @param obj 原始数据
    * @return    字符串
    */
  def setValueWhenNull(obj: Any): String = {

    // Blank input becomes the Hive null marker, and any other input is trimmed.
    val value = if ((obj == null)
      || (obj.toString.trim.length == 0)) {
      HIVE_NULL_STRING
    } else {
      obj.toString.trim
    }

    value

  }

  /**
    * 判断处理数值型
    *
    * @param obj 原始数据
    * @return    数值型
    */
  def setIntValueWhenNull(obj: Any): Int = {

    val value = if ((obj == null)
      || (obj.toString.trim.length == 0)) {
      0
    } else {
      // Non-numeric text, including the Hive null marker, throws NumberFormatException.
      obj.toString.trim.toInt
    }

    value

  }

  /**
    * 检查数据是否为null（即为hive null值）
    *
    * @param obj    原始数据
    * @return       是否为null标识
    */
  def checkIsNull(obj: Any): Boolean = {

    // The marker is compared untrimmed, so " \N" does not count as null.
    val isNull =  if ((obj == null)
      || (obj.toString.equals(HIVE_NULL_STRING))
      || (obj.toString.trim.length == 0)) {
      true
    } else {
      false
    }

    isNull

  }

}
