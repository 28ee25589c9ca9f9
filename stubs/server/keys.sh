#!/bin/bash
# Makes the stand-ins' self-signed TLS key (keystore) and a trust store holding its certificate,
# in target/stubs/, when missing. Password of both: changeit.
set -e
cd "$(dirname "$0")/../.."
d=target/stubs
mkdir -p $d
[ -f $d/server.p12 ] && [ -f $d/truststore.p12 ] && [ -f $d/server.crt ] && exit 0
rm -f $d/server.p12 $d/truststore.p12 $d/server.crt
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=game-server.example \
    -ext SAN=dns:game-server.example,dns:game-api.example,dns:api.example,dns:backend.example,dns:ads.example \
    -keystore $d/server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias stub -keystore $d/server.p12 -storepass changeit -file $d/server.crt
keytool -importcert -noprompt -alias stub -file $d/server.crt -keystore $d/truststore.p12 -storetype PKCS12 -storepass changeit
