#!/usr/bin/env bash
# Starts the app the way its host runs it: under Robolectric, with the stand-ins of stubs/,
# and prints what its screen shows (standin.host.Launcher).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile
mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED -Dstart.ms="${START_MS:-5000}" -Dstart.lock="${START_LOCK:-false}" \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
  org.junit.runner.JUnitCore standin.host.Launcher
