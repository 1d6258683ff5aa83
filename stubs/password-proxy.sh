#!/bin/bash
# Stand-in for the vendor's host password-proxy.example: serves target/PasswordProxy.war at /PasswordProxy over HTTPS on 443 of this machine (as root)
set -euo pipefail
cd "$(dirname "$0")/.."
[ -f target/proxy-cert/keystore.p12 ] || bash stubs/make-proxy-cert.sh target/proxy-cert
exec mvn -B -o jetty:deploy-war@proxy "$@"
