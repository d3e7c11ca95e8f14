package gardano

import java.net.URI

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import passenger.behavior.constant.PassengerBehaviorConstants._

object HdfsUtility {

  /**
    * 判断hdfs文件是否存在
    * @param pathStr 文件路径
    * @return        存在标识
    */
  def checkHistoryDatas(pathStr: String): Boolean = {

    // 获取hdfs的路径
    val hadoopConf = new Configuration()
    // The filesystem comes from HDFS_ADDRESS_HEAD_PARD, not from pathStr, and a new Configuration
    // is built on every call.
    val hdfs = FileSystem.get(new URI(HDFS_ADDRESS_HEAD_PARD), hadoopConf)

    // 判断hdfs路径文件是否存在
    // true为存在 , false为不存在
    val isExist = hdfs.exists(new Path(pathStr))

    isExist

  }

}
