/*
 * Builds Hive SQL templates for a training set and a test set drawn from one date partition of
 * strategy_05.bubble_convertion_features_V1, with no city filter. Both link pids to phones through
 * pdw.passenger and use a case on a joined pid to choose between two label values supplied in the
 * placeholders.
 */
package passenger.profile.stable.uber

/**
 * GET Dataset in Hive  SQL
 */
class GetDataFromHive {

  /**
   * Six placeholders: two labels, the feature columns, the feature date and the pdw.passenger date
   * twice. Rows are first limited to pids with no g_bi.u_passenger match whose phone has app_num
   * >= 30. dm.passenger_uber_phone_part2 is not excluded here; instead it decides the label, with
   * a match through d giving the first value and all other rows the second.
   */
  def getTrainSQL() : String = {

    val sql =
      """
        |select
        |    (case when d.pid is not null then '%s' else '%s' end) as label,
        |    %s
        |from
        |(
        |    select a.* from
        |    (
        |        select * from strategy_05.bubble_convertion_features_V1 where concat(year,month,day)='%s'
        |    )a
        |    left outer join
        |    (
        |        select t1.pid,t1.phone
        |        from
        |        (
        |            select pid,phone from pdw.passenger where concat(year,month,day)='%s'
        |        )t1
        |        left outer join
        |        (
        |            select trim(param['mobile']) as phone from g_bi.u_passenger
        |            where length(trim(param['mobile']))=11
        |            group by (trim(param['mobile']))
        |        )t2 on t2.phone=t1.phone
        |        left outer join
        |        (
        |            select phone from dm.passenger_uber_app_num_new where app_num>=30
        |        )t3 on t3.phone=t1.phone
        |        where t2.phone is null and t3.phone is not null
        |    )b on b.pid=a.pid
        |    where b.pid is not null
        |)c
        |left outer join
        |(
        |    select e.pid from
        |    (
        |        select pid,phone from pdw.passenger where concat(year,month,day)='%s'
        |    )e
        |    left outer join dm.passenger_uber_phone_part2 f on f.phone=e.phone
        |    where f.phone is not null
        |)d on d.pid=c.pid
            """.stripMargin

    sql
  }

  /**
   * Six placeholders: two labels, the feature columns, then the feature date, the pdw.passenger
   * date and the feature date again for t2. b holds pids found in the feature partition whose
   * phone matches g_bi.u_passenger, and the final filter keeps only those, so every row carries
   * the first label.
   */
  def getTestSQL() : String = {

    val sql =
      """
        |select
        |    (case when b.pid is not null then '%s' else '%s' end) as label,
        |    %s
        |from
        |(
        |    select * from strategy_05.bubble_convertion_features_V1 where concat(year,month,day)='%s'
        |)a
        |left outer join
        |(
        |    select
        |      t4.pid
        |    from
        |    (
        |        select t1.pid,t1.phone
        |        from
        |        (
        |            select pid,phone from pdw.passenger where concat(year,month,day)='%s'
        |        )t1
        |        left outer join
        |        (
        |            select pid from strategy_05.bubble_convertion_features_V1 where concat(year,month,day)='%s'
        |        )t2 on t2.pid=t1.pid
        |        where t2.pid is not null
        |    )t4
        |    left outer join
        |    (
        |        select trim(param['mobile']) as phone from g_bi.u_passenger
        |        where length(trim(param['mobile']))=11
        |        group by (trim(param['mobile']))
        |    )t5 on t5.phone=t4.phone
        |    where t5.phone is not null
        |)b on b.pid=a.pid
        |where b.pid is not null
            """.stripMargin

    sql
  }

}
