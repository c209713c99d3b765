#!/bin/sh
# Starts the stand-in payment server (port 8611, seed stubs/seed.txt) and then the UI in Jetty
# (http://localhost:8080/ui/). Arguments go to `mvn jetty:run`, e.g. -Djetty.http.port=9090.
cd "$(dirname "$0")/.." || exit 1
mvn -q -B compile || exit 1
java -cp target/classes standin.StandInServer 8611 stubs/seed.txt &
SERVER=$!
trap 'kill $SERVER' EXIT INT TERM
mvn -B jetty:run "$@"
