#!/usr/bin/env bash
# Stand-in for the host's database server: installs Debian's PostgreSQL when it is missing, starts
# it, creates the role and database named in runtime-options.conf, loads schema.sql and writes
# runtime-options.conf where DBOperation reads it. Run as root.
set -euo pipefail
cd "$(dirname "$0")"
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
version=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$version main" || pg_createcluster "$version" main >/dev/null
pg_ctlcluster "$version" main start >/dev/null 2>&1 || true
for i in $(seq 30); do pg_isready -q -h localhost && break; sleep 1; done
runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 <<'SQL'
SELECT 'CREATE ROLE ctfuser LOGIN PASSWORD ''ctfpass''' WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'ctfuser')\gexec
SELECT 'CREATE DATABASE ctfdb OWNER ctfuser' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'ctfdb')\gexec
SQL
PGPASSWORD=ctfpass psql -q -v ON_ERROR_STOP=1 -h localhost -U ctfuser -d ctfdb -f schema.sql
install -D -m 644 runtime-options.conf /opt/galroto/teamforge/runtime/conf/runtime-options.conf
