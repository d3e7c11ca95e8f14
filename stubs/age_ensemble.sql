-- Sample tables of the age_ensemble starts. Passenger i (0 to 599) has pid 13912000 + i, phone
-- 13900000000 + i and age level i % 5 + 1. The rows are generated here: the jobs keep only apps that
-- 100 (FeatureProcessor) or 500 (PassengerAffinityNetwork) passengers have.
create database if not exists dm;

drop table if exists dm.age_ensemble_passenger;
create table dm.age_ensemble_passenger (pid string, phone string);
insert overwrite table dm.age_ensemble_passenger
select cast(13912000 + i as string), cast(13900000000 + i as string)
from (select 1) t lateral view posexplode(split(space(599), ' ')) s as i, x;

-- Friends among passengers 0 to 199: i and i + 5 (same level, 3.0), i and i + 1 (1.0), both ways;
-- rows to a phone without pid and rows of friends with 3000 friends are dropped by the jobs.
drop table if exists dm.age_ensemble_friendship;
create table dm.age_ensemble_friendship (phone1 string, phone2 string, affinity double, friend_num int);
insert overwrite table dm.age_ensemble_friendship
select * from (
  select cast(13900000000 + i as string) a, cast(13900000005 + i as string) b, 3.0 w, 4 n
  from (select 1) t lateral view posexplode(split(space(194), ' ')) s as i, x
  union all
  select cast(13900000005 + i as string) a, cast(13900000000 + i as string) b, 3.0 w, 4 n
  from (select 1) t lateral view posexplode(split(space(194), ' ')) s as i, x
  union all
  select cast(13900000000 + i as string) a, cast(13900000001 + i as string) b, 1.0 w, 4 n
  from (select 1) t lateral view posexplode(split(space(198), ' ')) s as i, x
  union all
  select cast(13900000001 + i as string) a, cast(13900000000 + i as string) b, 1.0 w, 4 n
  from (select 1) t lateral view posexplode(split(space(198), ' ')) s as i, x
  union all
  select cast(13900000000 + i as string) a, '13800000000' b, 1.0 w, 4 n
  from (select 1) t lateral view posexplode(split(space(9), ' ')) s as i, x
  union all
  select cast(13900000000 + i as string) a, cast(13900000100 + i as string) b, 5.0 w, 3000 n
  from (select 1) t lateral view posexplode(split(space(9), ' ')) s as i, x
) u;

-- Labels: the age table for i % 4 = 0, drivers' ID card no. (birth year at characters 6 to 9) for
-- i % 4 = 1, users' ID card no. for i % 4 = 2; i % 4 = 3 has none.
drop table if exists dm.age_ensemble_level;
create table dm.age_ensemble_level (pid bigint, age_level int);
insert overwrite table dm.age_ensemble_level
select cast(13912000 + i as bigint), i % 5 + 1
from (select 1) t lateral view posexplode(split(space(599), ' ')) s as i, x where i % 4 = 0;

drop table if exists dm.age_ensemble_driver_idno;
create table dm.age_ensemble_driver_idno (phone string, idno string);
insert overwrite table dm.age_ensemble_driver_idno
select cast(13900000000 + i as string), concat('110101', cast(1950 + 10 * (i % 5) + i % 10 as string), '01011234')
from (select 1) t lateral view posexplode(split(space(599), ' ')) s as i, x where i % 4 = 1;

drop table if exists dm.age_ensemble_user_info;
create table dm.age_ensemble_user_info (pid bigint, idno string);
insert overwrite table dm.age_ensemble_user_info
select cast(13912000 + i as bigint), concat('110101', cast(1950 + 10 * (i % 5) + i % 10 as string), '01011234')
from (select 1) t lateral view posexplode(split(space(599), ' ')) s as i, x where i % 4 = 2;

-- Apps: wechat for all, alipay unless i % 10 = 0, app_<level> (the next level's app when i % 7 = 0),
-- news when i % 3 = 0; passengers 195 to 199 have no apps.
drop table if exists dm.age_ensemble_apps;
create table dm.age_ensemble_apps (phone string, app_ids string);
insert overwrite table dm.age_ensemble_apps
select cast(13900000000 + i as string),
  concat_ws(',', 'wechat', if(i % 10 != 0, 'alipay', null),
    concat('app_', cast(if(i % 7 = 0, (i + 1) % 5, i % 5) + 1 as string)), if(i % 3 = 0, 'news', null))
from (select 1) t lateral view posexplode(split(space(599), ' ')) s as i, x where i < 195 or i > 199;
