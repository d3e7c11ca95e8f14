package gardano

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path

object HdfsUtility {

  /**
    * 判断hdfs文件是否存在
    * @param pathStr 文件路径
    * @return        存在标识
    */
  def checkHistoryDatas(pathStr: String): Boolean = {

    // 获取hdfs的路径
    val hadoopConf = new Configuration()
    // The filesystem is the path's own, so fs.defaultFS of the configuration decides for a path
    // without a scheme. A new Configuration is built on every call.
    val hdfs = new Path(pathStr).getFileSystem(hadoopConf)

    // 判断hdfs路径文件是否存在
    // true为存在 , false为不存在
    val isExist = hdfs.exists(new Path(pathStr))

    isExist

  }

}
