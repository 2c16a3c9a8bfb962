#!/bin/sh
# Assembles a runnable Equinox installation of the Device Explorer in desktop/target/explorer (the
# platform's bundles from Maven Central, build/explorer/pom.xml; the project's bundle made of
# desktop/target/classes and desktop/src/main/bundle) and starts the application in it.
# Usage: build/explorer.sh SDKHOME [more Eclipse/Equinox arguments]
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
OUT=$ROOT/desktop/target/explorer
SDKHOME=$(cd "$1" && pwd); shift
mvn -B -q -f "$ROOT/pom.xml" -DskipTests package
mvn -B -q -f "$ROOT/build/explorer/pom.xml" package
python3 "$ROOT/build/explorer_bundles.py" "$OUT" "$ROOT/desktop/target/classes" "$ROOT/desktop/src/main/bundle"
exec java -Dsdkhome="$SDKHOME" -jar "$OUT"/plugins/org.eclipse.osgi-*.jar \
  -clean -configuration "$OUT/configuration" -data "$OUT/workspace" -application com.sonyericsson.sdkme.application -consoleLog "$@"
