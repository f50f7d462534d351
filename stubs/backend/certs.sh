#!/usr/bin/env bash
# Creates, when missing, the backend stand-in's TLS files in OUTDIR:
#   server.p12  key pair + self-signed certificate (alias backend, PKCS12, password changeit),
#               valid for every name in stubs/backend/hosts, localhost and 127.0.0.1;
#   trust.p12   PKCS12 trust store (password changeit) holding that certificate.
# Usage (from the project root): bash stubs/backend/certs.sh OUTDIR
# Quiet on success; on failure prints keytool's output and exits non-zero.
set -euo pipefail

if [ $# -ne 1 ] || [ -z "$1" ]; then
    echo "usage: $0 OUTDIR" >&2
    exit 2
fi
out=$1
here=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
hosts=$here/hosts
pass=changeit
alias=backend

mkdir -p "$out"
server=$out/server.p12
trust=$out/trust.p12

log=$(mktemp)
crt=$(mktemp)
trap 'rm -f "$log" "$crt"' EXIT

run() {
    if ! "$@" >"$log" 2>&1; then
        cat "$log" >&2
        echo "certs.sh: failed: $*" >&2
        exit 1
    fi
}

if [ ! -f "$server" ]; then
    # Every host name of the hosts file (comments and addresses left out), then localhost.
    names=$(sed -e 's/#.*//' "$hosts" | awk '{ for (i = 2; i <= NF; i++) print $i }')
    san=$(printf '%s\nlocalhost\n' "$names" | awk 'NF && !seen[$0]++ { printf "%sdns:%s", sep, $0; sep = "," }')
    san="$san,ip:127.0.0.1"
    # A new key makes any older trust store useless.
    rm -f "$trust"
    run keytool -genkeypair -keyalg RSA -keysize 2048 -alias "$alias" \
        -storetype PKCS12 -keystore "$server" -storepass "$pass" -keypass "$pass" \
        -dname "CN=reg.server.example" -validity 3650 -ext "SAN=$san"
fi

if [ ! -f "$trust" ]; then
    run keytool -exportcert -alias "$alias" -keystore "$server" -storetype PKCS12 \
        -storepass "$pass" -file "$crt"
    run keytool -importcert -noprompt -alias "$alias" -file "$crt" \
        -keystore "$trust" -storetype PKCS12 -storepass "$pass"
fi
