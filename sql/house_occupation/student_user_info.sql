select uid as pid, corp, employ, trade_id
from dm.house_occupation_user_info
where concat(year, month, day) = '%s'
