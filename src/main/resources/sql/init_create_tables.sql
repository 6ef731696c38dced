-- Tables of the Subversion plugin (MariaDB, InnoDB: a sync locks its repository's settings row).
CREATE TABLE IF NOT EXISTS plugin_mst_repository_settings (
  repo_id INT NOT NULL AUTO_INCREMENT,
  service_id INT NOT NULL,
  setting_enable INT NOT NULL DEFAULT 0,
  repository_type INT NOT NULL DEFAULT 1,
  repository_name VARCHAR(255) NULL,
  repository_path VARCHAR(2048) NOT NULL DEFAULT '',
  username VARCHAR(255) NULL,
  password TEXT NULL,
  private_key TEXT NULL,
  passphrase TEXT NULL,
  port_number INT NULL,
  update_date DATETIME NULL,
  update_user INT NULL,
  sync_date DATETIME NULL,
  PRIMARY KEY (repo_id),
  KEY idx_repository_settings_service (service_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS plugin_mst_repository_using_project (
  repo_id INT NOT NULL,
  project_id INT NOT NULL,
  PRIMARY KEY (repo_id, project_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS plugin_mst_repository_error (
  repo_id INT NOT NULL,
  error_id INT NOT NULL,
  update_date DATETIME NULL,
  error_info_en TEXT NULL,
  error_info_ja TEXT NULL,
  KEY idx_repository_error_repo (repo_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS plugin_tran_repository_revision (
  id INT NOT NULL AUTO_INCREMENT,
  repo_id INT NOT NULL,
  ext_revision BIGINT NOT NULL,
  author VARCHAR(255) NULL,
  date DATETIME(3) NULL,
  message TEXT NULL,
  PRIMARY KEY (id),
  KEY idx_repository_revision_repo (repo_id, date)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS plugin_tran_repository_file (
  id INT NOT NULL AUTO_INCREMENT,
  revision_id INT NULL,
  ext_file_name VARCHAR(2560) NOT NULL,
  change_type INT NOT NULL,
  line_count VARCHAR(255) NULL,
  PRIMARY KEY (id),
  KEY idx_repository_file_revision (revision_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS plugin_tran_bug (
  repo_id INT NOT NULL,
  project_id INT NOT NULL,
  bug_id INT NOT NULL,
  repo_revision_id INT NOT NULL,
  KEY idx_tran_bug (repo_id, project_id, bug_id, repo_revision_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
