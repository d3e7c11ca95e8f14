package passenger.profile.stable.uber

/**
 * 生成样本集合 SQL
 */
class GetData {

  def getSQL(): String = {

    val sql =
      """
        |
        |select
        |    a.pid,
        |    (case when b.label is not null then b.label else '-2' end) as label,
        |    %s,
        |    b.app_list
        |from
        |(
        |    select * from strategy_05.bubble_convertion_features_V1 where concat(year,month,day)='%s'
        |    and resident_city_id in('15','1','32','2','3','21','36','82','6','227','24','54','55','11','23','14','12','13','29','10','116','4','17','50',
        |    '53','117','118','173','279','280','281','282','283','284','285','286','287','288','289','7','5','20','86','88','89',
        |    '90','18')
        |)a
        |left outer join
        |(
        |    select t1.pid,
        |           (case when t2.phone is not null then '1'
        |                 when t3.phone is not null then '0'
        |                 else '-1' end) as label,
        |           t4.app_list
        |    from
        |    (
        |        select pid,phone from pdw.passenger where concat(year,month,day)='%s'
        |    )t1
        |    left outer join --positive sample
        |    (
        |        select trim(param['mobile']) as phone from g_bi.u_passenger
        |        where length(trim(param['mobile']))=11
        |        group by (trim(param['mobile']))
        |    )t2 on t2.phone=t1.phone
        |    left outer join --negative sample
        |    (
        |        select a.phone from
        |        (
        |            select phone from dm.passenger_uber_app_num_new where app_num>=30
        |        ) a
        |        left outer join dm.passenger_uber_phone_part2 b on b.phone=a.phone
        |        where b.phone is null
        |    )t3 on t3.phone=t1.phone
        |    left outer join
        |    (
        |        select phone,
        |               concat_ws('\u0004',collect_set(app_apk)) as app_list
        |        from pdw.passenger_apk_all
        |        where concat(year,month,day)='%s'
        |          and length(trim(phone))=11 and length(trim(app_apk))>0
        |        group by phone
        |    )t4 on t4.phone=t1.phone
        |
        |)b on b.pid=a.pid
            """.stripMargin

    sql
  }

}
