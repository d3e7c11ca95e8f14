-- Sample tables of the age classify starts: the passengers' phones, their contact relations, age
-- levels and ID numbers (AgeSemi), and their consume levels (AgePredict).
create database if not exists dm;
drop table if exists dm.age_passenger;
create table dm.age_passenger (pid string, phone string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/age_classify/passenger.txt' overwrite into table dm.age_passenger;
drop table if exists dm.age_relation;
create table dm.age_relation (phone string, friend_phone string, relation string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/age_classify/relation.txt' overwrite into table dm.age_relation;
drop table if exists dm.age_level;
create table dm.age_level (pid bigint, age_level int)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/age_classify/age_level.txt' overwrite into table dm.age_level;
drop table if exists dm.age_user_info;
create table dm.age_user_info (pid bigint, id_number string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/age_classify/user_info.txt' overwrite into table dm.age_user_info;
drop table if exists dm.age_consume;
create table dm.age_consume (pid bigint, name string, weight string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/age_classify/consume.txt' overwrite into table dm.age_consume;
