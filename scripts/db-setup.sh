#!/bin/bash
# Installs MariaDB from Debian's packages if missing, starts it on loopback, and creates the
# sgw database and user with the schema and the sample data. Run as root; safe to run again.
set -e
cd "$(dirname "$0")/.."
if ! command -v mysqld_safe >/dev/null; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
if ! mariadb-admin -uroot ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mysqld_safe --user=mysql --bind-address=127.0.0.1 >/dev/null 2>&1 &)
  for i in $(seq 1 60); do mariadb-admin -uroot ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -uroot <<SQL
CREATE DATABASE IF NOT EXISTS sgw;
CREATE USER IF NOT EXISTS 'sgw'@'localhost' IDENTIFIED BY 'sgw';
CREATE USER IF NOT EXISTS 'sgw'@'127.0.0.1' IDENTIFIED BY 'sgw';
GRANT ALL ON sgw.* TO 'sgw'@'localhost';
GRANT ALL ON sgw.* TO 'sgw'@'127.0.0.1';
SQL
mariadb -uroot sgw < src/main/sql/schema.sql
mariadb -uroot sgw < src/main/sql/sample-data.sql
