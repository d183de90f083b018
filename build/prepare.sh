#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: puts the AARs' classes on the class path,
# makes R and the resource APK with Debian's aapt, writes Robolectric's test_config.properties,
# and builds the native stand-ins in stubs/native with gcc.
# Arguments: target directory, the engine stand-in's log file, the folder of the VNC stand-ins.
set -euo pipefail
target=$1 engine_log=$2 native_dir=$3
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$target/aar-unpacked
mkdir -p "$target/classes" "$target/generated-sources/r" "$unpacked" "$native_dir" "$target/classes/Native"

res_args=() packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(IFS=:; echo "de.melverel.diagnostics.unified:de.melverel.library.droidvnc:${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" -I "$framework" \
    -J "$target/generated-sources/r" --custom-package de.melverel.diagnosticsdemo \
    --extra-packages "$extra" -F "$target/resources.ap_"

mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=de.melverel.diagnosticsdemo
PROPS

java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
jni=(-I "$java_home/include" -I "$java_home/include/linux")
if [ -f "$base/stubs/native/wtg_common.c" ]; then
    gcc -shared -fPIC -O1 "${jni[@]}" -DENGINE_LOG="\"$engine_log\"" \
        -o "$target/classes/Native/libwtg-common.so" "$base/stubs/native/wtg_common.c"
fi
if [ -f "$base/stubs/native/androidvnc.c" ]; then
    gcc -shared -fPIC -O1 "${jni[@]}" -o "$native_dir/libandroidvnc.so" "$base/stubs/native/androidvnc.c"
    gcc -shared -fPIC -O1 -o "$native_dir/libc++_shared.so" "$base/stubs/native/cxx_shared.c"
fi
