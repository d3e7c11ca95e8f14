-- Sample tables of the location jobs: dm.famous_area (EdgeFamousArea, ReSetFamousArea), and the
-- app-open points ods.passenger_active (param: phone, lng, lat, timestamp) with the passengers'
-- phones dm.passenger_phone (PassengerActive).
create database if not exists dm;
create database if not exists ods;
drop table if exists dm.famous_area;
create table dm.famous_area (lng string, lat string, famous_area string, same_area string, city_id string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/location/famous_area.txt' overwrite into table dm.famous_area;
drop table if exists ods.passenger_active;
create table ods.passenger_active (param map<string,string>)
partitioned by (year string, month string, day string)
row format delimited fields terminated by '\t' collection items terminated by '|' map keys terminated by '=';
load data local inpath 'stubs/data/location/passenger_active_20160920.txt'
overwrite into table ods.passenger_active partition (year='2016', month='09', day='20');
drop table if exists dm.passenger_phone;
create table dm.passenger_phone (pid string, phone string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/location/passenger_phone.txt' overwrite into table dm.passenger_phone;
