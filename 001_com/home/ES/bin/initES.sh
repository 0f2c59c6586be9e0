#!/bin/sh
# Prepares the Elasticsearch home for a start: the data folder given as first argument
mkdir -p "$1" && touch "$(dirname "$0")/initialized"
