#!/usr/bin/env bash
# Unpacks the AARs Maven copied into target/aar, runs aapt over the app's and the AARs' resources
# (R classes and the resource apk Robolectric reads), once for the cashier package and once for
# the waiter copy of the manifest, and writes the test configs that point Robolectric at them.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/aar-res" "$target/generated-sources/aapt" "$target/test-config/com/android/tools" "$target/waiter"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar-res/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$target/classes"; fi
    if [ -d "$dir/res" ]; then
      # aapt v1 rejects <id name="x"/> inside values files.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$( (grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" || true) | head -1 | sed 's/package="\(.*\)"/\1/')
    if [ -n "$pkg" ]; then packages+=("$pkg"); fi
  fi
done
extra=$(IFS=:; echo "com.pelnoza.poshost.shared${packages[*]:+:${packages[*]}}")

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -I "$framework" -A src/main/assets \
  -F "$target/resources.ap_" -J "$target/generated-sources/aapt" --extra-packages "$extra"

sed -e 's/package="com.pelnoza.poshost"/package="com.pelnoza.waiter"/' -e 's/com.pelnoza.poshost.updates/com.pelnoza.waiter.updates/' src/main/AndroidManifest.xml > "$target/waiter/AndroidManifest.xml"
aapt package -f --auto-add-overlay -M "$target/waiter/AndroidManifest.xml" \
  -S src/main/res "${res_args[@]}" -I "$framework" -A src/main/assets -F "$target/waiter/resources.ap_"

cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.pelnoza.poshost
PROPS
cat > "$target/waiter/test_config.properties" <<PROPS
android_merged_manifest=$target/waiter/AndroidManifest.xml
android_resource_apk=$target/waiter/resources.ap_
android_custom_package=com.pelnoza.waiter
PROPS
