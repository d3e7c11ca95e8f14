-- Sample tables of the behaviour jobs (PassengerBase, PassengerBehavior, PassengerPOI), one
-- partition dt=yyyyMMdd a day, loaded from stubs/data/behavior/.
create database if not exists dm;

-- PassengerBase and the app job: the day's passengers
drop table if exists dm.behavior_passenger;
create table dm.behavior_passenger (pid string, phone string, nick_name string, sign string)
partitioned by (dt string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/behavior/passenger_20161010.txt' overwrite into table dm.behavior_passenger partition (dt='20161010');

-- weekly home, company and residence of each passenger
drop table if exists dm.behavior_home_company;
create table dm.behavior_home_company (pid string, home_lng string, home_lat string, home_name string, home_confidence string, company_lng string, company_lat string, company_name string, company_confidence string, residence_lng string, residence_lat string, residence_name string, residence_confidence string)
partitioned by (dt string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/behavior/home_company_20161009.txt' overwrite into table dm.behavior_home_company partition (dt='20161009');

-- product line labels
drop table if exists dm.behavior_product_line;
create table dm.behavior_product_line (pid string, taxi_label int, fast_label int, gulf_label int, beatles_label int)
partitioned by (dt string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/behavior/product_line_20161010.txt' overwrite into table dm.behavior_product_line partition (dt='20161010');

-- drivers of each product line
drop table if exists dm.behavior_driver;
create table dm.behavior_driver (phone string, product string)
partitioned by (dt string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/behavior/driver_20161010.txt' overwrite into table dm.behavior_driver partition (dt='20161010');

-- orders: stars, pay types, POI codes and distances; start and destination POI and scene of PassengerPOI
drop table if exists dm.behavior_order;
create table dm.behavior_order (order_id string, pid string, product string, city_id string, pay_type string, star int, start_poi string, dest_poi string, scene string, poi_code string, distance_level string)
partitioned by (dt string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/behavior/order_20161010.txt' overwrite into table dm.behavior_order partition (dt='20161010');
load data local inpath 'stubs/data/behavior/order_20161009.txt' overwrite into table dm.behavior_order partition (dt='20161009');

-- calls per product line and platform
drop table if exists dm.behavior_call_platform;
create table dm.behavior_call_platform (pid string, product string, platform string, call_num int)
partitioned by (dt string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/behavior/call_platform_20161010.txt' overwrite into table dm.behavior_call_platform partition (dt='20161010');

-- beatles comment tags given to passengers
drop table if exists dm.behavior_beatles_tag;
create table dm.behavior_beatles_tag (pid string, tag string, tag_num int)
partitioned by (dt string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/behavior/beatles_tag_20161010.txt' overwrite into table dm.behavior_beatles_tag partition (dt='20161010');
load data local inpath 'stubs/data/behavior/beatles_tag_20161009.txt' overwrite into table dm.behavior_beatles_tag partition (dt='20161009');

-- client IPs of passengers
drop table if exists dm.behavior_passenger_ip;
create table dm.behavior_passenger_ip (pid string, ip_param map<string,string>)
partitioned by (dt string)
row format delimited fields terminated by '\t' collection items terminated by ',' map keys terminated by ':';
load data local inpath 'stubs/data/behavior/passenger_ip_20161010.txt' overwrite into table dm.behavior_passenger_ip partition (dt='20161010');

-- weekly locations
drop table if exists dm.behavior_weekly_location;
create table dm.behavior_weekly_location (pid string, all_pois string, start_all_pois string, dest_all_pois string, start_poi_cates string, dest_poi_cates string, start_famous_areas string, dest_famous_areas string, start_poi_cut string, dest_poi_cut string)
partitioned by (dt string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/behavior/weekly_location_20161010.txt' overwrite into table dm.behavior_weekly_location partition (dt='20161010');

-- installed apps by phone
drop table if exists dm.behavior_app;
create table dm.behavior_app (phone string, app_id_list string, app_name_list string, app_intro_list string)
partitioned by (dt string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/behavior/app_20161010.txt' overwrite into table dm.behavior_app partition (dt='20161010');
load data local inpath 'stubs/data/behavior/app_20160920.txt' overwrite into table dm.behavior_app partition (dt='20160920');

-- points mall exchanges and page views
drop table if exists dm.behavior_jifen;
create table dm.behavior_jifen (pid string, action string, product string, category string, points int)
partitioned by (dt string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/behavior/jifen_20161010.txt' overwrite into table dm.behavior_jifen partition (dt='20161010');

-- complaints
drop table if exists dm.behavior_complaint;
create table dm.behavior_complaint (pid string, service_type string, business_type string)
partitioned by (dt string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/behavior/complaint_20161010.txt' overwrite into table dm.behavior_complaint partition (dt='20161010');

-- invoices
drop table if exists dm.behavior_invoice;
create table dm.behavior_invoice (pid string, amount double, address string)
partitioned by (dt string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/behavior/invoice_20161010.txt' overwrite into table dm.behavior_invoice partition (dt='20161010');
