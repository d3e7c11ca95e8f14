select pid, age_level from dm.age_ensemble_level
