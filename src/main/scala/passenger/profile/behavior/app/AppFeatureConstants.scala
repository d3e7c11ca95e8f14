/*
 * Holds fixed thresholds and limits for app and word usage analysis, plus the default label for
 * unlabeled samples.
 */
package passenger.profile.behavior.app

/**
  * 定义计算过程中所用到的参数变量
  */
object AppFeatureConstants {
  val MIN_APP_USE_TIMES = 100 // 参与App分析的用户每个App被使用的总次数最少100次
  val MAX_APP_NUM = 300  // 那些App至少被300个以上的乘客使用了
  val MIN_WORD_USE_TIMES = 200  // 参与分词分析的"词"至少被200个用户使用过
  val UNLABELED = -1.0  // 未打label标签时默认的label
  val MAX_WORDNUM_PER_APP = 20  // 每个App取top20的分词结果用于分析
  val MAX_WORDNUM = 500  // 参与分析用的词最多有500个
}
