#!/bin/sh
# Build step run by Maven (pom.xml, phase initialize): unpacks the AAR dependencies that
# maven-dependency-plugin copied to $1/aar, puts their classes.jar on the class path
# ($1/classes) and makes R and the resource apk with Debian's aapt.
set -e
out="$1"
cd "$(dirname "$0")/.."
mkdir -p "$out/classes" "$out/generated-sources/r"
res=""
pkgs=""
for aar in "$out"/aar/*.aar; do
    dir="${aar%.aar}"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
    fi
    if [ -f "$dir/classes.jar" ] && [ ! -f "$out/classes/.aar-$(basename "$dir")" ]; then
        (cd "$out/classes" && jar xf "$dir/classes.jar" && rm -rf META-INF && touch ".aar-$(basename "$dir")")
    fi
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && [ -d "$dir/res" ] && pkgs="$pkgs:$pkg"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "${pkgs#:}"
