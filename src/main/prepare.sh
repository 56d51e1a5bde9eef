#!/usr/bin/env bash
# Build step run by Maven before compiling:
# 1. puts the classes of the AndroidX AARs (copied to target/aar) into target/classes, since Maven
#    leaves an AAR's classes off the class path;
# 2. links AndroidManifest.xml and res/ with Debian's aapt into the resource APK that Robolectric
#    loads, and writes the test_config.properties that points Robolectric at it.
set -euo pipefail
shopt -s nullglob
target=$1
out=$target/android-res
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out/config/com/android/tools" "$target/classes"
for aar in "$target"/aar/*.aar; do
  unzip -p "$aar" classes.jar > "$target/aar/classes.jar"
  (cd "$target/classes" && unzip -qo ../aar/classes.jar -x 'META-INF/*')
done
# Debian's framework-res is Android 10, which knows no microphone service type (API 30): aapt
# links a copy of the manifest without it; Robolectric reads the manifest itself.
sed 's/|microphone"/"/' "$here/AndroidManifest.xml" > "$out/AndroidManifest.xml"
aapt package -f --auto-add-overlay -M "$out/AndroidManifest.xml" -S "$here/res" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
cat > "$out/config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$here/AndroidManifest.xml
android_custom_package=com.galtanix.phone.rnwebrtc
PROPS
