#!/usr/bin/env bash
# Compiles the app's manifest and resources with Debian's aapt, together with the libraries' resources
# unpacked by ../libs: R classes with final ids for the app and each library package, the resource
# package for Robolectric, and the test config that points Robolectric at both.
set -euo pipefail
root=$(cd "$1" && pwd); target=$2
libs="$root/libs/target"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
args=(-S "$root/src/main/res")
for res in "$libs"/aar-res/*; do args+=(-S "$res"); done
packages=$(grep -v '^com.melvadex.mybus$' "$libs/aar-packages.txt" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M "$root/src/main/AndroidManifest.xml" "${args[@]}" -A "$root/src/main/assets" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.melvadex.mybus
PROPS
