select cityname, cityid from address.area_dictionary
