#!/bin/sh
# Prerequisites of an Elasticsearch start (open files), then the start command given as arguments
ulimit -n 65536 2>/dev/null
exec sh "$@"
