#!/usr/bin/env bash
# Unpacks the Android libraries (AARs) that Maven copied to $T/aar, puts their classes on the
# class paths, and makes R and the resource APK that Robolectric loads, with Debian's aapt.
set -euo pipefail
T=$1
ROOT=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aars" "$T/classes" "$T/test-libs/com/android/tools" "$T/generated-sources/r"
res=() packages=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aars/$name"
  [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
  case "$name" in
    androidx.test*) out="$T/test-libs" ;;  # test libraries
    *) out="$T/classes"
       [ -d "$dir/res" ] && res+=(-S "$dir/res")
       packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)") ;;
  esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f --auto-add-overlay -m -J "$T/generated-sources/r" \
  -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${res[@]}" -A "$ROOT/src/main/assets" \
  -I "$FRAMEWORK" --extra-packages "$extra" -F "$T/resources.ap_"
cat > "$T/test-libs/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ROOT/src/main/assets
android_custom_package=com.raldenor.andmob5
PROPS
