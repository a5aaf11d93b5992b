#!/bin/bash
# Makes the stand-in HTTPS server's key and the test JVM's trust store (Maven, phase generate-test-resources).
#   target/standin/standin.p12     key + self-signed certificate, SAN = every name in stubs/backend/hosts but localhost
#   target/standin/truststore.p12  that certificate as a trusted entry (-Djavax.net.ssl.trustStore in surefire's argLine)
# Password of both: changeit. Made again when the hosts file changes.
set -euo pipefail
HOSTS=stubs/backend/hosts
D=target/standin
PASS=changeit
if [ -f "$D/truststore.p12" ] && [ "$D/truststore.p12" -nt "$HOSTS" ] && [ "$D/truststore.p12" -nt "$0" ]; then exit 0; fi
rm -rf "$D"; mkdir -p "$D"
san=$(sed 's/#.*//' "$HOSTS" | awk '{for (i = 2; i <= NF; i++) if ($i != "localhost") print "dns:" $i}' | sort -u | paste -sd, -)
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=standin" \
  -ext "SAN=$san" -storetype PKCS12 -keystore "$D/standin.p12" -storepass $PASS -keypass $PASS -noprompt
keytool -exportcert -rfc -alias standin -keystore "$D/standin.p12" -storepass $PASS -file "$D/standin.crt"
keytool -importcert -noprompt -alias standin -file "$D/standin.crt" -storetype PKCS12 -keystore "$D/truststore.p12" -storepass $PASS
