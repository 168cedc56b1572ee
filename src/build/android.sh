#!/usr/bin/env bash
# Part of the Maven build (generate-sources): unpacks the AARs that Maven copied, compiles the
# app's and the libraries' resources with Debian's aapt (R for the app and each library package)
# and builds the native Effects library with gcc.
# Arguments: the android work folder, the native library's folder, the JDK's home (JNI headers).
set -euo pipefail
android=$1 native=$2 jdk=$3

rm -rf "$android/libs" "$android/classes" "$android/test-classes"
mkdir -p "$android/libs" "$android/classes" "$android/test-classes" "$android/assets" target/generated-sources/r "$native"
resources=() packages=()
for aar in "$android"/aar/*.aar "$android"/test-aar/*.aar; do
    lib="$android/libs/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$lib"
    classes="$android/classes"
    [[ $aar == */test-aar/* ]] && classes="$android/test-classes"
    [ -f "$lib/classes.jar" ] && unzip -q -o "$lib/classes.jar" -d "$classes" -x 'META-INF/*'
    [[ $aar == */test-aar/* ]] && continue
    if [ -d "$lib/res" ]; then
        # Debian's aapt (v1) rejects <id name="x"/> and format= on an android: attr in a declare-styleable
        find "$lib/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
            -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' {} +
        resources+=(-S "$lib/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)")
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$android/resources.ap_"

gcc -shared -fPIC -O2 -Wall -I "$jdk/include" -I "$jdk/include/linux" -I stubs \
    src/main/cpp/*.c stubs/*.c -lsndfile -lpthread -lm -o "$native/libEffects.so"
