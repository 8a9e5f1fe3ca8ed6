#!/bin/sh
# Stand-in server for the app's survey backend: makes its TLS key and certificate with keytool.
# Writes tls/server.p12 (server key, PKCS12), tls/server.crt (PEM, for curl --cacert) and tls/truststore.jks
# (for -Djavax.net.ssl.trustStore). Store password: changeit. The names come from the hosts file beside this script.
set -e
here=$(cd "$(dirname "$0")" && pwd)
tls="$here/tls"
mkdir -p "$tls"
rm -f "$tls/server.p12" "$tls/server.crt" "$tls/truststore.jks"
names=$(sed 's/#.*//' "$here/hosts" | awk '{ for (i = 2; i <= NF; i++) print $i }')
first=$(echo "$names" | head -n 1)
san=""
for n in $names; do san="${san}dns:$n,"; done
san="${san}dns:*.vendorhost.example,ip:127.0.0.1"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
	-dname "CN=$first, O=Stand-in survey server" -ext "SAN=$san" \
	-keystore "$tls/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias standin -keystore "$tls/server.p12" -storepass changeit -file "$tls/server.crt"
keytool -importcert -noprompt -alias standin -file "$tls/server.crt" -keystore "$tls/truststore.jks" \
	-storetype JKS -storepass changeit
echo "made $tls/server.p12, $tls/server.crt, $tls/truststore.jks"
