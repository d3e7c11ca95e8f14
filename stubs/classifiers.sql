-- Sample tables of the classifiers' starts.
-- UberClassifier and UberClassifierBak, day 20160530: bubble features, passengers, Uber users
-- (positives), phones with many apps less the part2 phones (negatives) and the passengers' apps.
create database if not exists strategy_05;
create database if not exists pdw;
create database if not exists g_bi;
create database if not exists dm;
drop table if exists strategy_05.bubble_convertion_features_V1;
create table strategy_05.bubble_convertion_features_V1 (pid string, resident_city_id string,
  order_num int, bubble_num int, convert_rate double)
partitioned by (year string, month string, day string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/classifiers/uber_features_20160530.txt'
overwrite into table strategy_05.bubble_convertion_features_V1 partition (year='2016', month='05', day='30');
drop table if exists pdw.passenger;
create table pdw.passenger (pid string, phone string)
partitioned by (year string, month string, day string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/classifiers/uber_passenger_20160530.txt'
overwrite into table pdw.passenger partition (year='2016', month='05', day='30');
drop table if exists g_bi.u_passenger;
create table g_bi.u_passenger (param map<string,string>)
row format delimited fields terminated by '\t' collection items terminated by ',' map keys terminated by ':';
load data local inpath 'stubs/data/classifiers/uber_u_passenger.txt' overwrite into table g_bi.u_passenger;
drop table if exists dm.passenger_uber_app_num_new;
create table dm.passenger_uber_app_num_new (phone string, app_num int)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/classifiers/uber_app_num.txt' overwrite into table dm.passenger_uber_app_num_new;
drop table if exists dm.passenger_uber_phone_part2;
create table dm.passenger_uber_phone_part2 (phone string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/classifiers/uber_phone_part2.txt' overwrite into table dm.passenger_uber_phone_part2;
drop table if exists pdw.passenger_apk_all;
create table pdw.passenger_apk_all (phone string, app_apk string)
partitioned by (year string, month string, day string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/classifiers/uber_apk_20160530.txt'
overwrite into table pdw.passenger_apk_all partition (year='2016', month='05', day='30');
load data local inpath 'stubs/data/classifiers/uber_apk_20160529.txt'
overwrite into table pdw.passenger_apk_all partition (year='2016', month='05', day='29');
-- PassengerBuyCarClassifier, sql/classifiers/passenger_buy_car.sql on day 20160930: passengers'
-- gender, age and consume levels, car owners, top apps and orders (fee, business trip, weekend,
-- hour, destination type) of days from 20160301 to 20161001.
drop table if exists dm.buy_car_passenger;
create table dm.buy_car_passenger (phone string, gender string, age_level string, consume_level int)
partitioned by (year string, month string, day string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/classifiers/buy_car_passenger_20160930.txt'
overwrite into table dm.buy_car_passenger partition (year='2016', month='09', day='30');
drop table if exists dm.buy_car_owner;
create table dm.buy_car_owner (phone string)
partitioned by (year string, month string, day string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/classifiers/buy_car_owner_20160930.txt'
overwrite into table dm.buy_car_owner partition (year='2016', month='09', day='30');
drop table if exists dm.buy_car_apps;
create table dm.buy_car_apps (phone string, app1 string, app2 string, app3 string, app4 string,
  app5 string, app6 string)
partitioned by (year string, month string, day string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/classifiers/buy_car_apps_20160930.txt'
overwrite into table dm.buy_car_apps partition (year='2016', month='09', day='30');
drop table if exists dm.buy_car_order;
create table dm.buy_car_order (phone string, fee double, business_trip int, weekend int, hour int,
  dest_type string)
partitioned by (year string, month string, day string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/classifiers/buy_car_order_20160301.txt'
overwrite into table dm.buy_car_order partition (year='2016', month='03', day='01');
load data local inpath 'stubs/data/classifiers/buy_car_order_20160415.txt'
overwrite into table dm.buy_car_order partition (year='2016', month='04', day='15');
load data local inpath 'stubs/data/classifiers/buy_car_order_20160715.txt'
overwrite into table dm.buy_car_order partition (year='2016', month='07', day='15');
load data local inpath 'stubs/data/classifiers/buy_car_order_20160929.txt'
overwrite into table dm.buy_car_order partition (year='2016', month='09', day='29');
load data local inpath 'stubs/data/classifiers/buy_car_order_20161001.txt'
overwrite into table dm.buy_car_order partition (year='2016', month='10', day='01');
