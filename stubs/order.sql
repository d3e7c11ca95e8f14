-- Sample tables of the OrderProfile starts: the orders of 20160920 of taxi (pdw.dw_order, Baidu
-- coordinates), gulfstream (gulfstream_ods.g_order) and beatles (beatles_ods.order_info), and the
-- home and company of their passengers of the day before (dm.passenger_home_company_residence_V2).
create database if not exists pdw;
create database if not exists gulfstream_ods;
create database if not exists beatles_ods;
create database if not exists dm;
drop table if exists pdw.dw_order;
create table pdw.dw_order (passengerid string, orderid string, status string, lng string, lat string,
  setuptime string, destlng string, destlat string, area string, address string, destination string,
  createtime string)
partitioned by (year string, month string, day string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/order/dw_order_20160920.txt'
overwrite into table pdw.dw_order partition (year='2016', month='09', day='20');
drop table if exists gulfstream_ods.g_order;
create table gulfstream_ods.g_order (passenger_id string, order_id string, order_status string,
  current_lng string, current_lat string, departure_time string, starting_lng string,
  starting_lat string, dest_lng string, dest_lat string, a_create_time string, area string,
  starting_name string, dest_name string)
partitioned by (year string, month string, day string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/order/g_order_20160920.txt'
overwrite into table gulfstream_ods.g_order partition (year='2016', month='09', day='20');
drop table if exists beatles_ods.order_info;
create table beatles_ods.order_info (passenger_id string, order_id string, status string,
  from_lng string, from_lat string, to_lng string, to_lat string, setup_time string,
  from_area_id string, from_name string, to_name string, to_area_id string)
partitioned by (year string, month string, day string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/order/order_info_20160920.txt'
overwrite into table beatles_ods.order_info partition (year='2016', month='09', day='20');
drop table if exists dm.passenger_home_company_residence_V2;
create table dm.passenger_home_company_residence_V2 (pid string, home_lnglat string,
  home_confidence string, company_lnglat string, company_confidence string)
partitioned by (year string, month string, day string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/order/residence_20160919.txt'
overwrite into table dm.passenger_home_company_residence_V2 partition (year='2016', month='09', day='19');
