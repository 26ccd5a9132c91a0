#!/usr/bin/env bash
# Called by pom.xml (generate-sources): unpacks the AARs, puts their classes on the class path and
# links the app's, Capacitor's and the AARs' resources with Debian's aapt into one resource package.
set -euo pipefail
target=$1
capacitor=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/lstar" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # $1: folder of AARs, $2: where their classes go
  for aar in "$1"/*.aar; do
    local dir="$target/aar/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d "$2"
    for jar in "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    # aapt v1 takes ids only as items.
    [ -f "$dir/res/values/values.xml" ] \
      && sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' "$dir/res/values/values.xml"
    [ -d "$dir/res" ] && resources+=(-S "$dir/res")
  done
  return 0
}
resources=(-S src/main/res -S "$capacitor/res")
unpack "$target/aar-main" "$target/classes"
unpack "$target/aar-test" "$target/test-classes"

# androidx.core names android:lStar (API 31), which the API 29 framework-res.apk lacks.
mkdir -p "$target/lstar/res/values"
echo '<manifest package="android"/>' > "$target/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x0101064f"/></resources>' \
  > "$target/lstar/res/values/attrs.xml"
aapt package -f -x -M "$target/lstar/AndroidManifest.xml" -S "$target/lstar/res" -F "$target/lstar/lstar.apk"

mkdir -p "$target/assets"
cp -r "$capacitor/assets/." src/main/assets/. "$target/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
  -I "$framework" -I "$target/lstar/lstar.apk" -A "$target/assets" -F "$target/app.ap_" \
  -J "$target/generated-sources/r" --custom-package com.getcapacitor.android \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup \
  2> >(grep -v 'ResourceType W' >&2)

# Robolectric finds the app's manifest and resources through this file.
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$target/app.ap_" \
  > "$target/test-classes/com/android/tools/test_config.properties"
