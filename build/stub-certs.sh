#!/usr/bin/env bash
# Makes the test-time network stand-in files (nothing here is committed):
#   target/stub-server.jks  key pair the HTTPS stand-ins serve with (password changeit)
#   target/stub-trust.jks   trust store holding that certificate (-Djavax.net.ssl.trustStore)
#   target/stub-hosts       the update and cloud host names the code names, on loopback
#                           (-Djdk.net.hosts.file)
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target

# The update server answers on 127.0.0.1:443 and the cloud on 127.0.0.2:443.
UPDATE_HOSTS=(
  downloads.example        # AppFamily V6/V7 manifestUrl
  v5.updates.example       # PosBridge UPDATE_MANIFEST_URL, LEGACY_V5_MANIFEST_URL
)
CLOUD_HOSTS=(
  v6.poscloud.example      # ConfigStore DEFAULT_CLOUD_BASE, DEFAULT_CLOUD_ALIASES
  www.poscloud.example     # ConfigStore DEFAULT_CLOUD_ALIASES
  v6.cloud.example         # BaseConfigActivity default cloud
  cloud.example            # BaseHostActivity default cloud
)

HOSTS=("${UPDATE_HOSTS[@]}" "${CLOUD_HOSTS[@]}")
{
  echo "127.0.0.1 localhost"
  for h in "${UPDATE_HOSTS[@]}"; do echo "127.0.0.1 $h"; done
  for h in "${CLOUD_HOSTS[@]}"; do echo "127.0.0.2 $h"; done
} > target/stub-hosts

if [ ! -f target/stub-server.jks ] || [ ! -f target/stub-trust.jks ]; then
  rm -f target/stub-server.jks target/stub-trust.jks target/stub-server.cer
  san="ip:127.0.0.1,ip:127.0.0.2,dns:localhost"
  for h in "${HOSTS[@]}"; do san="$san,dns:$h"; done
  keytool -genkeypair -keystore target/stub-server.jks -storetype JKS -storepass changeit \
    -keypass changeit -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=stub-server" -ext "SAN=$san" -noprompt
  keytool -exportcert -keystore target/stub-server.jks -storepass changeit -alias stub \
    -file target/stub-server.cer
  keytool -importcert -keystore target/stub-trust.jks -storetype JKS -storepass changeit \
    -alias stub -file target/stub-server.cer -noprompt
fi
