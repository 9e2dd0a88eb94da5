#!/usr/bin/env bash
# Unpacks the AAR libraries that Maven copied to target/aars (classes for javac and the tests,
# res/ for aapt) and makes R.java and the resource APK that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
out=target
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes/com/android/tools" "$out/generated-sources/r"

res=(-S src/main/res)
pkgs=()
for aar in "$out"/aars/*.aar; do
    dir="$out/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done

# The project's own ImageHeaderParserUtils is the only copy.
rm -f "$out"/classes/com/bumptech/glide/load/ImageHeaderParserUtils*.class

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$out/generated-sources/r" \
    -F "$out/resources.apk"

cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$out/resources.apk
PROPS
