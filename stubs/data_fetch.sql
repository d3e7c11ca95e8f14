-- Sample table of the DataFetchTool start: dm.passenger_city, one partition a day.
create database if not exists dm;
drop table if exists dm.passenger_city;
create table dm.passenger_city (pid string, phone string, city string)
partitioned by (year string, month string, day string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/data_fetch/passenger_city_20160920.txt'
overwrite into table dm.passenger_city partition (year='2016', month='09', day='20');
load data local inpath 'stubs/data/data_fetch/passenger_city_20160919.txt'
overwrite into table dm.passenger_city partition (year='2016', month='09', day='19');
