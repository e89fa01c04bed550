#!/usr/bin/env bash
# Test certificates for the Identity Vault stand-in, made with keytool.
# Usage: stubs/make-certs.sh <dir> <password>
# Makes in <dir>: ca.crt (a test CA), server.p12 (key for CN=localhost with SAN dns:localhost and
# ip:127.0.0.1, signed by the CA; chain server then CA) and truststore.p12 (the CA under the alias of
# its SHA-256 fingerprint, colon-separated hex as keytool prints it). All keystores are PKCS12 and
# take <password>.
set -euo pipefail
if [ $# -ne 2 ]; then
  echo "Usage: $0 <dir> <password>" >&2
  exit 1
fi
dir=$1
pw=$2
mkdir -p "$dir"
cd "$dir"
rm -f ca.p12 ca.crt server.p12 server.csr server.crt truststore.p12

kt() { keytool -noprompt -storetype PKCS12 -storepass "$pw" "$@"; }

kt -genkeypair -keystore ca.p12 -alias ca -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=Identity Vault Test CA" -ext bc:c
kt -exportcert -keystore ca.p12 -alias ca -rfc -file ca.crt

kt -genkeypair -keystore server.p12 -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=localhost"
kt -certreq -keystore server.p12 -alias server -file server.csr
kt -gencert -keystore ca.p12 -alias ca -infile server.csr -outfile server.crt -rfc -validity 3650 \
  -ext san=dns:localhost,ip:127.0.0.1
kt -importcert -keystore server.p12 -alias ca -file ca.crt
kt -importcert -keystore server.p12 -alias server -file server.crt
kt -delete -keystore server.p12 -alias ca

fingerprint=$(keytool -printcert -file ca.crt | awk '/SHA256:/ {print $2}')
kt -importcert -keystore truststore.p12 -alias "$fingerprint" -file ca.crt

rm -f ca.p12 server.csr server.crt
echo "Made ca.crt, server.p12 and truststore.p12 in $dir"
