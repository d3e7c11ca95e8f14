-- Sample tables of the industry starts: company locations (GeohashIndustryDistribution), and the
-- passengers' phones, their contact relations and industry labels (IndustryPropagation).
create database if not exists dm;
drop table if exists dm.industry_company_location;
create table dm.industry_company_location (pid string, lat string, lng string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/industry/company_location.txt' overwrite into table dm.industry_company_location;
drop table if exists dm.industry_passenger;
create table dm.industry_passenger (pid string, phone string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/industry/passenger.txt' overwrite into table dm.industry_passenger;
drop table if exists dm.industry_friend_relation;
create table dm.industry_friend_relation (phone string, friend_phone string, relation string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/industry/friend_relation.txt' overwrite into table dm.industry_friend_relation;
drop table if exists dm.industry_label;
create table dm.industry_label (pid bigint, industry int, weight double)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/industry/label.txt' overwrite into table dm.industry_label;
drop table if exists dm.industry_test_label;
create table dm.industry_test_label (pid bigint, industry int)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/industry/test_label.txt' overwrite into table dm.industry_test_label;
