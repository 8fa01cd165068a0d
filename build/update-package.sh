#!/usr/bin/env bash
# Makes the package the update server stand-in offers (nothing here is committed):
#   target/update/pos-update.apk  a real archive: package com.pelnoza.poshost, versionCode 2 (the
#                                 app's manifest says 1), signed with the key below by
#                                 Debian's apksigner (APK Signature Scheme v2 only)
#   target/update/signer.cer      the signing certificate (DER); a test gives it to the installed
#                                 app so both report the same signer
#   target/update/signer.p12      the signing key (password changeit)
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/update
mkdir -p "$out"
[ -f "$out/pos-update.apk" ] && [ -f "$out/signer.cer" ] && exit 0

cat > "$out/AndroidManifest.xml" <<'EOF'
<?xml version="1.0" encoding="utf-8"?>
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="com.pelnoza.poshost"
    android:versionCode="2"
    android:versionName="2.0">
    <uses-sdk android:minSdkVersion="24" />
    <application android:label="update" />
</manifest>
EOF
rm -f "$out/signer.p12" "$out/unsigned.apk"
aapt package -f -M "$out/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/unsigned.apk"
keytool -genkeypair -keystore "$out/signer.p12" -storetype PKCS12 -storepass changeit -keypass changeit \
  -alias update -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=update-signer" -noprompt
keytool -exportcert -keystore "$out/signer.p12" -storepass changeit -alias update -file "$out/signer.cer"
apksigner sign --ks "$out/signer.p12" --ks-pass pass:changeit --ks-key-alias update \
  --v1-signing-enabled false --v2-signing-enabled true --v3-signing-enabled false \
  --out "$out/pos-update.apk" "$out/unsigned.apk"
