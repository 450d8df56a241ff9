-- Stand-in for the host's database: only the tables and columns DBOperation uses, and example users
-- matching seed.json (admin is the local user).
SET client_min_messages = warning;
DROP TABLE IF EXISTS audit_change, audit_entry, integration_data_value, sfuser;
CREATE TABLE sfuser (id varchar(32) PRIMARY KEY, username varchar(255) UNIQUE NOT NULL, is_local_user boolean NOT NULL);
CREATE TABLE audit_entry (id varchar(32) PRIMARY KEY, object_id varchar(32) NOT NULL, date_created timestamptz NOT NULL);
CREATE TABLE audit_change (audit_entry_id varchar(32) NOT NULL REFERENCES audit_entry, property_name varchar(255) NOT NULL,
  new_value text);
CREATE TABLE integration_data_value (name varchar(255) NOT NULL, value text);

INSERT INTO sfuser VALUES ('user1001', 'admin', true), ('user1002', 'jdoe', false), ('user1003', 'asmith', false),
  ('user1004', 'bgone', false), ('user1005', 'cold', false);
