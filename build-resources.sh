#!/usr/bin/env bash
# Called by Maven (pom.xml, generate-sources): unpacks the AARs that the dependency plugin copied,
# links the app's and the libraries' resources with Debian's aapt into target/resources.ap_, writes
# the libraries' R classes, and puts the libraries' classes on the main and test class paths.
# Usage: build-resources.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
unpacked=$target/unpacked
gen=$target/generated-sources/aapt
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes"

# unpack AAR $1, then its classes into folder $2
unpack() {
    local dir
    dir=$unpacked/$(basename "$1" .aar)
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*'
    fi
}

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    unpack "$aar" "$target/classes"
    dir=$unpacked/$(basename "$aar" .aar)
    if [ -d "$dir/res" ]; then
        # aapt 1 does not know <id name="x"/> in values
        find "$dir/res" -name '*.xml' -path '*values*' \
            -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$target"/test-aars/*.aar; do
    [ -f "$target/aars/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
    -J "$gen" -F "$target/resources.ap_"
# the app's R is the committed src/main/java/com/ralnovan/fiavisappcommander/R.java
rm -f "$gen/com/ralnovan/fiavisappcommander/R.java"
