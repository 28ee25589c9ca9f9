#!/usr/bin/env bash
# Starts the app under Robolectric, as a phone would, and runs a script of commands on it
# (README, Run): bash run.sh [SCRIPT]. With no script it starts the app and prints the first screen.
set -euo pipefail
script=""
if [ $# -gt 0 ]; then
    [ -f "$1" ] || { echo "run.sh: no script $1" >&2; exit 2; }
    script=$(realpath "$1")
fi
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res
fi
# Each run its own JVM (its own in-memory preferences) and temp dir (libGDX unpacks natives there)
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
# One build at a time; the class path is kept in target/ until pom.xml changes. Each run takes a
# copy of what was built, as a build rewrites all of it while another run may still load from it.
mkdir -p target
(
    flock 9
    mvn -B -ntp -q test-compile
    if [ ! -s target/run-cp.txt ] || [ pom.xml -nt target/run-cp.txt ]; then
        mvn -B -ntp -q dependency:build-classpath -Dmdep.outputFile=target/run-cp.txt
    fi
    cp -r target/classes target/test-classes target/resources.ap_ "$tmp"
) 9>target/.build.lock
echo "android_resource_apk=$tmp/resources.ap_" > "$tmp/test-classes/com/android/tools/test_config.properties"
# The game server and web API stand-ins (README, Servers), once for all runs
bash stubs/server/start.sh
cp=$(tr ':' '\n' < target/run-cp.txt | grep -v '\.aar$' | paste -sd:)
java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
    -Djava.io.tmpdir="$tmp" -Dscript="$script" -Djdk.net.hosts.file=stubs/server/hosts \
    -Djavax.net.ssl.trustStore=target/stubs/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
    -cp "$tmp/test-classes:$tmp/classes:$cp" org.junit.runner.JUnitCore com.zaldania.matatu.ScriptRunner
