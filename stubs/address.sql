-- Sample tables of the home and company address jobs (passenger.profile.stable.address and
-- homecompany), in database address; sql/address/*.sql read them.
create database if not exists address;

drop table if exists address.gulfstream_order;
create table address.gulfstream_order (need_orderid string, channel string, passenger_id string,
  passenger_phone string, type string, starting_lng string, starting_lat string, current_lng string,
  current_lat string, dest_lng string, dest_lat string, departure_time string, rec_addr_poi string,
  addr_poi string, rec_dest_poi string, dest_poi string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/address/gulfstream_order.txt' overwrite into table address.gulfstream_order;

drop table if exists address.passenger_info;
create table address.passenger_info (pid string, phone string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/address/passenger_info.txt' overwrite into table address.passenger_info;

-- Taxi coordinates are Baidu ones.
drop table if exists address.taxi_order;
create table address.taxi_order (need_orderid string, passengerid bigint, lng string, lat string,
  destlng string, destlat string, setuptime string, rec_addr_poi string, addr_poi string,
  rec_dest_poi string, dest_poi string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/address/taxi_order.txt' overwrite into table address.taxi_order;

drop table if exists address.passenger_active;
create table address.passenger_active (pid string, lng string, lat string, time string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/address/passenger_active.txt' overwrite into table address.passenger_active;

drop table if exists address.prefee_show;
create table address.prefee_show (param map<string, string>)
row format delimited fields terminated by '\t' collection items terminated by '&' map keys terminated by '=';
load data local inpath 'stubs/data/address/prefee_show.txt' overwrite into table address.prefee_show;

-- Home (家) and company (公司) that passengers filled in, Baidu coordinates: now and the past snapshot.
drop table if exists address.passenger_addr_filled;
create table address.passenger_addr_filled (pid string, name string, lng string, lat string,
  displayname string, poi string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/address/passenger_addr_filled.txt' overwrite into table address.passenger_addr_filled;

drop table if exists address.passenger_addr_filled_past;
create table address.passenger_addr_filled_past (pid string, name string, lng string, lat string,
  displayname string, poi string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/address/passenger_addr_filled_past.txt' overwrite into table address.passenger_addr_filled_past;

drop table if exists address.coordinate_dictionary;
create table address.coordinate_dictionary (lnglat string, home string, home_poi string,
  company string, company_poi string, residence string, residence_poi string, city string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/address/coordinate_dictionary.txt' overwrite into table address.coordinate_dictionary;

drop table if exists address.area_dictionary;
create table address.area_dictionary (cityname string, cityid int)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/address/area_dictionary.txt' overwrite into table address.area_dictionary;
