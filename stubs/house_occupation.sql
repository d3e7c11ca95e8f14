-- Sample tables of the house asset and occupation starts: dm.house_occupation_home_company (the home
-- and company of each passenger, coordinates as lng#lat, a missing one as the string null) and
-- dm.house_occupation_user_info (corp, employ, age and trade of each passenger, one partition a day).
-- The house files and the school dictionary are in stubs/data/house_occupation.
create database if not exists dm;
drop table if exists dm.house_occupation_home_company;
create table dm.house_occupation_home_company (pid string, home string, home_lnglat string, home_poi string,
home_area string, home_confidence string, company string, company_lnglat string, company_poi string,
company_area string, company_confidence string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/house_occupation/home_company.txt'
overwrite into table dm.house_occupation_home_company;
drop table if exists dm.house_occupation_user_info;
create table dm.house_occupation_user_info (uid string, corp string, employ string, age string, trade_id int)
partitioned by (year string, month string, day string)
row format delimited fields terminated by '\t';
load data local inpath 'stubs/data/house_occupation/user_info_20160920.txt'
overwrite into table dm.house_occupation_user_info partition (year='2016', month='09', day='20');
