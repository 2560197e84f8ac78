#!/bin/bash
# Builds SGW and runs its tests: sets up MariaDB with the schema and sample data
# (scripts/db-setup.sh), starts the stand-in for the remote services on 127.0.0.1:18090
# (stubs/RemoteServices.java), runs the tests, and stops the stand-in again.
set -e
cd "$(dirname "$0")/.."
bash scripts/db-setup.sh
if ! (echo > /dev/tcp/127.0.0.1/18090) 2>/dev/null; then
  mkdir -p target
  java stubs/RemoteServices.java 18090 > target/stub.log 2>&1 &
  STUB=$!
  trap 'kill $STUB' EXIT
  for i in $(seq 1 60); do (echo > /dev/tcp/127.0.0.1/18090) 2>/dev/null && break; sleep 1; done
fi
mvn -B test
