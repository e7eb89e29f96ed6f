#!/usr/bin/env bash
# Stand-in TLS keys: makes, once, the key store of the stand-in server (stubs/java/stubs/StandInServer.java)
# and a trust store that holds only its self-signed certificate. Not a real server's key.
# Usage: stubs/keys.sh <outdir>   ->  <outdir>/stand-in.p12, <outdir>/stand-in-trust.p12 (password changeit)
set -euo pipefail
out="${1:?usage: stubs/keys.sh <outdir>}"
[ -f "$out/stand-in.p12" ] && [ -f "$out/stand-in-trust.p12" ] && exit 0
mkdir -p "$out"
rm -f "$out/stand-in.p12" "$out/stand-in-trust.p12" "$out/stand-in.cer"
san="dns:localhost,ip:127.0.0.1,dns:app.example,dns:backend.example,dns:media.example,dns:cdn.example"
san="$san,dns:scenic.example,dns:app-home.example,dns:app-mirror.example,dns:*.aliyuncs.com"
san="$san,dns:apk-bucket.oss-cn-hangzhou.aliyuncs.com"
keytool -genkeypair -noprompt -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=stand-in server" -ext "san=$san" \
  -storetype PKCS12 -keystore "$out/stand-in.p12" -storepass changeit -keypass changeit
keytool -exportcert -alias stand-in -keystore "$out/stand-in.p12" -storepass changeit -file "$out/stand-in.cer"
keytool -importcert -noprompt -alias stand-in -file "$out/stand-in.cer" \
  -storetype PKCS12 -keystore "$out/stand-in-trust.p12" -storepass changeit
rm -f "$out/stand-in.cer"
