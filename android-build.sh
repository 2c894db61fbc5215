#!/bin/bash
# Called by Maven in generate-sources with the JDK's home. Unpacks the AARs that the dependency
# plugin copied to target/aars (main) and target/test-aars (test), compiles the resources and R
# with aapt, builds native-lib for the host JVM, and tells Robolectric where the resources are.
set -e
JDK=$1
T=$PWD/target
rm -rf "$T/aar"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/native"
res=()
pkgs=()
for aar in "$T"/aars/*.aar "$T"/test-aars/*.aar; do
    dir=$T/aar/$(basename "$aar" .aar)
    out=$T/classes
    case $aar in "$T"/test-aars/*) out=$T/test-classes ;; esac
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$out" && jar xf "$jar" && rm -rf META-INF); fi
    done
    if [ -d "$dir/res" ] && [ "$out" = "$T/classes" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/generated-sources/r" -F "$T/resources.ap_"
g++ -shared -fPIC -I"$JDK/include" -I"$JDK/include/linux" -o "$T/native/libnative-lib.so" \
    src/main/cpp/native-lib.cpp
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
    "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
