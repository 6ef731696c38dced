-- Brings an earlier install's tables to 1.2: named repositories, each linked to projects, and
-- commit dates with milliseconds. Safe on a fresh database and when run twice.
ALTER TABLE IF EXISTS plugin_mst_repository_settings ADD COLUMN IF NOT EXISTS repository_name VARCHAR(255) NULL AFTER repository_type;

ALTER TABLE IF EXISTS plugin_tran_repository_revision MODIFY COLUMN date DATETIME(3) NULL;

CREATE TABLE IF NOT EXISTS plugin_mst_repository_using_project (
  repo_id INT NOT NULL,
  project_id INT NOT NULL,
  PRIMARY KEY (repo_id, project_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
