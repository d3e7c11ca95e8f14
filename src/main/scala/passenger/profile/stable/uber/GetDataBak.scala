/*
 * Builds Hive SQL templates over one date partition of strategy_05.bubble_convertion_features_V1,
 * limited to a fixed resident_city_id list, and links each pid to a phone through pdw.passenger. A
 * passenger is positive when the phone matches a trimmed 11-character mobile in g_bi.u_passenger.
 * A passenger is negative when the phone is unmatched there, has app_num >= 30 and is absent from
 * dm.passenger_uber_phone_part2. Each method returns a raw template whose %s placeholders must be
 * filled in order before it runs. The city list is repeated in every template, so a change must be
 * made in all of them.
 */
package passenger.profile.stable.uber

/**
 * 生成样本集合 SQL
 */
class GetDataBak {

  /**
   * The template has five placeholders, in order: the label for matched pids, the label for the
   * rest, the feature columns, the feature date and the pdw.passenger date. The outer left join
   * keeps every filtered feature row, so each row gets one of the two labels. Only positives are
   * singled out, and every other passenger takes the second label, whether or not it is in the
   * negative set. g_bi.u_passenger is grouped by phone, so a phone matches there at most once.
   */
  def getSQL() : String = {

    val sql =
      """
        |
        |select
        |    (case when b.pid is not null then '%s' else '%s' end) as label,
        |    %s
        |from
        |(
        |    select * from strategy_05.bubble_convertion_features_V1 where concat(year,month,day)='%s'
        |    and resident_city_id in('15','1','32','2','3','21','36','82','6','227','24','54','55','11','23','14','12','13','29','10','116','4','17','50',
        |    '53','117','118','173','279','280','281','282','283','284','285','286','287','288','289','7','5','20','86','88','89',
        |    '90','18')
        |)a
        |left outer join
        |(
        |    select t1.pid
        |    from
        |    (
        |        select pid,phone from pdw.passenger where concat(year,month,day)='%s'
        |    )t1
        |    left outer join
        |    (
        |        select trim(param['mobile']) as phone from g_bi.u_passenger
        |        where length(trim(param['mobile']))=11
        |        group by (trim(param['mobile']))
        |    )t2 on t2.phone=t1.phone
        |    where t2.phone is not null
        |)b on b.pid=a.pid
            """.stripMargin

    sql
  }

  /**
   * Same five placeholders and joins as getSQL. The final where b.pid is not null drops unmatched
   * feature rows, so only positive passengers remain and the second label value never appears.
   */
  def getPSQL() : String = {

    val sql =
      """
        |
        |select
        |    (case when b.pid is not null then '%s' else '%s' end) as label,
        |    %s
        |from
        |(
        |    select * from strategy_05.bubble_convertion_features_V1 where concat(year,month,day)='%s'
        |    and resident_city_id in('15','1','32','2','3','21','36','82','6','227','24','54','55','11','23','14','12','13','29','10','116','4','17','50',
        |    '53','117','118','173','279','280','281','282','283','284','285','286','287','288','289','7','5','20','86','88','89',
        |    '90','18')
        |)a
        |left outer join
        |(
        |    select t1.pid
        |    from
        |    (
        |        select pid,phone from pdw.passenger where concat(year,month,day)='%s'
        |    )t1
        |    left outer join
        |    (
        |        select trim(param['mobile']) as phone from g_bi.u_passenger
        |        where length(trim(param['mobile']))=11
        |        group by (trim(param['mobile']))
        |    )t2 on t2.phone=t1.phone
        |    where t2.phone is not null
        |)b on b.pid=a.pid
        |where b.pid is not null
            """.stripMargin

    sql
  }

  /**
   * Five placeholders, as in getSQL. Subquery b keeps a pid only when its phone has no
   * g_bi.u_passenger match and lies in t3, which holds the app_num >= 30 phones left after the
   * anti-join against dm.passenger_uber_phone_part2. The final filter returns only those
   * negatives. The case tests b.pid, so these rows take the first label value, and that
   * placeholder must carry the intended negative label.
   */
  def getNSQL() : String = {

    val sql =
      """
        |
        |select
        |    (case when b.pid is not null then '%s' else '%s' end) as label,
        |    %s
        |from
        |(
        |    select * from strategy_05.bubble_convertion_features_V1 where concat(year,month,day)='%s'
        |    and resident_city_id in('15','1','32','2','3','21','36','82','6','227','24','54','55','11','23','14','12','13','29','10','116','4','17','50',
        |    '53','117','118','173','279','280','281','282','283','284','285','286','287','288','289','7','5','20','86','88','89',
        |    '90','18')
        |)a
        |left outer join
        |(
        |    select t1.pid
        |    from
        |    (
        |        select pid,phone from pdw.passenger where concat(year,month,day)='%s'
        |    )t1
        |    left outer join
        |    (
        |        select trim(param['mobile']) as phone from g_bi.u_passenger
        |        where length(trim(param['mobile']))=11
        |        group by (trim(param['mobile']))
        |    )t2 on t2.phone=t1.phone
        |    left outer join
        |    (
        |        select a.phone from
        |        (
        |            select phone from dm.passenger_uber_app_num_new where app_num>=30
        |        ) a
        |        left outer join dm.passenger_uber_phone_part2 b on b.phone=a.phone
        |        where b.phone is null
        |    )t3 on t3.phone=t1.phone
        |    where t2.phone is null and t3.phone is not null
        |)b on b.pid=a.pid
        |where b.pid is not null
            """.stripMargin

    sql
  }

