#!/bin/sh
# The Ejava launcher that the watchdog runs as <sdkhome>/bin/ejava.cmd stop (the Windows name
# kept). The jars: $SDKME_CLASSPATH, else this project's build output.
home=$(cd "$(dirname "$0")/.." && pwd)
exec java -Dsdkhome="$home" -cp "${SDKME_CLASSPATH:-$home/../desktop/target/sdkme-desktop-1.0-SNAPSHOT.jar:$home/../desktop/target/lib/*}" com.sonyericsson.sdkme.tools.Ejava "$@"
