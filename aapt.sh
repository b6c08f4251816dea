#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs are copied into target/aars. Unpacks them, puts
# their classes on the class paths, makes R for this app and for every library whose classes use
# their own R, and packs the resources with test_config.properties so that Robolectric loads them.
set -euo pipefail
t=$PWD/target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(-S src/main/res) pkgs=()
for file in "$t"/aars/*.aar; do
    aar=${file%.aar}
    rm -rf "$aar" && mkdir "$aar" && (cd "$aar" && jar xf "$file")
    [ -f "$aar/classes.jar" ] && (cd "$t/classes" && jar xf "$aar/classes.jar")
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    [ -s "$aar/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --custom-package com.galteren.app --extra-packages "$extra" \
    -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$t/app.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/app.ap_
android_custom_package=com.galteren.app
PROPS
