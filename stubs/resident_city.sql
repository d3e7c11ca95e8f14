-- Sample tables of the resident city starts (PassengerTripPurpose, ParseHomeCompanyCityID):
-- dm.passenger_phone_city (the phone numbers' cities) and dm.passenger_addr_poi (home and company
-- addresses), one partition a day. The trip POI and famous-area files are in stubs/data/resident_city.
create database if not exists dm;
drop table if exists dm.passenger_phone_city;
create table dm.passenger_phone_city (pid string, phone_city_id string)
partitioned by (year string, month string, day string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/resident_city/passenger_phone_city_20160920.txt'
overwrite into table dm.passenger_phone_city partition (year='2016', month='09', day='20');
drop table if exists dm.passenger_addr_poi;
create table dm.passenger_addr_poi (pid string, name string, lng string, lat string, poi string)
partitioned by (year string, month string, day string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/resident_city/passenger_addr_poi_20160920.txt'
overwrite into table dm.passenger_addr_poi partition (year='2016', month='09', day='20');
load data local inpath 'stubs/data/resident_city/passenger_addr_poi_20160919.txt'
overwrite into table dm.passenger_addr_poi partition (year='2016', month='09', day='19');
