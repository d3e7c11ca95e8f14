select phone, idno from dm.age_ensemble_driver_idno
