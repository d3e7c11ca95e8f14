select pid,
  concat(home_lng, ',', home_lat) as home_lnglat, home_name as home, home_confidence,
  concat(company_lng, ',', company_lat) as company_lnglat, company_name as company, company_confidence,
  concat(residence_lng, ',', residence_lat) as residence_lnglat, residence_name as residence, residence_confidence
from dm.behavior_home_company
where dt > '%s' and dt <= '%s'
