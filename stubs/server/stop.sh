#!/bin/bash
# Stops the stand-ins that start.sh started.
cd "$(dirname "$0")/../.."
pid=target/stubs/server.pid
[ -f $pid ] || exit 0
kill "$(cat $pid)" 2>/dev/null
for i in $(seq 50); do kill -0 "$(cat $pid)" 2>/dev/null || break; sleep 0.1; done
rm -f $pid
