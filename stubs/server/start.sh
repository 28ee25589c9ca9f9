#!/bin/bash
# Starts the game server and web API stand-ins (stubs.server.Servers) in the background, once:
# does nothing while they run. Keys and compiling when needed; pid in target/stubs/server.pid,
# output in target/stubs/server.log, record in target/stubs/record.log.
set -e
cd "$(dirname "$0")/../.."
d=target/stubs
mkdir -p $d
if [ -f $d/server.pid ] && kill -0 "$(cat $d/server.pid)" 2>/dev/null; then exit 0; fi
bash stubs/server/keys.sh
class=target/test-classes/stubs/server/Servers.class
if [ ! -f $d/cp.txt ] || [ ! -f $class ] || [ -n "$(find stubs/server/java -name '*.java' -newer $class)" ]; then
    flock target/.build.lock mvn -B -ntp -q test-compile dependency:build-classpath -Dmdep.outputFile=$d/cp.txt
fi
# Inherits no open files: a lock its caller holds (flock /tmp/mvn.lock ...) would stay held while it runs
for fd in /proc/$$/fd/*; do fd=${fd##*/}; [ "$fd" -gt 2 ] && eval "exec $fd>&-"; done
setsid java -cp "target/test-classes:target/classes:$(cat $d/cp.txt)" stubs.server.Servers >> $d/server.log 2>&1 < /dev/null &
echo $! > $d/server.pid
for i in $(seq 150); do
    if (for p in 8083 443 80 8090; do exec 3<>/dev/tcp/127.0.0.1/$p || exit 1; done) 2>/dev/null; then
        echo "stand-ins running (pid $(cat $d/server.pid))"
        exit 0
    fi
    if ! kill -0 "$(cat $d/server.pid)" 2>/dev/null; then
        rm -f $d/server.pid
        tail -20 $d/server.log
        echo "stand-ins failed to start" >&2
        exit 1
    fi
    sleep 0.2
done
echo "stand-ins did not answer in 30 s" >&2
exit 1
