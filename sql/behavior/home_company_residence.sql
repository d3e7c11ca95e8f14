select pid, home_lng, home_lat, company_lng, company_lat, residence_lng, residence_lat
from dm.behavior_home_company
where dt > '%s' and dt <= '%s'
