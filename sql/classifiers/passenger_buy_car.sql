-- Rows of PassengerBuyCarClassifier (action 1), 22 columns: phone, label (1: owns a car), active
-- (1: an order in the last two days), gender (1, -1), age level (1..5), consume level (1..5, 0
-- unknown), order amount and business trip amount of six months, weekend orders of six months,
-- morning, evening and night orders of three months, orders of three months to hospitals, schools,
-- driving schools and 4S stores, then six apps as id_name; xxx where unknown.
-- SQLReader fills the placeholders in this order: vdate, vdate, vdate, six_month_ago_date, vdate, vdate,
-- two_days_ago_date, three_month_ago_date, vdate, three_month_ago_date, vdate.
select
    p.phone,
    (case when c.phone is not null then '1' else '0' end) as label,
    (case when act.phone is not null then '1' else '0' end) as active,
    coalesce(p.gender, 'xxx') as gender,
    coalesce(p.age_level, 'xxx') as age_level,
    coalesce(p.consume_level, 0) as consume_level,
    coalesce(o.fee, 0.0) as fee,
    coalesce(o.business_fee, 0.0) as business_fee,
    coalesce(o.weekend_num, 0) as weekend_num,
    coalesce(t.morning_num, 0) as morning_num,
    coalesce(t.evening_num, 0) as evening_num,
    coalesce(t.night_num, 0) as night_num,
    coalesce(d.hospital_num, 0) as hospital_num,
    coalesce(d.school_num, 0) as school_num,
    coalesce(d.driving_school_num, 0) as driving_school_num,
    coalesce(d.car_4s_num, 0) as car_4s_num,
    coalesce(a.app1, 'xxx') as app1,
    coalesce(a.app2, 'xxx') as app2,
    coalesce(a.app3, 'xxx') as app3,
    coalesce(a.app4, 'xxx') as app4,
    coalesce(a.app5, 'xxx') as app5,
    coalesce(a.app6, 'xxx') as app6
from
(
    select phone, gender, age_level, consume_level from dm.buy_car_passenger
    where concat(year,month,day)='%s'
)p
left outer join
(
    select phone from dm.buy_car_owner where concat(year,month,day)='%s' group by phone
)c on c.phone=p.phone
left outer join
(
    select phone, app1, app2, app3, app4, app5, app6 from dm.buy_car_apps
    where concat(year,month,day)='%s'
)a on a.phone=p.phone
left outer join
(
    select phone,
           round(sum(fee), 1) as fee,
           round(sum(case when business_trip=1 then fee else 0.0 end), 1) as business_fee,
           sum(case when weekend=1 then 1 else 0 end) as weekend_num
    from dm.buy_car_order
    where concat(year,month,day)>'%s' and concat(year,month,day)<='%s'
    group by phone
)o on o.phone=p.phone
left outer join
(
    select phone from dm.buy_car_order
    where concat(year,month,day)<='%s' and concat(year,month,day)>'%s'
    group by phone
)act on act.phone=p.phone
left outer join
(
    select phone,
           sum(case when hour>=7 and hour<10 then 1 else 0 end) as morning_num,
           sum(case when hour>=17 and hour<20 then 1 else 0 end) as evening_num,
           sum(case when hour>=22 or hour<5 then 1 else 0 end) as night_num
    from dm.buy_car_order
    where concat(year,month,day)>'%s' and concat(year,month,day)<='%s'
    group by phone
)t on t.phone=p.phone
left outer join
(
    select phone,
           sum(case when dest_type='hospital' then 1 else 0 end) as hospital_num,
           sum(case when dest_type='school' then 1 else 0 end) as school_num,
           sum(case when dest_type='driving_school' then 1 else 0 end) as driving_school_num,
           sum(case when dest_type='4s' then 1 else 0 end) as car_4s_num
    from dm.buy_car_order
    where concat(year,month,day)>'%s' and concat(year,month,day)<='%s'
    group by phone
)d on d.phone=p.phone
