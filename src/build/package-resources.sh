#!/usr/bin/env bash
# Packages the manifest, res/ and assets with the res/ of each AAR that carries resources into the
# apk that Robolectric loads, as an Android build merges them, and writes an R class for each such
# AAR's package (aapt gives them all one set of ids). The given R.java files of the app stay.
# Debian's aapt reads the API 29 framework and aapt's first format: newer attributes are dropped from
# the AARs' copies and their <id> tags are written as <item type="id">.
set -euo pipefail
base=$1; target=$2
rm -rf "$target/aar-res" "$target/generated-sources/r" "$target/r-all"
mkdir -p "$target/aar-res" "$target/generated-sources/r" "$target/r-all" "$target/res"
dirs=(); packages=()
for aar in "$target"/aar/main/*.aar; do
  [ -n "$(unzip -p "$aar" R.txt 2>/dev/null)" ] || continue
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" 'res/*' -d "$target/aar-res/$name" 2>/dev/null || continue
  grep -rlE 'android:lStar|<id ' "$target/aar-res/$name/res" | xargs -r sed -i -e '/android:lStar/d' -e 's/<id /<item type="id" /g' || true
  dirs+=(-S "$target/aar-res/$name/res")
  packages+=("$(unzip -p "$aar" AndroidManifest.xml | grep -oE 'package="[^"]+"' | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${dirs[@]}" --auto-add-overlay \
  --extra-packages "$extra" -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/res/resources.ap_" -J "$target/r-all"
for p in "${packages[@]}"; do
  mkdir -p "$target/generated-sources/r/${p//.//}"
  sed "s/^package .*;/package $p;/" "$target/r-all/R.java" > "$target/generated-sources/r/${p//.//}/R.java"
done
