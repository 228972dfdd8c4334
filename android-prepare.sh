#!/usr/bin/env bash
# Prepares the Android parts of the Maven build (run by Maven in generate-sources):
# stages the app's sources less the files build-excluded.txt lists, unpacks the AARs Maven resolved,
# runs Debian's aapt for R and the resource package, and writes Robolectric's test_config.properties.
set -euo pipefail
pkg="$1"
base="$(cd "$(dirname "$0")" && pwd)"
target="${2:-$base/target}"
excluded="${3:-$base/build-excluded.txt}"
cd "$base"

# 1. Sources: src/main/java less the excluded files.
rm -rf "$target/staged-java"
mkdir -p "$target/staged-java"
cp -r src/main/java/. "$target/staged-java/"
if [ -f "$excluded" ]; then
  while read -r line; do
    line="${line%%#*}"
    line="$(echo "$line" | xargs)"
    if [ -n "$line" ]; then
      rm -f "$target/staged-java/$line"
    fi
  done < "$excluded"
fi

# 2. AARs: classes onto the class path, res dirs for aapt.
unpack() {  # list-file unpack-dir classes-dir
  local list="$1" dir="$2" classes="$3" n=0 files=()
  rm -rf "$dir"
  mkdir -p "$dir" "$classes"
  [ -s "$list" ] || return 0
  IFS=: read -r -a files <<< "$(cat "$list")"
  for aar in "${files[@]}"; do
    n=$((n + 1))
    local out
    out="$dir/$(printf '%02d' "$n")-$(basename "$aar" .aar)"
    mkdir -p "$out"
    unzip -q -o "$aar" -d "$out"
    for jar in "$out/classes.jar" "$out"/libs/*.jar; do
      if [ -f "$jar" ] && [ -n "$(unzip -Z1 "$jar" | grep -v '^META-INF/')" ]; then
        unzip -q -o "$jar" -x 'META-INF/*' -d "$classes" > /dev/null
      fi
    done
  done
}
unpack "$target/aar-main.txt" "$target/aar" "$target/classes"
unpack "$target/aar-test.txt" "$target/aar-test" "$target/test-classes"

# 3. aapt: R for the app and for every library package with resources.
res_args=(-S src/main/res)
packages=()
for d in "$target"/aar/*/; do
  if [ -d "$d/res" ]; then
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    p="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    if [ -n "$p" ]; then
      packages+=("$p")
    fi
  fi
done
extra="$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)"
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
asset_args=()
if [ -d src/main/assets ]; then
  asset_args=(-A src/main/assets)
fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" "${asset_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  --extra-packages "$extra" -F "$target/resources.ap_"

# 4. Robolectric reads the manifest and resources from here.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$pkg
EOF
