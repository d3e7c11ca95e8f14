select pid, all_pois, start_all_pois, dest_all_pois, start_poi_cates, dest_poi_cates,
  start_famous_areas, dest_famous_areas, start_poi_cut, dest_poi_cut
from dm.behavior_weekly_location
where dt = '%s'
