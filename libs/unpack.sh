#!/usr/bin/env bash
# Unpacks every AAR in $1/aars: classes.jar into $1/classes, res/ into $1/aar-res/<aar>,
# and writes $1/aar-packages.txt (the library packages that get an R class).
set -euo pipefail
target=$1
mkdir -p "$target/classes" "$target/aar-res"
: > "$target/aar-packages.txt"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    rm -rf "$target/aar-res/$name"; cp -r "$dir/res" "$target/aar-res/$name"
    # Debian's aapt reads ids only in the <item type="id"> form
    grep -rl '<id name=' "$target/aar-res/$name" | xargs -r sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' || true
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1 >> "$target/aar-packages.txt"
  fi
done