  /**
   * Four placeholders: the feature columns, the feature date, then the pdw.passenger date for
   * subquery b and again for subquery c. The pid itself goes into the column named label. With b
   * holding the negatives and c the positives, where b.pid is null and c.pid is null keeps only
   * passengers that belong to neither set.
   */
  def getPredictSQL() : String = {

    val sql =
      """
        |select
        |    a.pid as label,
        |    %s
        |from
        |(
        |    select * from strategy_05.bubble_convertion_features_V1 where concat(year,month,day)='%s'
        |    and resident_city_id in('15','1','32','2','3','21','36','82','6','227','24','54','55','11','23','14','12','13','29','10','116','4','17','50',
        |    '53','117','118','173','279','280','281','282','283','284','285','286','287','288','289','7','5','20','86','88','89',
        |    '90','18')
        |)a
        |left outer join --negative datas
        |(
        |    select t1.pid
        |    from
        |    (
        |        select pid,phone from pdw.passenger where concat(year,month,day)='%s'
        |    )t1
        |    left outer join
        |    (
        |        select trim(param['mobile']) as phone from g_bi.u_passenger
        |        where length(trim(param['mobile']))=11
        |        group by (trim(param['mobile']))
        |    )t2 on t2.phone=t1.phone
        |    left outer join
        |    (
        |        select a.phone from
        |        (
        |            select phone from dm.passenger_uber_app_num_new where app_num>=30
        |        ) a
        |        left outer join dm.passenger_uber_phone_part2 b on b.phone=a.phone
        |        where b.phone is null
        |    )t3 on t3.phone=t1.phone
        |    where t2.phone is null and t3.phone is not null
        |)b on b.pid=a.pid
        |left outer join --positive datas
        |(
        |    select t1.pid
        |    from
        |    (
        |        select pid,phone from pdw.passenger where concat(year,month,day)='%s'
        |    )t1
        |    left outer join
        |    (
        |        select trim(param['mobile']) as phone from g_bi.u_passenger
        |        where length(trim(param['mobile']))=11
        |        group by (trim(param['mobile']))
        |    )t2 on t2.phone=t1.phone
        |    where t2.phone is not null
        |)c on c.pid=a.pid
        |where b.pid is null and c.pid is null
            """.stripMargin

    sql
  }

  /**
   * Two placeholders: the feature date, then the pdw.passenger date. The query returns only the
   * pid of each positive passenger's feature row, under the column name label, and selects no
   * feature columns.
   */
  def getPositiveSampleSQL(): String = {

    val sql =
      """
        |select
        |    b.pid as label
        |from
        |(
        |    select * from strategy_05.bubble_convertion_features_V1 where concat(year,month,day)='%s'
        |    and resident_city_id in('15','1','32','2','3','21','36','82','6','227','24','54','55','11','23','14','12','13','29','10','116','4','17','50',
        |    '53','117','118','173','279','280','281','282','283','284','285','286','287','288','289','7','5','20','86','88','89',
        |    '90','18')
        |)a
        |left outer join
        |(
        |    select t1.pid
        |    from
        |    (
        |        select pid,phone from pdw.passenger where concat(year,month,day)='%s'
        |    )t1
        |    left outer join
        |    (
        |        select trim(param['mobile']) as phone from g_bi.u_passenger
        |        where length(trim(param['mobile']))=11
        |        group by (trim(param['mobile']))
        |    )t2 on t2.phone=t1.phone
        |    where t2.phone is not null
        |)b on b.pid=a.pid
        |where b.pid is not null
            """.stripMargin

    sql
  }

  /**
   * Two placeholders, as in getPositiveSampleSQL. The query returns the pids of negative
   * passengers under the column label, using the same t2 and t3 conditions as getNSQL.
   */
  def getNegativeSampleSQL(): String = {

    val sql =
      """
        |
        |select
        |    b.pid as label
        |from
        |(
        |    select * from strategy_05.bubble_convertion_features_V1 where concat(year,month,day)='%s'
        |    and resident_city_id in('15','1','32','2','3','21','36','82','6','227','24','54','55','11','23','14','12','13','29','10','116','4','17','50',
        |    '53','117','118','173','279','280','281','282','283','284','285','286','287','288','289','7','5','20','86','88','89',
        |    '90','18')
        |)a
        |left outer join
        |(
        |    select t1.pid
        |    from
        |    (
        |        select pid,phone from pdw.passenger where concat(year,month,day)='%s'
        |    )t1
        |    left outer join
        |    (
        |        select trim(param['mobile']) as phone from g_bi.u_passenger
        |        where length(trim(param['mobile']))=11
        |        group by (trim(param['mobile']))
        |    )t2 on t2.phone=t1.phone
        |    left outer join
        |    (
        |        select a.phone from
        |        (
        |            select phone from dm.passenger_uber_app_num_new where app_num>=30
        |        ) a
        |        left outer join dm.passenger_uber_phone_part2 b on b.phone=a.phone
        |        where b.phone is null
        |    )t3 on t3.phone=t1.phone
        |    where t2.phone is null and t3.phone is not null
        |)b on b.pid=a.pid
        |where b.pid is not null
            """.stripMargin

    sql
  }

}
