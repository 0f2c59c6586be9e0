#!/bin/sh
# Starts the DAE stand-alone from this home: StandaloneService [timeLimitMs]
cd "$(dirname "$0")" || exit 1
exec java --add-opens java.base/java.util.concurrent.atomic=ALL-UNNAMED --add-opens java.base/java.lang=ALL-UNNAMED \
  -Dserver.home=.. -cp "../lib/*:../lib/classes" com.zoho.za.dae.service.StandaloneService "$@"
