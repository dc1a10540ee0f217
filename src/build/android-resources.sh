#!/usr/bin/env bash
# Android step of the Maven build, run by pom.xml before compiling: unpacks the support library
# AARs that copy-dependencies put in target/aar (test ones in target/aar-test), puts their classes
# on the class path, compiles res/, the manifest and assets with Debian's aapt into the R classes
# and a resource apk, and tells Robolectric where those are.
set -euo pipefail
base=$1
target=$2
framework=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

res=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
for aar in "$target"/aar-test/*.aar; do
  unzip -p "$aar" classes.jar > "$target/aar-test/classes.jar"
  unzip -qo "$target/aar-test/classes.jar" -d "$target/test-classes" -x 'META-INF/*'
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -A "$base/src/main/assets" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.calroren.deformerplus
EOF
