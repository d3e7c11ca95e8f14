-- Sample tables of the features jobs: the apps' name and intro words dm.app_intro_words and the
-- passengers' app lists dm.passenger_app_list (AppFeature); the passengers' IP connections
-- ods.passenger_ip_log, time in epoch ms (PassengerIPAnalysor); the passengers' order POIs
-- dm.passenger_order_poi (LocationFeature); the contact graph dm.contact_relation, the passengers'
-- phones dm.contact_passenger, card ids dm.passenger_cardid and known sexes dm.passenger_sex_label
-- (SexSemi).
create database if not exists dm;
create database if not exists ods;
drop table if exists dm.app_intro_words;
create table dm.app_intro_words (appid string, appname string, name_words string, intro_words string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/features/app_intro_words.txt' overwrite into table dm.app_intro_words;
drop table if exists dm.passenger_app_list;
create table dm.passenger_app_list (phone string, appids string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/features/passenger_app_list.txt' overwrite into table dm.passenger_app_list;
drop table if exists ods.passenger_ip_log;
create table ods.passenger_ip_log (pid string, ip string, time string, dt string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/features/passenger_ip_log.txt' overwrite into table ods.passenger_ip_log;
drop table if exists dm.passenger_order_poi;
create table dm.passenger_order_poi (pid bigint, start_poi string, start_cate string, dest_poi string,
  dest_cate string, start_area string, dest_area string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/features/passenger_order_poi.txt' overwrite into table dm.passenger_order_poi;
drop table if exists dm.contact_relation;
create table dm.contact_relation (phone string, frnd_phone_no string, sim string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/features/contact_relation.txt' overwrite into table dm.contact_relation;
drop table if exists dm.contact_passenger;
create table dm.contact_passenger (pid string, phone string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/features/contact_passenger.txt' overwrite into table dm.contact_passenger;
drop table if exists dm.passenger_cardid;
create table dm.passenger_cardid (pid bigint, cardid string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/features/passenger_cardid.txt' overwrite into table dm.passenger_cardid;
drop table if exists dm.passenger_sex_label;
create table dm.passenger_sex_label (pid bigint, sex int)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/features/passenger_sex_label.txt' overwrite into table dm.passenger_sex_label;
