#!/bin/bash
# Android build steps that Maven lacks: unpacks the support-library AARs (their classes go on the
# class path), makes R and the resource package with Debian's aapt, and writes what Robolectric reads.
# Usage: android-resources.sh BUILD_DIR   (run by pom.xml in generate-sources)
set -euo pipefail
B=$1
cd "$(dirname "$0")/.."
X=$B/aar/unpacked
res=() packages=()
for f in "$B"/aar/test/*.aar; do
  name=$(basename "$f" .aar) d=$X/$name
  [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$f" -d "$d"; }
  if [ -f "$B/aar/main/$name.aar" ]; then out=$B/classes; else out=$B/test-classes; fi
  mkdir -p "$out"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ ! -f "$j" ] || unzip -qo "$j" -d "$out"
  done
  if [ -f "$B/aar/main/$name.aar" ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p "$B/generated-sources/r"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$B/generated-sources/r" -F "$B/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
mkdir -p "$B/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$B/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > "$B/test-classes/com/android/tools/test_config.properties"
