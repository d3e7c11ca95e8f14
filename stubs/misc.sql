-- Sample tables of the misc starts (apps, retention): database misc, every table dropped and made anew.
create database if not exists misc;

-- SegmentAndMergeApp: apps segmented already (package, name, intro, name and intro words) and crawled apps.
drop table if exists misc.app_seg_info;
create table misc.app_seg_info (package_id string, app_name string, app_intro string, name_seg string, intro_seg string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/misc/app_seg_info.txt' overwrite into table misc.app_seg_info;
drop table if exists misc.crawled_app_info;
create table misc.crawled_app_info (package_id string, app_name string, app_intro string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/misc/crawled_app_info.txt' overwrite into table misc.crawled_app_info;

-- AppInfo: the day before's accumulated and current lists ("pkg,version" joined by \004), and the
-- day's omega lists (one "name,pkg,version" a line), kept as parquet because they hold newlines.
drop table if exists misc.passenger_app_acc;
create table misc.passenger_app_acc (pid string, installed_apps string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/misc/passenger_app_acc.txt' overwrite into table misc.passenger_app_acc;
drop table if exists misc.passenger_app_current;
create table misc.passenger_app_current (pid string, installed_apps string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/misc/passenger_app_current.txt' overwrite into table misc.passenger_app_current;
drop table if exists misc.omega_passenger_app;
create table misc.omega_passenger_app (pid bigint, installed_apps string) stored as parquet;
insert overwrite table misc.omega_passenger_app
select 1001, 'A,com.a,1.0\nB,com.b,2.1\nD,com.d,1.0' from (select 1) x
union all select 1003, 'E,com.e,3.0\r\n' from (select 1) x
union all select 1004, 'nocomma\nbad\001,com.f,1.0' from (select 1) x;

-- AppCateFavor and AppDataTest: installed apps per phone, ID-card numbers per phone.
drop table if exists misc.user_app;
create table misc.user_app (phone string, app_name string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/misc/user_app.txt' overwrite into table misc.user_app;
drop table if exists misc.passenger_cardid;
create table misc.passenger_cardid (phone string, create_date bigint, cardid string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/misc/passenger_cardid.txt' overwrite into table misc.passenger_cardid;

-- Retention and GlobalRetention: fast-car orders (phone, pid, yyyyMMdd) and the selected pids with
-- their start day and channel.
drop table if exists misc.fastcar_order;
create table misc.fastcar_order (phone string, pid string, order_date string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/misc/fastcar_order.txt' overwrite into table misc.fastcar_order;
drop table if exists misc.fastcar_sel_pid;
create table misc.fastcar_sel_pid (pid string, start_date string, channel string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/misc/fastcar_sel_pid.txt' overwrite into table misc.fastcar_sel_pid;
