#!/usr/bin/env bash
# Runs SIA's example against the MongoDB stand-in in stubs/; the RabbitMQ broker must be running
# on localhost. Builds the library, starts the stand-in with example/config.json, runs
# SendExample and stops the stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."

mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/example.classpath
cp="target/classes:$(cat target/example.classpath)"
javac -d target/example -cp "$cp" example/SendExample.java

java -cp "$cp" stubs/MongoServerStandIn.java 127.0.0.1:27217 example/config.json > target/mongo-stand-in.log 2>&1 &
stand_in=$!
trap 'kill $stand_in' EXIT
until grep -q "ready" target/mongo-stand-in.log; do
  kill -0 $stand_in 2>/dev/null || { cat target/mongo-stand-in.log; exit 1; }
  sleep 0.2
done

java -cp "example:target/example:$cp" SendExample
