/*
 * Converts string-keyed integer count maps to and from a delimited text form used in Hive columns,
 * and merges two such maps by addition or subtraction. strToHash parses text into a map,
 * optionally negating the counts, and hashToStrWithSort writes a map back out ordered by count.
 * hashADD and hashSub use hashIsNull to treat a null or empty map as absent.
 */
package brabetra

import global_constants.GlobalConstants
import passenger.behavior_poi.constants.POIConstants

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

object PoiHashUtility {

  /**
   * Entries are joined in descending count order, so {a->3, b->5} with topN=1 gives only b and 5.
   * A topN below 1, including the default -1, keeps every entry, and ties follow the map's
   * iteration order.
   */
  def hashToStrWithSort(hash: mutable.HashMap[String, Int], topN: Int = -1): String = {
    if (hash.size == 0){
      GlobalConstants.HIVE_NULL_STRING
    }else{
      val arrayBuf = hash.toSeq.sortWith(_._2 > _._2)
      val buf = ArrayBuffer[String]()
      for(ele <- arrayBuf){
        buf.append(ele._1 + POIConstants.HIVE_MAP_K_V_SPLIT_CHAR +ele._2.toString)
      }
      if(topN >= 1){
        buf.slice(0, topN).mkString(POIConstants.HIVE_COLLECTION_SPLIT_CHAR)
      }else{
        buf.mkString(POIConstants.HIVE_COLLECTION_SPLIT_CHAR)
      }

    }
  }

  def strToHash(kvStr: String, sign: Int = 1): mutable.HashMap[String, Int] = {
    val hash = new mutable.HashMap[String, Int]()
    // any sign other than 1 or -1 falls back to 1
    val thisSign = if (sign != 1 && sign != -1){
      1
    }else sign
    // An item without the key-value separator makes kv(1) throw, and a duplicate key keeps its
    // last value.
    if(kvStr != null && kvStr.trim.length > 0 && kvStr != GlobalConstants.HIVE_NULL_STRING){
      val items = kvStr.split(POIConstants.HIVE_COLLECTION_SPLIT_CHAR)
      items.foreach{str => {
        val kv = str.split(POIConstants.HIVE_MAP_K_V_SPLIT_CHAR)
        hash.put(kv(0), kv(1).toInt * thisSign)
      }}
    }
    hash
  }

  def hashADD(hash1: mutable.HashMap[String, Int], hash2: mutable.HashMap[String, Int]): mutable.HashMap[String, Int] = {
    val hash = {
      // When only one side has entries, that same map instance is returned, not a copy.
      if(hashIsNull(hash1) && !hashIsNull(hash2)){
        hash2
      }else if(!hashIsNull(hash1) && hashIsNull(hash2)){
        hash1
      }else{
        val tmpHash = new mutable.HashMap[String, Int]()
        val allKeySet = hash1.keySet.union(hash2.keySet)
        // only keys with a positive sum are kept
        allKeySet.foreach{
          k => {
            val v = hash1.getOrElse(k, 0) + hash2.getOrElse(k, 0)
            if (v > 0){
              tmpHash.put(k, v)
            }
          }
        }
        tmpHash
      }
    }
    hash
  }

  def hashSub(hash1: mutable.HashMap[String, Int], hash2: mutable.HashMap[String, Int]): mutable.HashMap[String, Int] = {
    val hash = {
      if(hashIsNull(hash1) && !hashIsNull(hash2)){
        // Produces a new map, leaving hash2 unchanged.
        hash2.map{case (k, v) => (k, -v)}
      }else if(!hashIsNull(hash1) && hashIsNull(hash2)){
        hash1
      }else{
        // updates hash1 in place, dropping keys whose difference is zero
        for(k <- hash2.keySet){
          val v = hash1.getOrElse(k, 0) - hash2.getOrElse(k, 0)
          if (v == 0){
            hash1.remove(k)
          }else
            hash1.put(k, v)
        }
        hash1
      }
    }
    hash
  }

  def hashIsNull(hash: mutable.HashMap[String, Int]): Boolean ={
    hash == null || hash.size == 0
  }

}
