select lnglat, home, home_poi, company, company_poi, residence, residence_poi, city from address.coordinate_dictionary
