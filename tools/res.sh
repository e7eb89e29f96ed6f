#!/usr/bin/env bash
# Puts the Android libraries (AARs) where javac and Robolectric find them, as an APK build merges them,
# and links every resource with Debian's aapt into one resource apk plus the libraries' R classes.
#   tools/res.sh <build dir> main   unpack the app's AARs into classes/, run aapt
#   tools/res.sh <build dir> test   unpack the test-only AARs into test-classes/, write Robolectric's test config
set -euo pipefail
out=$1
top=$(cd "$(dirname "$0")/.." && pwd)
cap=$top/node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk

edit() { # <pattern> <folder> <sed script>: edits the files under folder that hold pattern
    local files
    files=$(grep -rl -- "$1" "$2" || true)
    if [ -n "$files" ]; then sed -i "$3" $files; fi
}

unpack() { # <aar folder> <classes folder>
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        x=$out/aar/x/$(basename "$aar" .aar)
        rm -rf "$x" && mkdir -p "$x" && unzip -qo "$aar" -d "$x"
        for jar in "$x"/classes.jar "$x"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
    done
}

if [ "$2" = test ]; then
    unpack "$out/aar/test" "$out/test-classes"
    mkdir -p "$out/test-classes/com/android/tools"
    cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/res.apk
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$out/assets
android_custom_package=com.drarolia.app
PROPS
    exit 0
fi

rm -rf "$out/aar/x"
unpack "$out/aar/main" "$out/classes"

res=(-S "$top/src/main/res" -S "$cap/res")
pkgs=()
for x in "$out"/aar/x/*; do
    [ -f "$x/AndroidManifest.xml" ] || continue
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
    [ -d "$x/res" ] || continue
    # aapt v1 reads neither the <id name=".."/> shorthand nor framework attributes newer than its API 29 framework.
    edit '<id name=' "$x/res" 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g'
    edit 'android:lStar' "$x/res" '/<attr name="android:lStar"\s*\/>/d'
    rm -rf "$x/res/values-v31"
    res+=(-S "$x/res")
done

rm -rf "$out/assets" "$out/generated-sources/r"
mkdir -p "$out/assets" "$out/generated-sources/r"
cp -r "$top/src/main/assets/." "$cap/assets/." "$out/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors --non-constant-id \
    -M "$top/src/main/AndroidManifest.xml" "${res[@]}" -A "$out/assets" -I "$framework" \
    -F "$out/res.apk" -J "$out/generated-sources/r" \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# core's bytecode still reads the dropped android:lStar index: let it read its own lStar entry.
edit 'ColorStateListItem_lStar' "$out/generated-sources/r" \
    's|^\(\s*\)public static int ColorStateListItem_lStar = \([0-9]*\);|&\n\1public static int ColorStateListItem_android_lStar = \2;|'
