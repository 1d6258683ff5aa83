#!/bin/bash
# Stand-in for password-proxy.example's CA-signed certificate: makes DIR/keystore.p12 (the server's key) and DIR/truststore.p12 (for -Djavax.net.ssl.trustStore) and DIR/proxy.pem (for curl), password changeit
set -euo pipefail
dir=${1:-target/proxy-cert}
keytool=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
mkdir -p "$dir"
rm -f "$dir/keystore.p12" "$dir/truststore.p12" "$dir/proxy.pem"
"$keytool" -genkeypair -alias proxy -keyalg RSA -keysize 2048 -validity 3650 -dname CN=password-proxy.example \
  -ext SAN=dns:password-proxy.example -storetype PKCS12 -keystore "$dir/keystore.p12" -storepass changeit -keypass changeit
"$keytool" -exportcert -rfc -alias proxy -keystore "$dir/keystore.p12" -storepass changeit -file "$dir/proxy.pem"
"$keytool" -importcert -noprompt -alias proxy -file "$dir/proxy.pem" -storetype PKCS12 -keystore "$dir/truststore.p12" -storepass changeit
