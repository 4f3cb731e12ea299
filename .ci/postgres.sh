#!/usr/bin/env bash
# Starts the sales database for the tests (run as root): PostgreSQL from Debian on 127.0.0.1:5432, database
# greenzone owned by user marketplace (password marketplace), with the schema shipped in the main code.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! pg_isready -q -h 127.0.0.1 -p 5432 2>/dev/null; then
  command -v pg_ctlcluster >/dev/null || { apt-get update -qq; DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null; }
  v=$(ls /usr/lib/postgresql | sort -n | tail -1)
  pg_lsclusters -h | grep -q "^$v main" || pg_createcluster -p 5432 "$v" main >/dev/null
  pg_ctlcluster "$v" main start || true
  for _ in $(seq 30); do pg_isready -q -h 127.0.0.1 -p 5432 && break; sleep 1; done
fi
sql() { runuser -u postgres -- psql -qtAX "$@"; }
[ -n "$(sql -c "SELECT 1 FROM pg_roles WHERE rolname = 'marketplace'")" ] || sql -c "CREATE ROLE marketplace LOGIN PASSWORD 'marketplace'"
[ -n "$(sql -c "SELECT 1 FROM pg_database WHERE datname = 'greenzone'")" ] || sql -c "CREATE DATABASE greenzone OWNER marketplace"
export PGPASSWORD=marketplace
gz() { psql -qtAX -v ON_ERROR_STOP=1 -h 127.0.0.1 -p 5432 -U marketplace -d greenzone "$@"; }
[ -n "$(gz -c "SELECT to_regclass('sale')")" ] || gz -f 001_com/src/main/resources/greenzone/schema.sql
