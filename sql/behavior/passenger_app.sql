select phone, app_id_list, app_name_list, app_intro_list
from dm.behavior_app
where dt = '%s'
