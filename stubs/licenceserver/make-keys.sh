#!/usr/bin/env bash
# Key material for the licence-server STAND-IN (LicenceServerStandIn.java beside this file).
# Writes into DIR: ca.crt, the CA that both sides trust; license.cert and license.key, the client
# certificate and its PKCS#8 key; license-pub.der, the public half of the stand-in's signing key;
# and the stand-in's own server.p12 (a certificate for 127.0.0.1) and sign.pk8 (its signing key).
# Usage: bash stubs/licenceserver/make-keys.sh DIR
set -euo pipefail
dir=${1:?usage: make-keys.sh DIR}
mkdir -p "$dir" && cd "$dir"
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.crt -days 30 -subj "/CN=stand-in licence CA" 2>/dev/null
issue() {  # file name, common name, extension
  openssl req -newkey rsa:2048 -nodes -keyout "$1.key" -out "$1.csr" -subj "/CN=$2" 2>/dev/null
  openssl x509 -req -in "$1.csr" -CA ca.crt -CAkey ca.key -CAcreateserial -days 30 -out "$1.crt" \
    -extfile <(echo "$3") 2>/dev/null
}
issue server 127.0.0.1 "subjectAltName=IP:127.0.0.1"
issue license licence-client "extendedKeyUsage=clientAuth"
mv license.crt license.cert
openssl pkcs12 -export -in server.crt -inkey server.key -out server.p12 -passout pass:stand-in
openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out sign.key 2>/dev/null
openssl pkcs8 -topk8 -nocrypt -in sign.key -outform DER -out sign.pk8
openssl pkey -in sign.key -pubout -outform DER -out license-pub.der
rm -f ./*.csr ca.srl ca.key server.key server.crt sign.key
