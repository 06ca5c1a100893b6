#!/usr/bin/env bash
# Compiles src/main/res with the AARs' res against Debian's framework-res.apk: writes the R classes
# (the app's and each AAR package's) to <target>/generated-sources/r, the resource apk to
# <target>/resources.ap_, and the file through which Robolectric finds them.
set -euo pipefail
root=$1 target=$2 unpacked=$3
gen=$target/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen" "$target/test-classes/com/android/tools"
args=(); pkgs=()
for d in "$unpacked"/*; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  [ -d "$d/res" ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" com.evsaria.dev.android.androiddevsup | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$gen" -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${args[@]}" --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=ru.brinetia.intercom
PROPS
