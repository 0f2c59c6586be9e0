#!/bin/sh
# Starts the UEBA from this home: the app server (com.adventnet.mfw.Starter) runs the services of conf/services.conf
# (UEBAService: Elasticsearch, Redis, ...) and the web application webapps/analytics; SIGTERM or Ctrl-C stops them.
cd "$(dirname "$0")" || exit 1
chmod +x ../elasticsearch/bin/elasticsearch.bat ../redis/bin/redis-server.exe tasklist.exe Taskkill.exe
# tasklist.exe and Taskkill.exe of this folder stand in for the Windows commands the UEBA calls
PATH="$(pwd):$PATH"
export PATH
JAVA_HOME="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}"
export JAVA_HOME
exec "$JAVA_HOME/bin/java" --add-opens java.base/java.util.concurrent.atomic=ALL-UNNAMED --add-opens java.base/java.lang=ALL-UNNAMED \
  -Dserver.home=.. -Djava.util.logging.config.file=../conf/logging.properties -cp "../lib/*:../lib/classes" com.adventnet.mfw.Starter ..
