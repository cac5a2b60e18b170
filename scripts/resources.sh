#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (each into a folder of its own), puts their
# classes into target/classes and compiles src/main/res with their res/ into target/resources.ap_
# and R.java, using Debian's aapt against the framework-res.apk given as $1.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/classes target/generated-sources/r
res=(-S src/main/res)
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d target/classes; fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
aapt package -f -m --auto-add-overlay \
    --extra-packages android.support.v7.appcompat:android.support.compat \
    -M src/main/AndroidManifest.xml "${res[@]}" -I "$1" \
    -J target/generated-sources/r -F target/resources.ap_
