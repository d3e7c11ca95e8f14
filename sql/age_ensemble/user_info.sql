select pid, idno from dm.age_ensemble_user_info
