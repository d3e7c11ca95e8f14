select phone, app_ids from dm.age_ensemble_apps
