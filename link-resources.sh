#!/usr/bin/env bash
# Run by Maven (generate-sources), after copy-dependencies has put the AARs under target/aar.
# Unpacks each AAR's classes onto the class path, links src/main/res with the AARs' res through
# Debian's aapt into target/resources.ap_, compiles the libraries' R classes and tells Robolectric
# where the linked resources are.
set -euo pipefail
target=$PWD/target
res=(-S src/main/res)
packages=()
unpack() { # $1: main or test; $2: where the classes go
    for aar in "$target"/aar/$1/*/*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
        done
        if [ "$1" = main ] && [ -d "$dir/res" ]; then
            res+=(-S "$dir/res")
            packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
        fi
    done
}
mkdir -p "$target/classes" "$target/test-classes/com/android/tools"
unpack main "$target/classes"
unpack test "$target/test-classes"

gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
# The committed R.java is the app's R; aapt's copy of it is dropped.
rm "$gen/ir/telnotor/app/R.java"
find "$gen" -name R.java > "$target/r-sources.txt"
javac -nowarn -d "$target/classes" @"$target/r-sources.txt"
echo "android_resource_apk=$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
