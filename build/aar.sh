#!/bin/bash
# Unpacks the AAR dependencies onto the class path and links the app's resources with aapt:
# generates com.excel.cab9.driversapp.R (and each library's R) and the resources apk Robolectric reads.
# Usage: aar.sh <build dir> <framework-res.apk>
set -e
out=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
classes=$out/classes
gen=$out/generated-sources/r
mkdir -p "$classes" "$gen" "$out/aar-unpacked"

packages=()
resdirs=()
for aar in "$out"/aar/*.aar; do
    dir=$out/aar-unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
        # aapt 10 only knows <item type="id" .../> in values files.
        if [ -d "$dir/res" ]; then
            grep -rl '<id name=' "$dir/res" | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
        fi
    fi
    [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

stamp=$out/aapt.stamp
if [ -f "$stamp" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" -newer "$stamp")" ]; then
    exit 0
fi
extra=$(IFS=:; echo "${packages[*]}")
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${resdirs[@]}" -I "$framework" -J "$gen" -F "$out/resources.ap_" \
    --custom-package com.excel.cab9.driversapp --extra-packages "$extra"
touch "$stamp"
