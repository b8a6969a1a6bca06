CREATE TABLE token (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    t_name TEXT,
    t_id TEXT,
    t_serial_n TEXT,
    t_type INTEGER DEFAULT -1,
    t_description TEXT,
    user_name TEXT,
    t_status INTEGER DEFAULT 0,
    t_digits INTEGER DEFAULT 6,
    t_checksum INTEGER DEFAULT 0,
    t_two_way INTEGER DEFAULT 0,
    t_lock_to_device INTEGER DEFAULT 0,
    t_sync_size INTEGER DEFAULT 2,
    t_counter INTEGER DEFAULT 1,
    t_timer INTEGER DEFAULT 60,
    t_sleep INTEGER DEFAULT 5,
    t_exp_date INTEGER DEFAULT 0,
    t_client_key_length INTEGER DEFAULT 20,
    t_server_key_length INTEGER DEFAULT 20,
    t_service_url TEXT,
    t_server_key BLOB,
    t_client_key BLOB,
    t_ocra_suite TEXT,
    t_seed TEXT,
    t_version INTEGER DEFAULT 0,
    t_last_generate_date_time INTEGER DEFAULT 0,
    t_company__id INTEGER DEFAULT -1,
    t_project_number TEXT,
    t_project_id TEXT,
    t_reg_id TEXT,
    t_obtain_method INTEGER DEFAULT -1,
    t_status_in_app INTEGER DEFAULT 2,
    t_dps_url TEXT
);
CREATE TABLE company (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    company_id TEXT,
    company_name TEXT,
    company_logo_name TEXT,
    company_logo_url TEXT,
    company_update_url TEXT
);
CREATE TABLE tindex (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    position INTEGER
);
CREATE TABLE pin (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    status INTEGER DEFAULT 0,
    retry INTEGER DEFAULT 0,
    max_retry INTEGER DEFAULT 3,
    master_key BLOB,
    pinhash BLOB
);
CREATE TABLE lockout (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    is_enabled INTEGER DEFAULT 0,
    is_locked INTEGER DEFAULT 0,
    max_retry INTEGER DEFAULT 3,
    fail_count INTEGER DEFAULT 0,
    lockout_len INTEGER DEFAULT 3,
    lock_date INTEGER DEFAULT 0
);
CREATE TABLE idle (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    is_enabled INTEGER DEFAULT 0,
    max_idle INTEGER DEFAULT 5
);
