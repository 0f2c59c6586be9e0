#!/bin/sh
# Stand-in for Elasticsearch 6.2's start script: runs the 6.2.4 server of Maven Central's jars (../../lib) with the
# config the UEBA writes (ES_PATH_CONF) and ES_JAVA_OPTS, in the foreground; its pid goes to ../elasticsearch-pid.txt.
cd "$(dirname "$0")" || exit 1
es=$(cd .. && pwd)
mkdir -p "$es/data/log"
printf %s $$ > "$es/elasticsearch-pid.txt"
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" $ES_JAVA_OPTS -Des.path.home="$es" -cp "$es/../lib/*" "$es/bin/ESNode.java" "$@" \
  >> "$es/data/log/elasticsearch.txt" 2>&1
